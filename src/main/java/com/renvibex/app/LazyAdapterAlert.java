/*
 * Binds a list of line names to rows that show each name on a rounded gradient badge in that
 * line's color. getView first looks for a color resource named "c" plus the name, with a leading
 * '0' dropped, and falls back to black. A hex string from BustedAffichage.colBg then overrides
 * that color whenever it parses, and also sets the text color. drawBadge turns the final color
 * into the row background.
 */
package com.renvibex.app;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Vector;

public class LazyAdapterAlert extends BaseAdapter {
	    
	    private Activity activity;
	    Vector<String> data;
	    /**
	     * Static, so every adapter instance shares it and each constructor replaces it.
	     */
	    private static LayoutInflater inflater=null;
	    private Resources res;

	    public LazyAdapterAlert(Activity a, Vector<String> d) {
	        activity = a;
	        res = activity.getResources();
	        data=d;
	        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    }

	    @Override
	    public int getCount() {
	        return data.size();
	    }

	    @Override
	    public Object getItem(int position) {
	        // Returns the position itself, not the string at that position.
	        return position;
	    }

	    @Override
	    public long getItemId(int position) {
	        return position;
	    }

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent)
	    {
	        View vi=convertView;

	        // A recycled row is reused as is, so every call must reset the text, text color and
	        // background below.
	        if(convertView==null){
	        	
	            vi = inflater.inflate(R.layout.row_line, null);
	        }
	        RelativeLayout rl=(RelativeLayout) vi.findViewById(R.id.relativeLine);
	        TextView tv = (TextView)vi.findViewById(R.id.textLine);
	        
	        
	        // Names must be non-empty, because charAt(0) is read next.
	        String line=data.elementAt(position);
	        
	        tv.setText(line);
	        // a leading zero in the line name is not part of the color resource name
	        if(line.charAt(0)=='0')
	        {
	        	line=line.substring(1);
	        }
	        
    		
	        // getIdentifier returns 0 when no such resource exists, which keeps black; for example
	        // "07" is looked up as "c7".
	        int idlinecolor = res.getIdentifier("c"+line, "color", activity.getPackageName());
			int title_color=Color.BLACK;
			if(idlinecolor!=0)
			{
				title_color=res.getColor(idlinecolor);
			}
			try
    		{
    			// If the lookup or parse throws, the catch keeps the earlier color and leaves the
    			// text color as it was.
    			title_color = Color.parseColor(BustedAffichage.colBg.get(line));
    			if(BustedAffichage.colBg.get(line).toLowerCase().equals("#ffffff"))
    			{
    				tv.setTextColor(Color.BLACK);
    			}
    			else
    			{
    				tv.setTextColor(Color.WHITE);
    			}
    		}
    		catch(Exception e)
    		{}
			rl.setBackgroundDrawable(drawBadge(title_color));

	        return vi;
	    }
	    
	    private Drawable drawBadge(int color) 
	    {
	    		GradientDrawable myGradient = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, 
	    				new int[]{color - 0x78000000, color, color - 0x78000000});
	    		myGradient.setGradientType(GradientDrawable.LINEAR_GRADIENT);
	    		// Eight values set the x and y radius of all four corners to 10 pixels.
	    		myGradient.setCornerRadii(new float[]{10, 10, 10, 10, 10, 10, 10, 10});
	    		myGradient.setStroke(4, Color.GRAY);
	    		
	    		return myGradient;
	 
	    }
	}
