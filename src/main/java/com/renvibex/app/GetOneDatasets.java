/*
 * Downloads one dataset's SQLite database on a background thread and records the outcome in the
 * default shared preferences. One constructor takes a Datasets chosen from the list; the other
 * takes a URL and version, an update path whose toast reports an update. Both constructors set
 * DATASET_EXIST to false at once, so it only becomes true after a successful download.
 * doInBackground hands the URL to DataBaseHelper.createDataBase; onPostExecute writes the flags
 * and dataset details, then closes the activity.
 */
package com.renvibex.app;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class GetOneDatasets extends AsyncTask<Void, Integer, Boolean> {

	public static String TAG_DATASET = "dataset";
	public static String TAG_NAME = "name";
	public static String TAG_LONGITUDE = "lng";
	public static String TAG_LATITUDE = "lat";
	public static String TAG_DEST = "dest";
	public static String TAG_LINE = "line";
	public static String TAG_TXT_COL = "txtCol";
	public static String TAG_BG_COL = "bgCol";

	private boolean error = false;
	private DatasetActivity activity;
	private Datasets dataset;
	/**
	 * A non-null value selects the update path in both doInBackground and onPostExecute; dataset
	 * is null in that case.
	 */
	private String datasetUrl = null;
	private String version;

	public GetOneDatasets(DatasetActivity _activity, Datasets _dataset) {
		activity = _activity;
		dataset = _dataset;
		initDatasetExistFalse();
	}

	public GetOneDatasets(DatasetActivity _activity, String _datasetUrl,
			String _version) {
		activity = _activity;
		datasetUrl = _datasetUrl;
		version = _version;
		initDatasetExistFalse();
	}

	@Override
	protected void onPreExecute() {

	}

	/**
	 * On enrégistre que le nouveau dataet téléchargé n'existe pas encore.
	 * 
	 */
	void initDatasetExistFalse() {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(activity);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("DATASET_EXIST", false);
		// commit writes synchronously on the thread that builds the task.
		editor.commit();
	}

	/**
	 * On récupere les données.
	 * 
	 * 
	 */
	@Override
	protected Boolean doInBackground(Void... params) {
		String url;
		if (datasetUrl != null) {
			url = datasetUrl;
		} else {
			url = dataset.geturlSQLite();
		}
		DataBaseHelper dbh = new DataBaseHelper(activity);
		try {
			// A false return and an exception both count as failure.
			error = !(dbh.createDataBase(url));
		} catch (Exception e) {
			error = true;
			e.printStackTrace();
		}
		return true;
	}

	@Override
	protected void onProgressUpdate(Integer... progressValue) {
	}

	/**
	 * On charge les données si il n'y a pas d'erreur. Sinon, on avertit
	 * l'utilisateur.
	 * 
	 * 
	 */
	@Override
	protected void onPostExecute(Boolean result) {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(activity);
		SharedPreferences.Editor editor = preferences.edit();
		try {
			if (!error) {
				// The update path stores only the flag and the new version; the other keys written
				// on first selection keep their values.
				if (datasetUrl != null) {
					editor.putBoolean("DATASET_EXIST", true);
					editor.putString("DATASET_VERSION", version);
					editor.commit();
					Toast.makeText(activity, "Mise à jour bien effectuée !",
							Toast.LENGTH_LONG).show();
					activity.finish();
				} else {
					// Stores the chosen dataset's full details; EnvoieJson reads DATASET_ID back
					// as its report's dataset field.
					editor.putBoolean("DATASET_EXIST", true);
					editor.putString("DATASET_URL",
							dataset.geturlSQLite());
					editor.putString("DATASET_VERSION",
							dataset.getVersion());
					editor.putString("LATITUDE_CENTRE",
							dataset.getLatitude());
					editor.putString("LONGITUDE_CENTRE",
							dataset.getLongitude());
					editor.putString("URL_ALERT",
							dataset.getUrlAlert());
					editor.putString("DATASET_ID",
							dataset.getId());
					editor.putString("CATEGORIE_URL",
							dataset.getCategorieUrl());
					editor.putString("NOM_VILLE",
							dataset.getCity());
					editor.commit();
					Toast.makeText(activity,
							"Bienvenue à " + dataset.getCity() + " !",
							Toast.LENGTH_LONG).show();
					activity.finish();
				}
			} else {
				// On failure the activity closes without a toast.
				editor.putBoolean("DATASET_EXIST", false);
				activity.finish();
			}
		} catch (Exception e) {
			editor.putBoolean("DATASET_EXIST", false);
			activity.finish();
			e.printStackTrace();
		}
	}

	/**
	 * On envoie une requête à une url et on récupère le contenu de la réponse.
	 * 
	 * @param uri
	 *            L'url à interroger.
	 * 
	 */
	public static String getStringContent(String uri) throws Exception {
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
				1);
		// Posts a single fixed form field and returns the response body as a string, with no check
		// on the status code.
		nameValuePairs.add(new BasicNameValuePair("json", "test"));
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(uri);
		httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

		HttpResponse response = httpclient.execute(httppost);
		HttpEntity httpEntity = response.getEntity();
		String reponse = EntityUtils.toString(httpEntity);

		return reponse;
	}
}
