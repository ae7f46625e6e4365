/*
 * Screen for choosing a city's stops dataset. When the intent carries DATASET_CHANGE, it
 * re-downloads the dataset stored under the DATASET_URL preference with GetOneDatasets. Otherwise
 * it starts GetDatasets to fill vecDataset and lets a tapped row start GetOneDatasets for that
 * entry. init(error) switches the screen between the list and an error with a retry button; the
 * retry reruns GetDatasets on the same vector.
 */
package com.renvibex.app;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Vector;

public class DatasetActivity extends Activity {

	/**
	 * This vector is shared with the GetDatasets tasks and the list adapter, and row positions
	 * index into it.
	 */
	Vector<Datasets> vecDataset = new Vector<Datasets>();

	LinearLayout llChargement;
	ProgressBar pBChargement;
	TextView tvChargement;
	private ListView lvDatasets;
	DatasetActivity activity;
	public static String FIRST_VISIT= "firstvisit";
	boolean firstVisit;
	Datasets datasetSelected;
	String update;
	Button btnRetry;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_dataset);
		pBChargement=(ProgressBar) findViewById(R.id.progressChargement);
		btnRetry=(Button) findViewById(R.id.buttonReessayer);
		Bundle extras = getIntent().getExtras();
		if (extras != null){
		    update = extras.getString("DATASET_CHANGE");
		}
		llChargement=(LinearLayout) findViewById(R.id.LinearChargment);
		activity=this;
		tvChargement = (TextView) findViewById(R.id.textViewChargement);
		lvDatasets = (ListView) findViewById(R.id.listViewVilles);

		if(update != null){
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(DatasetActivity.this);
			// Defaults to an empty URL if no dataset was ever stored.
			String datasetUrl = settings.getString("DATASET_URL","");
			
			showLoading();
			
			tvChargement.setText("Mise à jour en cours...");

			GetOneDatasets god = new GetOneDatasets(activity,datasetUrl,update); 
			god.execute();
			
		}
		else{
		GetDatasets gd = new GetDatasets(this, vecDataset);
		gd.execute();
		
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		firstVisit = preferences.getBoolean(FIRST_VISIT, true);
		
		// The flag is written as false and committed synchronously, while firstVisit keeps the
		// value read for this launch.
		if (firstVisit) {
			
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean(FIRST_VISIT, false);
			editor.commit();
			
			
		}

		// Registered only in list mode. It relies on the list rows being in vecDataset order.
		lvDatasets.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
			
				showLoading();
				
				tvChargement.setText("Chargement de "+vecDataset.get(position).getCity()+"...");
				
				GetOneDatasets god = new GetOneDatasets(activity,vecDataset.get(position)); 
				god.execute();
			}

		});
		}
		// Registered in both modes. The button hides itself and shows the spinner; the vector is
		// not cleared before GetDatasets runs again.
		btnRetry.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				v.setVisibility(View.GONE);
				pBChargement.setVisibility(View.VISIBLE);
				GetDatasets gd = new GetDatasets(activity, vecDataset);
				gd.execute();
				
				
			}
		});
	}

	

	/**
	 * An empty string means success, which shows the list and hides the loading panel. Any other
	 * text is shown with the retry button.
	 */
	public void init(String error) {
		if (error.length() == 0) {
			lvDatasets.setAdapter(new AdapterDataset(activity, vecDataset));
			llChargement.setVisibility(View.GONE);
		} else {
			pBChargement.setVisibility(View.GONE);
			btnRetry.setVisibility(View.VISIBLE);
			tvChargement.setText(error);
		}
		
		
	}

	public void showLoading() {
		llChargement.setVisibility(View.VISIBLE);
		
	}


}
