/*
 * Draws the map info window for markers whose title is the JSON text built by Annonce. Two layouts
 * are inflated once and reused for every marker, with render overwriting their views each time.
 * The custom flag picks which map callback supplies a view: getInfoWindow replaces the whole
 * window, while getInfoContents fills the map's default frame. render decodes the line, shows it
 * as a badge coloured from BustedAffichage.colBg, and colours the category text in two tones.
 */
package com.renvibex.app;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONException;
import org.json.JSONObject;

class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
	/**
	 * When false, getInfoWindow returns the full custom window. When true, it returns null, so the
	 * map asks getInfoContents instead.
	 */
	boolean custom = false;
	private Activity activity;
	  private final View mWindow; 
	                                                                                                                   
	  

	 private final View mContents;
	  

	  public CustomInfoWindowAdapter (Activity activity){
		  this.activity=activity;
	    // A null parent is passed, so these views are detached and are reused across markers.
	    mWindow = activity.getLayoutInflater().inflate(R.layout.custom_info_window, null);
	        mContents = activity.getLayoutInflater().inflate(R.layout.custom_info_contents, null);

	  }

	  @Override
	  public View getInfoWindow(Marker marker) { 
		  if(custom) return null;
	    render(marker, mWindow);
	    return mWindow;
	  }

	  @Override
	  public View getInfoContents(Marker marker) {
		  if(!custom) return null;
		    render(marker, mContents);
		    return mContents;
	  }

	

	  private void render(Marker marker, View view) {
	    String title = marker.getTitle();
	    String lignes ="";
	    String categorie ="";
	    TextView titleUi = ((TextView) view.findViewById(R.id.title));
	    TextView ligneIcon = ((TextView) view.findViewById(R.id.badge));
	    
	    
	    // If parsing fails, lignes and categorie stay empty, so the badge is hidden and the title
	    // is empty. A missing "arret" key also throws here, before categorie is read.
	    try {
			JSONObject jO = new JSONObject(title);
			lignes= jO.getString("ligne");
			jO.getString("arret");
	    	categorie= jO.getString("categorie");	    
	    	
		} catch (JSONException e) {
			e.printStackTrace();
		}
	    
	   
	    if(lignes.length()>0){
	    int title_color = 0;
	    // Only one leading zero is removed, so "07" becomes "7" for both the colour lookup and the
	    // badge text.
	    if(lignes.charAt(0)=='0')
	    	lignes=lignes.substring(1);
	    
	    // If the line has no colour or the hex is invalid, the exception is swallowed and the
	    // badge uses colour 0 with its text colour unchanged. A "#ffffff" background, in any
	    // letter case, gets black text; every other colour gets white text.
	    try{
	    	title_color =  Color.parseColor(BustedAffichage.colBg.get(lignes));
	    	if(BustedAffichage.colBg.get(lignes).toLowerCase().equals("#ffffff"))
	    	ligneIcon.setTextColor(Color.BLACK);
	    		
	    			else
	    				ligneIcon.setTextColor(Color.WHITE);
	    }
	    catch (Exception e){}
	    ligneIcon.setVisibility(View.VISIBLE);
	    ligneIcon.setBackgroundDrawable(drawBadge(title_color));
	    ligneIcon.setText(lignes);
	    
	    }
	    else{
	    	ligneIcon.setVisibility(View.GONE);
	    }
	    
	   
	    SpannableString titleText = new SpannableString(categorie);
	    int tailleCat;
	    // The split treats the instant text as a regular expression. For "Retard ~5 min", the part
	    // before "~" is "Retard " (length 7). Indices 0 to 6 ("Retard") turn black and index 7
	    // onward ("~5 min") turns grey.
	    if(categorie.contains(BustedAffichage.mainActivity.getResources().getString(R.string.instant))){
	    	tailleCat=categorie.split(BustedAffichage.mainActivity.getResources().getString(R.string.instant))[0].length();
	    }
	    else
	    tailleCat=categorie.split("~")[0].length();
	    	titleText.setSpan(new ForegroundColorSpan(Color.BLACK), 0,tailleCat-1, 0);
	        titleText.setSpan(new ForegroundColorSpan(Color.GRAY), tailleCat, categorie.length(),0);
	        
	        titleUi.setText(titleText);

	    String snippet = marker.getSnippet();
	    TextView snippetUi = ((TextView) view.findViewById(R.id.snippet));
	    if (snippet != null) {
	      SpannableString snippetText = new SpannableString(snippet);
	      snippetUi.setText(snippetText);
	    } else {
	      snippetUi.setText("");
	    }
	  
	  }
	  
	  
	  /**
	   * Subtracting 0x78000000 lowers the alpha byte of an opaque colour from 0xFF to 0x87, so
	   * both ends of the vertical gradient are more transparent than the middle. For colour 0, the
	   * result is 0x88000000, a half-transparent black. The badge has 5 px corners and a 2 px
	   * black outline.
	   */
	  private Drawable drawBadge(int color) {
	        GradientDrawable myGradient = new GradientDrawable(	            
	                GradientDrawable.Orientation.BOTTOM_TOP,
	                new int[]{color-0x78000000,
	                		color,
	                		color-0x78000000
	                		}
	            );
	        myGradient.setGradientType(GradientDrawable.LINEAR_GRADIENT);
	        myGradient.setCornerRadii(new float[] { 5, 5, 5, 5, 5, 5, 5, 5 });
	        myGradient.setStroke(2, Color.BLACK);
	 
	 
	        return myGradient;
	    }
	 
	}
