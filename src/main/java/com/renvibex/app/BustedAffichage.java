/*
 * Shows alerts from a remote service as map markers and as a list, and lets the user report a new
 * alert when standing near a stop. onResume restores the chosen dataset's settings from shared
 * preferences, or opens DatasetActivity when none is stored. testConnexion then probes the
 * network, sets which views are visible and starts a LoadingAnnonces task. That task fills the
 * JSON string fields from a worker thread, and its onPostExecute calls init to rebuild markers and
 * list on the UI thread. LocationManager updates feed the static latitude and longitude, which the
 * map's location layer and the alert button read.
 */
package com.renvibex.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BustedAffichage extends FragmentActivity implements LocationListener, LocationSource {
	/**
	 * Shared-preference and intent-extra keys, also read by other activities such as
	 * DatasetActivity.
	 */
	public static final String DATASET_EXIST = "DATASET_EXIST";
	public static final String DATASET_CHANGE = "DATASET_CHANGE";
	public static final String URL_ALERT = "URL_ALERT";
	public static final String DATASET_ID  = "DATASET_ID";
	public static final String DATASET_VERSION  = "DATASET_VERSION";
	public static final String CATEGORIE_URL  = "CATEGORIE_URL";
	public static final String LONGITUDE_CENTRE  = "LONGITUDE_CENTRE";
	public static final String LATITUDE_CENTRE  = "LATITUDE_CENTRE";
	public static final String DATASET_URL  = "DATASET_URL";
	
	/**
	 * Platform and version tokens embedded in the plain part of every genUrl token.
	 */
	static final String platforme ="a";
	static final String VERSION="3";
	private boolean datasetVersionChange;
	/**
	 * Static, so the dataset version check runs at most once per process; doInBackground clears it
	 * before the first check.
	 */
	static boolean checkDatabaseVersion = true;
	/**
	 * Server version of the current dataset, handed to DatasetActivity under the DATASET_CHANGE
	 * extra when it differs.
	 */
	String versionIdCheck;
	/**
	 * Keeps the enable-GPS dialog to one showing per activity instance, although initLocalisation
	 * runs again on every resume and provider change.
	 */
	boolean dialogShowOneTime = false;
	
	private ImageButton bRefresh;
	private ImageButton bAlert;
	private LoadingAnnonces loadingAnnonces;
	private String urlAlert = null;
	private String datasetID = null;
	private String datasetVersion = null;
	private double longitudeCentre = 0;
	private double latitudeCentre = 0;
	private boolean datasetExist;
	
	
	/**
	 * Set in onCreate and used as the context for the no-stop-nearby toast.
	 */
	public static Activity mainActivity;
	
	public Activity activity;
	/**
	 * Last known position, written by activate and onLocationChanged and read by the alert button
	 * and getDistance.
	 */
	public static Double latitude = 0.;
	
	public static Double longitude;
	
	/**
	 * Static map instance assigned in setUpMap; init clears and repopulates it on each load.
	 */
	static GoogleMap map;
	/**
	 * Read in onCreate and again in onResume; genUrl hashes it into every request token.
	 */
	public static String android_id;
	
	boolean gpsIsEnabled;
	boolean networkIsEnabled;
	/**
	 * Listener supplied by the map through activate and cleared by deactivate; onLocationChanged
	 * forwards fixes only while it is non-null.
	 */
	private LocationSource.OnLocationChangedListener mListener;
	private LocationManager locationManager;
	
	// JSON node keys
    static final String TAG_ARRET = "stopName";
	static final String TAG_DIRECTION = "direction";
	static final String TAG_COMMENTAIRE = "comment";
	static final String TAG_LATITUDE = "latitude";
    static final String TAG_LONGITUDE = "longitude";
    static final String TAG_BUS = "vehicleLine";
    static final String TAG_DATE = "date";
    static final String TAG_DANS_BUS = "isInVehicle";
    static final String TAG_DATASET_ID = "dataset";
    // annonce
    static final String TAG_ANNONCES = "alerts";
    static final String TAG_NOM = "categoryName";
    static final String TAG_TAG = "categoryTag";
    static final String TAG_IMAGE_GROUPE = "groupImage";
    // ville
    static final String TAG_NOM_VILLE = "NOM_VILLE";
    static final String TAG_NOM_GROUPE = "groupName";
    static final String TAG_CATEGORIE_TAG = "categoryTag";
    static final String TAG_CATEGORIE_NAME = "categoryName";
    static final String TAG_HIDE_LOCATION = "hideLocation";
    static final String TAG_ALERT_TITLE = "alertTitle";
    private static double latGeneve=0, lngGeneve=0;
	
  	/**
  	 * Line colours filled by EasyQuery.getLineCol in onResume and passed to every LazyAdapter
  	 * built in init.
  	 */
  	public static HashMap<String,String> colBg = new HashMap<String,String>();
  	AlertDialog.Builder builder;
  	
  	RelativeLayout header;
  	LinearLayout ll;
	LinearLayout listInfo;
	LinearLayout llMap;
	LinearLayout llConnexion;
	ListView list;
	LazyAdapter adapter;
	Button bConnexion;
	// Listes des annonces
	private Vector<Annonce> allAnnonces=null;
	
	JSONArray article = null;
	DataBaseHelper dbh ;
	// too Bar
	private ImageView imHeader ;
	ProgressBar pB ;
	Context context = null;
	BustedAffichage clv;
	int mode=0;
	
	/**
	 * Filled only through setHashCategorie, keyed by category tag.
	 */
	private HashMap<String, Categorie> hashCategorie = new HashMap<String, Categorie>();
	
	
	AlertDialog dialog;
	TextView tvError;
	/**
	 * Written by LoadingAnnonces on a worker thread and read on the UI thread after onPostExecute
	 * runs init.
	 */
	public String annoncesJson ="";
	public String categorieJson ="";
	public String categorieCityJson ="";
	
	/**
	 * Set when a background step throws or a response holds an error key; onPostExecute reads it
	 * and then resets it to false.
	 */
	boolean problem = false;
	String error ="";
	/**
	 * Conditions text fetched by the background task; shown from the menu and passed to
	 * SignalEvenement.
	 */
	String condition ="";
	String categorieJson2;
	/**
	 * Lets the first onResume skip testConnexion, since onCreate has just started a load.
	 */
	boolean firstCreate= true;

	private String nomVilleCrt;

	private String categoriesUrl;

	/**
	 * Updated by isOnline or forced false by testConnexion(true); it drives view visibility and
	 * whether the alert button opens SignalEvenement.
	 */
	private boolean isConnected = true;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Read before the layout exists; onResume reads the same key again whenever a dataset is
		// stored.
		setUrlAlert(PreferenceManager.getDefaultSharedPreferences(this).getString(BustedAffichage.URL_ALERT, ""));
		super.onCreate(savedInstanceState);
		// The window feature must be requested before setContentView or the call throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);
		// GET ANDROID ID
		android_id = Settings.Secure.getString(getContentResolver(),
			Settings.Secure.ANDROID_ID);
		
		mainActivity = this;
		
		builder = new AlertDialog.Builder(this);
	
		bRefresh =(ImageButton)findViewById(R.id.imageButtonRefresh);
		clv = this;
		pB = (ProgressBar) findViewById(R.id.progressChargement);
		
		imHeader = (ImageView)findViewById(R.id.bustedLogo);
		
		imHeader.setOnClickListener( new View.OnClickListener(){
			public void onClick(View vv) {
				openOptionsMenu();
				
			}
		});
		
		bRefresh.setOnClickListener( new View.OnClickListener(){
			@SuppressLint("NewApi")
			public void onClick(View v) {
				
				testConnexion(false);
				
			}
		});
		// setUpMap assigns the static map, so it has to run before setLocationSource; setting the
		// source makes the map call activate with its listener.
		setUpMap();
		initLocalisation();
		map.setLocationSource(this);
		
		// Bouton alerte
		bAlert = (ImageButton)findViewById(R.id.imageButtonAlert);
		bAlert.setOnClickListener( new View.OnClickListener(){
			public void onClick(View v) {
				
				// Looks up the stop nearest the current position and only allows a report within 1
				// km of it.
				SQLiteDatabase db = dbh.getDb();
				EasyQuery eq = new EasyQuery(db);
	           	Cursor c;
				
				// The first cursor row is taken as the nearest stop.
				c = eq.getArretProche(longitude,latitude);
				c.moveToFirst();
				
				Double lng = c.getDouble( c.getColumnIndex("lng"));
				Double lat = c.getDouble( c.getColumnIndex("lat"));
				c.close();
				
				Double d = getDistance(lng, lat);
				// getDistance returns kilometres, so a stop about 0.009 degrees of latitude away
				// is already too far.
				if(d<1){ // moins de 1 km : l'alerte peut être lancée
					Intent i = new Intent(BustedAffichage.this, SignalEvenement.class);
					i.putExtra("longitude", longitude.toString());
					i.putExtra("latitude", latitude.toString());
					i.putExtra("condition", condition);
					// Nothing is launched when categories have not loaded yet or the device is
					// offline.
					if(categorieJson.length()>0 && isConnected){
						i.putExtra("json", categorieJson);
						startActivity(i);
					}
				}else{
					Toast toast1 = Toast.makeText(mainActivity,
	                       "Il n'y a pas d'arr\u00eat proche de toi :'(",
	                       Toast.LENGTH_LONG);
	                             toast1.show();
				}
			}
		});
		
		ll = (LinearLayout)findViewById(R.id.layoutLast);
		header=(RelativeLayout)findViewById(R.id.header);
		listInfo=(LinearLayout)findViewById(R.id.linearListInfo);   
		llConnexion=(LinearLayout)findViewById(R.id.linearConnexion2);  
		llMap=(LinearLayout)findViewById(R.id.linearMap);  
		bConnexion = (Button) findViewById(R.id.buttonConnexion2);
		// Retry button on the no-connection panel runs the same check-and-load path as refresh.
		bConnexion.setOnClickListener(myClickRetryListener);
        
        // Afficgage connexion
		
        tvError =(TextView) findViewById(R.id.tv_error);
        
        // First load; onResume skips its own call on this first pass through firstCreate.
        testConnexion(false);
        
        // Applies the layout for the current orientation and connection state.
        setViewOrientation();
        
        
	}
	
	/**
	 * Registers this activity for updates from GPS and network when each is enabled (minimum 10
	 * ms, 0 m), and always from the passive provider. Registering the same listener again for a
	 * provider replaces its earlier request, so repeated calls from onResume and onProviderEnabled
	 * do not add listeners. When neither provider is on, the user is asked once to open location
	 * settings.
	 */
	private void initLocalisation() {
		 locationManager = (LocationManager) this
	                .getSystemService(LOCATION_SERVICE);
		 if(locationManager != null){
			 gpsIsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			 networkIsEnabled = locationManager
	          .isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			 
				if (gpsIsEnabled){
					locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
							10, 0, this);
					if(networkIsEnabled)
						locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
								10, 0, this);
				}
				else{
					if(networkIsEnabled){
						locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
								10, 0, this);
					}
					else{
						if(! dialogShowOneTime){
							
							dialogShowOneTime = true;
							// ask user for activation
							new AlertDialog.Builder(this)
						    .setMessage("Nous ne pouvons pas acc\u00e9der \u00e0 votre position... Voulez vous activer le GPS ?")
						    .setPositiveButton("Activer GPS", new DialogInterface.OnClickListener() {
						        public void onClick(DialogInterface dialog, int which) {
						            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						            // On return from the settings screen onResume runs again and
						            // calls initLocalisation, which picks up a newly enabled
						            // provider.
						            startActivityForResult(intent, 5) ;
						        }
						    })
						    .setNegativeButton("Ne pas l'activer", new DialogInterface.OnClickListener() {
						        public void onClick(DialogInterface dialog, int which) {
						            //Do nothing.  
						        }
						    })
						    .show();
							
						}
					}
				}
				// Last resort, passive provider
				locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER,
						10, 0, this);

		 }
		
	}

	/**
	 * Check if Device is online
	 * @return True or False
	 */
	public boolean isOnline() {
        // Besides returning the result, updates isConnected, which setViewConnected and the alert
        // button read.
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            this.isConnected = true;
            return true;
        } else {
        	this.isConnected = false;
            return false;
        }
    }
	
	/**
	 *  init layout
	 */
	public void init() {
		// Parses annoncesJson into Annonce objects, fits the camera to the visible ones and
		// rebuilds the list adapter.
		map.clear();
		
		if(  allAnnonces != null){
			allAnnonces.removeAllElements();
		}else{
			allAnnonces = new Vector<Annonce>();
		}
		
	// Parsing json
		try {
            // Any exception here (bad JSON, a missing key, an unparsable date) is caught below,
            // leaving allAnnonces with the alerts parsed so far; the list is still built from
            // them.
            JSONObject jsonObject = new JSONObject(
            		annoncesJson);
            
            // Getting Array of alerts
            article = jsonObject.getJSONArray(BustedAffichage.TAG_ANNONCES);
            
            /**
             * Parsing date of server
             */
            String dateNow = jsonObject.getString(TAG_DATE);
            
            long dateLong = (new Date()).getTime();
            
            // The pattern accepts one- or two-digit hour, minute and second fields. Ages are
            // measured against the server's date field, not the device clock.
            SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd H:m:s");
            Date dateNowd = formater.parse(dateNow);   
            // Looping through all article
            for(int i = 0; i < article.length(); i++){
             JSONObject c = article.getJSONObject(i);
             String hidelocation = c.getString(TAG_HIDE_LOCATION);
             Date dCrt;
             // si cachées geolocalisation , href vers url de l'alerte
             if(hidelocation.equals("0")){
            	 // Storing each json item in variable

                 String dateCrt = c.getString(TAG_DATE);
                 
                 
                 String latitudeCrt = c.getString(TAG_LATITUDE);
                 String longitudeCrt =c.getString(TAG_LONGITUDE);
                 
                 String commentaire = c.getString(TAG_COMMENTAIRE);
                 
             	 String direction = c.getString(TAG_DIRECTION);
             	 String arret =c.getString(TAG_ARRET);
             	 String bus= c.getString(TAG_BUS);
             	 String categorie= c.getString(TAG_CATEGORIE_NAME);
             	 String tag= c.getString(TAG_CATEGORIE_TAG);
             	 String imageGroupe = c.getString(TAG_IMAGE_GROUPE);
             	 int imageId = this.getImageId(imageGroupe);
             	 
             	 // Turns the gap between the server date and the alert date into a short age
             	 // label.
             	 dCrt = formater.parse(dateCrt);
             	 
             	 String dateCrtTxt = dateToString(dateNowd, dCrt);
                 
                 allAnnonces.add(new Annonce(dateCrtTxt,true,arret,direction,commentaire,bus,Double.valueOf(longitudeCrt),Double.valueOf(latitudeCrt), categorie, tag, imageId));
             }
             else{
            	 String url ="";
            	 if(c.has("url")){
            		 url = c.getString("url");
            	 }
            	 
            	 String dateCrt = c.getString(TAG_DATE);
            	 
            	 String commentaire = c.getString(TAG_COMMENTAIRE);
                 
             	 String categorie= c.getString(TAG_CATEGORIE_NAME);
             	String title = c.getString(TAG_ALERT_TITLE);
             	String imageName = c.getString(TAG_IMAGE_GROUPE);
            	 int imageId = this.getImageId(imageName);
            	 // Hidden-location entries use the category name as their tag.
            	 String tag = categorie;
            	 String date = "";
            	 // An empty date leaves the age label empty instead of failing the parse.
            	 if(dateCrt.length()>0){
            		 dCrt = formater.parse(dateCrt);
            		 date = dateToString(dateNowd, dCrt);
            		 
            	 }
            	 allAnnonces.add(new Annonce(url, commentaire, categorie,tag, imageId,title, date));
            	 
             }
            }
            
            // Réadaptation du zoom
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            // Only alerts with a position feed the bounds. LatLngBounds.Builder.build throws when
            // nothing was included, so with no visible alerts the camera stays where it was.
            for (Annonce a : allAnnonces ){
            	if(! a.isHideLocation()){
            		builder.include(a.getMarker().getPosition());
            	}
            }
            LatLngBounds bounds = builder.build();
            // Keeps outer markers 70 px inside the map edges.
            int padding = 70; // offset from edges of the map in pixels
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
            
            map.animateCamera(cu);
        } catch (Exception e) { 
        	e.printStackTrace();
        }
		// Built even after a parse failure, so the list shows whatever was parsed.
		list = (ListView)findViewById(R.id.list);
		adapter=new LazyAdapter(this, allAnnonces, colBg, getNomVilleCrt());
		
    	list.setAdapter(adapter);
    	
    	// Clickable child
    	  list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

    	        @Override
    	        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    	        	// The position indexes allAnnonces directly, as the adapter was built from the
    	        	// same vector.
    	        	Annonce a = allAnnonces.elementAt( position);
    	        	if(!a.isHideLocation()){
    	        		allAnnonces.elementAt( position).getMarker().showInfoWindow();
    	        		
    	        			LatLng pos =new LatLng(a.latitude,a.longitude);
    	        			
    	        			CameraPosition cameraPosition = new CameraPosition.Builder()
    	        			.zoom(13)
    	        			.target(pos).build();
    	        			
    	        			map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    	        	}
    	        	else{
    	        		String url = a.getUrl();
    	        		// Entries without a url do nothing on tap.
    	        		if(! url.equals("")){
    	        			Intent i = new Intent(Intent.ACTION_VIEW);
    	            		i.setData(Uri.parse(url));
    	            		startActivity(i);
    	        		}
    	        		
    	        		
    	        	}
    	        }
    	    });
	}

	/**
	 * Resolves a drawable by name at run time; getIdentifier returns 0 for an unknown name, which
	 * falls back to no_image.
	 */
	private int getImageId(String imageNom) {
		
		int imgCategorieId =getResources().getIdentifier(imageNom, "drawable", getPackageName());
		
		if(imgCategorieId==0){
			 imgCategorieId =R.drawable.no_image;
		}
		return imgCategorieId;
	}

	
	// Methode de remplissage
	/**
	 * Fill String with the content from server
	 * @param url
	 * @return String
	 * @throws Exception
	 */
	public static String getStringContent(String url) throws Exception{
		// POSTs a form with the single field json=test and returns the whole response body as
		// text, whatever the status code. It blocks on the network and throws on any I/O error;
		// here it is only called from doInBackground.
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
		nameValuePairs.add(new BasicNameValuePair("json", "test"));
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(url);
		httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		HttpResponse response = httpclient.execute(httppost);
		HttpEntity httpEntity = response.getEntity();
		String reponse = EntityUtils.toString(httpEntity);
		
		return reponse;

	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	
	/**
	 * Age of d2 relative to d1, in whole units with truncating division. Under 10 seconds,
	 * including negative gaps, gives the instant string. For example, 150 s gives 150/60 = 2, so
	 * "2 min."; 7200 s gives 120 min, then 2 h, so "2 h."; 90000 s gives 1500 min, 25 h, then 1,
	 * so "1 j.".
	 */
	public String dateToString(Date d1,Date d2)
	{
		String phrase ="";
		long diff = d1.getTime() - d2.getTime();
		//1000 millisecondes
		diff /= 1000;
		if(diff<10)
			try {
				phrase = getString(R.string.instant);
			} catch (Exception e) {
				// If the resource lookup fails, the error is logged and an empty label is
				// returned.
				Log.e("my_error",e.toString());
			}
		else if(diff<60)
			phrase += + diff+" sec.";
		
		else
		{
			diff /=60;
			if(diff<60)
				phrase += diff+" min.";
			else
			{
				diff /=60;
				if(diff< 24)
					phrase += diff+" h.";
				else
				{
					diff /=24;
					phrase += diff+" j.";
				}
			}
		}
		return phrase;
	}
	
	/**
	 * Reads the tags array into the given map keyed by categoryTag; a repeated tag overwrites the
	 * earlier entry. Only JSONException is caught, and it marks the load as a problem.
	 */
	private void setHashCategorie(String jsonCat, HashMap<String, Categorie> hashCategorie) {
		// Parsing categorie
		  try {
	        JSONObject jsonObject = new JSONObject( jsonCat);
	        
	        // Getting Array of categories
	         JSONArray categorie = jsonObject.getJSONArray("tags");

	        // looping through all categories
	         for(int i = 0; i < categorie.length(); i++){
	         JSONObject c = categorie.getJSONObject(i);
	         String nom = c.getString("categoryName");
	         String imageGroupe = c.getString("groupImage");
	         String tag = c.getString("categoryTag");
	         
	         int imageId = this.getImageId(imageGroupe);
			
	         hashCategorie.put(tag, new Categorie(tag, imageId, nom));

	         }
	     } catch (JSONException e) {
	    	 problem = true;
	        e.printStackTrace();
	     }
		
	}
	
	@Override
	public void activate(OnLocationChangedListener listener) {
		 mListener = listener;
		 if(locationManager !=null){
			 long timeGPS = 0;
		    long timeNetWork = 0;
		    if(gpsIsEnabled && locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER) != null)
		    	timeGPS = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER).getTime();
		    if(networkIsEnabled && locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER) != null)
		    	timeNetWork = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER).getTime();
		    
		    
		    Location location = new Location("");
		    location.setLatitude(this.getLatitudeCentre());
		    location.setLongitude(this.getLongitudeCentre());
		    
	     if(timeGPS > timeNetWork)
	    	location= locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
	     	
	     else{
	    	 if(timeNetWork > 0){
	    		 location= locationManager.getLastKnownLocation( LocationManager.NETWORK_PROVIDER );
	    	 }
	     }
			longitude=location.getLongitude();
		 latitude=location.getLatitude();
		 
		 mListener.onLocationChanged(location);
		 }
	}

	@Override
	public void deactivate() {
		mListener = null;
	}
	

	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Re-applies the orientation visibility rules without reloading data.
		setViewOrientation();
		
	}

	/**
	 * Inner class, so it reads and writes the activity's fields directly; a new instance is needed
	 * for every load.
	 */
	private class LoadingAnnonces extends AsyncTask<Void, Integer, Boolean>{

		String url;
		private WeakReference<BustedAffichage> mActivity = null;
		private Activity activity;

		
		@Override
	    protected void onPreExecute() {
			// Hides the refresh button during the load so it cannot start a second task.
			bRefresh.setVisibility(ProgressBar.INVISIBLE);
			pB.setVisibility(ProgressBar.VISIBLE);
	        
	         }
		
		public LoadingAnnonces(BustedAffichage pActivity) {
			this.link(pActivity);
			this.activity = pActivity;
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			
			/**Load Datas
			 * 
			 */
			try {
				// Every request gets a fresh token, since genUrl draws a new random salt each
				// time.
				String key = BustedAffichage.genUrl();
				url = "http://service.example/"+key+getUrlAlert();
				annoncesJson = BustedAffichage.getStringContent(url);
				
				// Vérification de la version de la base de donnée
				if(BustedAffichage.checkDatabaseVersion){
					// Cleared before the request, so a failed check is not retried while the
					// process lives.
					BustedAffichage.checkDatabaseVersion =false;
					 
					key = BustedAffichage.genUrl();
					url = "http://service.example/"+key+"/datasets.json";
					
					String allDatasetVersions = BustedAffichage.getStringContent(url);
					JSONObject jO = new JSONObject(allDatasetVersions);
		            
		            // Normalement plusieurs dataset !
					JSONArray jA = jO.getJSONArray("datasets");
					
					datasetVersionChange = false;
					
					int i=0;
					
					// Stops at the first dataset whose id matches and whose version differs; a
					// matching id with the same version lets the scan continue.
					while(i < jA.length() && datasetVersionChange == false){
						if( jA.getJSONObject(i).get("id").equals(getDatasetID() )){
							
							
							versionIdCheck = jA.getJSONObject(i).getString("version");
							if(! versionIdCheck.equals(getDatasetVersion() )){
								datasetVersionChange = true;
							}
						}
						i++;
						
					}
				}
				
				
	            
				
				JSONObject jO = new JSONObject(annoncesJson);
				
				// An error key in a response marks the load as failed and keeps the message for
				// setViewConnected to display.
				if(jO.has(EnvoieJson.ERROR)){
					problem=true;
					error=jO.getString(EnvoieJson.ERROR);
					
				}
				
				
				key = BustedAffichage.genUrl();
				
				// The categories address is the site string resource, then the token, then the
				// path stored with the dataset.
				url = getString(R.string.site)+key+getCategoriesUrl();
				
				// Récupère les catégories
				categorieJson = BustedAffichage.getStringContent(url);
				
				jO = new JSONObject(categorieJson);
				
				if(jO.has(EnvoieJson.ERROR)){
					problem=true;
					error=jO.getString(EnvoieJson.ERROR);
				}
				if(condition==""){
					condition = BustedAffichage.getStringContent("http://service.example/cgu.txt");
				}
				
			} catch (Exception e) {
		       	problem=true;
				e.printStackTrace();
				
			}
			
			return true;
		}
		
		public void link(BustedAffichage pActivity) {
	        mActivity = new WeakReference<BustedAffichage>(pActivity);
		}
		
	

		@Override
	    protected void onPostExecute(final Boolean success) {
			
			// Forces the disconnected state, which shows the error panel and keeps testConnexion
			// from starting another load.
			if(problem){
				testConnexion(true);
				pB.setVisibility(ProgressBar.INVISIBLE);
			} else{
				// Opens dataset selection with the new version but still shows the alerts just
				// fetched.
				if( datasetVersionChange){
					datasetVersionChange = false;
					// CHANGER DE DATASET
					Intent i = new Intent(BustedAffichage.this, DatasetActivity.class);
					i.putExtra("DATASET_CHANGE", versionIdCheck );
					startActivity(i);
				}
				// updating UI
				init();
				
				bRefresh.setVisibility(ProgressBar.VISIBLE);
				pB.setVisibility(ProgressBar.INVISIBLE);
			}
			
			// Reset so the next load starts without a stale failure.
			problem = false;
				
		}

		
		
		}
/**
 * Generate hash signature of string
 * @param s
 * @return hased string
 */
public static final String md5(final String s) {
    // Lowercase hex of the MD5 of the string's bytes in the platform default charset, two
    // characters per byte (byte 0x0A gives "a", padded to "0a"), so 32 characters. Returns an
    // empty string if MD5 is unavailable.
    try {
        //Create MD5 Hash
        MessageDigest digest = java.security.MessageDigest
                .getInstance("MD5");
        digest.update(s.getBytes());
        byte messageDigest[] = digest.digest();
        //Create Hex String
        StringBuffer hexString = new StringBuffer();
        for (int i=0; i<messageDigest.length; i++) {
        	String h = Integer.toHexString(0xFF & messageDigest[i]);
        	while (h.length() < 2)
        		h = "0" + h;
            hexString.append(h);
        }
        return hexString.toString();
 
    } catch (NoSuchAlgorithmException e) {
        e.printStackTrace();
    }
    return "";
}

public static String genUrl() {
	// Builds a request token of the form md5(device id)-platform-version, then a dot, a
	// 30-character salt, a dot and the signature from calculateKey over that plain part and salt.
	String id = md5(BustedAffichage.android_id);
	String salt = generate(30);
	
	String texte =id+"-"+BustedAffichage.platforme+"-"+VERSION;
	String encrypte = texte+"."+salt+"."+calculateKey(texte, salt);
	
	
	return encrypte;
}

/**
 * Génération du sel
 * @param length
 * @return
 */
public static String generate(int length){
    // Builds a string of the given length from the chars alphabet using SecureRandom.
    String chars= "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890";
          String pass= "";
          SecureRandom random = new SecureRandom();
          for(int x=0;x<length;x++)
          {
             int i = random.nextInt(chars.length()-1);
                pass += chars.charAt(i);
          }
          System.out.println(pass);
          return pass;

    }
public static String calculateKey(String id, String salt){
	String secretKey = "SECRET_KEY_PLACEHOLDER";
	
	// Signature is md5 of (md5 of key plus md5 of text) plus salt; changing the nesting or order
	// changes every token produced.
	return md5(md5(secretKey+md5(id))+salt);
}

public boolean onCreateOptionsMenu1(Menu menu) {
	// Inflate the menu; this adds items to the action bar if it is present.
	getMenuInflater().inflate(R.menu.main, menu);
	return true;
}

/**
 * Link items open the browser through ACTION_VIEW. The conditions dialog reuses the builder from
 * onCreate and is shown only once the text has loaded.
 */
@Override
public boolean onOptionsItemSelected(MenuItem item) {
	// Handle item selection
	switch (item.getItemId()) {
	        case R.id.action_facebook:
	        	Intent i1 = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/example"));
        		startActivity(i1);
	            return true;
	            

	        
	        case R.id.action_twitter:
	        	i1 = new Intent(Intent.ACTION_VIEW, Uri.parse("http://twitter.com/example"));
        		startActivity(i1);
	            return true; 
	            
	        case R.id.action_site:
	        	i1 = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.service.example"));
        		startActivity(i1);
	            return true;
	            
		
	        
	        case R.id.action_conditions:
	        	if(condition!="") {
				    builder.setMessage(condition)
				    .setTitle(R.string.conditions);
					dialog = builder.create();
			        dialog.show();
	        	}
	            // Returns false even when the dialog was shown.
	            return false; 
	            
	            
	        case R.id.action_choix_ville:
	        	Intent i = new Intent(BustedAffichage.this, DatasetActivity.class);
	            startActivity(i);
	            return true; 
	           
		        
	        default:
	            return false;
	   }
   
}

public String getUrlAlert() {
	return urlAlert;
}

public void setUrlAlert(String urlAlert) {
	this.urlAlert = urlAlert;
}

public String getDatasetID() {
	return datasetID;
}

public void setDatasetID(String datasetID) {
	this.datasetID = datasetID;
}

public String getDatasetVersion() {
	return datasetVersion;
}

public void setDatasetVersion(String datasetVersion) {
	this.datasetVersion = datasetVersion;
}

public double getLongitudeCentre() {
	return longitudeCentre;
}

public void setLongitudeCentre(double longitudeCentre) {
	this.longitudeCentre = longitudeCentre;
}

public double getLatitudeCentre() {
	return latitudeCentre;
}

public void setLatitudeCentre(double latitudeCentre) {
	this.latitudeCentre = latitudeCentre;
}

/**
 * Haversine distance in kilometres between the given point and the static last position, or 0
 * while latitude is null. Example: points 0.01 degrees of latitude apart on the same meridian give
 * dLat of about 0.000174533 rad, c of about the same, and d of about 6371 × 0.000174533 ≈ 1.11 km.
 */
public static Double getDistance(double longitude2, double latitude2) {
	
	Double lat1,lon1,lat2,lon2;

	if(latitude!=null){
		Double d = 0.;
		lat1 = latitude2;
		lon1 = longitude2;
		lat2 = latitude;
		lon2 = longitude;
		// Haversine
		double R = 6371; // km
		double dLat = Math.toRadians(lat2-lat1);
		double dLon = Math.toRadians(lon2-lon1);
		double lat1d = Math.toRadians(lat1);
		double lat2d = Math.toRadians(lat2);

		double a = Math.sin(dLat/2) * Math.sin(dLat/2) +
		        Math.sin(dLon/2) * Math.sin(dLon/2) * Math.cos(lat1d) * Math.cos(lat2d); 
		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a)); 
		d = R * c;
		return d;
	}
return 0.;
}

@Override
public void onLocationChanged(Location location) {
	// If the listener is registered, send it the new location
    if (mListener != null) {
        // Statics are updated only while the map has an active listener, that is between activate
        // and deactivate.
        mListener.onLocationChanged(location);

        longitude=location.getLongitude();
        latitude=location.getLatitude();
    }

}

@Override
public void onProviderDisabled(String arg0) {
	
}

@Override
public void onProviderEnabled(String arg0) {
	// Re-registers so the newly enabled provider starts delivering fixes.
	initLocalisation();
	
}

@Override
public void onStatusChanged(String arg0, int arg1, Bundle arg2) {
	
}

/**
 * Starts the camera at a fixed point at zoom 5 until init fits it to the loaded alerts. Enabling
 * the my-location layer is what makes the map use this activity as its LocationSource.
 */
private void setUpMap() {
	map = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
	
	GoogleMapOptions options = new GoogleMapOptions();


	options.mapType(GoogleMap.MAP_TYPE_NORMAL)
	     .compassEnabled(false)
	     .rotateGesturesEnabled(false)
	     .tiltGesturesEnabled(false);

	map.getUiSettings().setRotateGesturesEnabled(false);
	map.getUiSettings().setMyLocationButtonEnabled(true);
	map.setInfoWindowAdapter( new CustomInfoWindowAdapter(this));
	
	CameraPosition cameraPosition = new CameraPosition.Builder()
		                            .zoom( 5f )
		                            .target(new LatLng(46.437857, 6.313475)).build();
	
		                       map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
	
	map.setMyLocationEnabled(true);
}



private void setUpMapIfNeeded() {
	// Do a null check to confirm that we have not already instantiated the map.
    if (map == null) {
    	
    	
        // Try to obtain the map from the SupportMapFragment.
    	map = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
    	
    	
        // Check if we were successful in obtaining the map.
        if (map != null) {

    	    setUpMap();
        }
        map.setLocationSource(this);
    }else{
    	setUpMap();
    }
	
}

@Override
public void onPause(){
	super.onPause();
	// onResume requests the updates again through initLocalisation
	locationManager.removeUpdates(this);
}

@Override
public void onResume(){// After a pause OR at startup
	super.onResume();
	// The database helper is created once and kept across resumes.
	if(dbh==null)
    {
		dbh = new DataBaseHelper(this);
		
	}
	
	android_id = Settings.Secure.getString(getContentResolver(),
			Settings.Secure.ANDROID_ID);

	// Chargement
    Context context = this;
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
    SharedPreferences.Editor editor = preferences.edit();
    
    
    // A missing database or a false dataset flag resets the flag and sends the user to pick a
    // dataset; otherwise line colours are loaded into colBg for the list.
    if(! dbh.checkDataBase()  || ! preferences.getBoolean(BustedAffichage.DATASET_EXIST, false)){
    		
    		editor.putBoolean(BustedAffichage.DATASET_EXIST,false);
    		editor.commit();
    		
    		Intent i = new Intent(this, DatasetActivity.class);
            startActivity(i);
    }else{
    	
    	editor.commit();
    	
    	SQLiteDatabase db = dbh.getDb();
    	EasyQuery eq = new EasyQuery(db);
    	eq.getLineCol(BustedAffichage.colBg);
    }
    
    // LOAD DB
	datasetExist = preferences.getBoolean(BustedAffichage.DATASET_EXIST, false);
    if(datasetExist){
    	
    	this.setDatasetID(preferences.getString(BustedAffichage.DATASET_ID,""));
    	setDatasetVersion(preferences.getString(BustedAffichage.DATASET_VERSION,""));
    	this.setCategoriesUrl(preferences.getString( BustedAffichage.CATEGORIE_URL,""));
    	this.setUrlAlert(preferences.getString(URL_ALERT, ""));
    	this.setNomVilleCrt(preferences.getString(BustedAffichage.TAG_NOM_VILLE, ""));
    	this.setLatitudeCentre(Double.valueOf(preferences.getString(BustedAffichage.LATITUDE_CENTRE, "0")));
    	this.setLongitudeCentre(Double.valueOf(preferences.getString(BustedAffichage.LONGITUDE_CENTRE, "0")));
    	
    }
    
    // The first resume follows onCreate, which already started a load.
    if(! firstCreate ){
    	
    	testConnexion(false);
    }
    else{
    	firstCreate =false;
    }
    
    // Needed after every resume because onPause removed all location updates.
    initLocalisation();
}

private void setViewOrientation(){
	// Landscape hides the header, bottom bar and list so the map fills the screen; when offline
	// the map container is hidden too. The offline branch calls setViewConnected, which calls back
	// here only when connected, so the two never recurse.
	if(this.isConnected){
		int orientation = getResources().getConfiguration().orientation;
		if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
			header.setVisibility(View.GONE);
			ll.setVisibility(View.GONE);
			
			listInfo.setVisibility(View.GONE);

	        
		} else {
			header.setVisibility(View.VISIBLE);
			ll.setVisibility(View.VISIBLE);
			
			listInfo.setVisibility(View.VISIBLE);
		
		}
		
	}else{
		setViewConnected();
		int orientation = getResources().getConfiguration().orientation;
		if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
			header.setVisibility(View.GONE);
			ll.setVisibility(View.GONE);
			
			listInfo.setVisibility(View.GONE);
			llMap.setVisibility(View.GONE);
	        
		} else {
			header.setVisibility(View.VISIBLE);
			ll.setVisibility(View.VISIBLE);
			
			listInfo.setVisibility(View.VISIBLE);
			llMap.setVisibility(View.VISIBLE);
		
		}
	}
	
}

public void setViewConnected(){
	
	
	if(this.isConnected){
		
		listInfo.setVisibility(View.VISIBLE);
		bAlert.setVisibility(View.VISIBLE);
		bRefresh.setVisibility(View.VISIBLE);
		llMap.setVisibility(View.VISIBLE);
		llConnexion.setVisibility(View.GONE);
		this.setViewOrientation();
		
	}else{
		bAlert.setVisibility(View.GONE);
		bRefresh.setVisibility(View.GONE);
		llConnexion.setVisibility(View.VISIBLE);
		
		// Shows the server's error message when one was received, else a generic no-connection
		// text.
		if(this.error.length()>0){
			tvError.setText(error);
		}else{
			tvError.setText("Aucune connexion");
		}
	}
	
}
	
private View.OnClickListener myClickRetryListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
    	testConnexion(false);
    	
    	}
	
};

/**
 * The parameter shadows the field: true forces the offline state after a failed load, false probes
 * the network. A load starts only when connected.
 */
private void testConnexion(boolean problem){
	if(problem)
		this.isConnected = false;
	else
		this.isOnline();
	
	this.setViewConnected();
	
	if(this.isConnected)
		this.load();
	
}

private void load() {
	// A fresh task each time, since an AsyncTask instance can be executed only once.
	loadingAnnonces = new LoadingAnnonces(clv);
    loadingAnnonces.execute();
	
}

public String getNomVilleCrt() {
	return nomVilleCrt;
}

public void setNomVilleCrt(String nomVilleCrt) {
	this.nomVilleCrt = nomVilleCrt;
}

public String getCategoriesUrl() {
	return categoriesUrl;
}

public void setCategoriesUrl(String categoriesUrl) {
	this.categoriesUrl = categoriesUrl;
}

}
