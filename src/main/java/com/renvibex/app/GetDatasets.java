/*
 * Downloads the list of available datasets on a background thread and inserts each one into the
 * caller's vector, sorted by distance from the reference position held in BustedAffichage's static
 * fields. doInBackground fetches and parses the list, and it sets error, plus errorText when the
 * server sends one. onPostExecute then calls activity.init with an empty string on success or with
 * a message otherwise. The vector is shared with the activity and is filled on the worker thread
 * before init runs.
 */
package com.renvibex.app;

import android.os.AsyncTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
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

public class GetDatasets extends AsyncTask<Void, Integer, Boolean> {

	public static String TAG_DATASETS = "datasets";
	public static String TAG_CITY = "city";
	public static String TAG_NAME = "name";
	public static String TAG_LONGITUDE = "longitudeCenter";
	public static String TAG_LATITUDE = "latitudeCenter";
	public static String TAG_VERSION = "version";
	public static String TAG_URL_JSON = "urlSQLite";
	public static String TAG_URL_ALERT = "urlAlerts";
	public static String TAG_ID = "id";
	public static String TAG_CATEGORIE_URL = "urlCategories";
	public static String ERROR = "error";

	private String datasetsJson = "";
	private boolean error = false;
	private String errorText = "";
	@SuppressWarnings("unused")
	private WeakReference<DatasetActivity> mActivity = null;
	private DatasetActivity activity;
	/**
	 * This is the activity's own Vector instance; this task only adds entries to it and never
	 * clears it.
	 */
	private Vector<Datasets> datasets;

	public GetDatasets(DatasetActivity _activity, Vector<Datasets> _datasets) {
		activity = _activity;
		datasets = _datasets;
	}

	@Override
	protected void onPreExecute() {

	}

	/**
	 * On récupere les données.
	 * 
	 * 
	 */
	@Override
	protected Boolean doInBackground(Void... params) {
		try {
			datasetsJson = getStringContent("http://www.transit-reports.example/"
					+ BustedAffichage.genUrl() + "/" + "datasets"
					+ ".json");
			// Any exception from the request or the parsing, such as a missing key or a
			// non-numeric coordinate, sets error but leaves errorText empty.
			parseJsonDataset(datasetsJson);
		} catch (Exception e1) {
			error = true;
			e1.printStackTrace();
		}
		// Always true; the outcome travels in the error and errorText fields instead.
		return true;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		try {
			if (!error) {
				activity.init("");
			} else {
				// An empty errorText means an exception occurred, so a generic message is shown; a
				// server-sent error string is shown as is.
				if (errorText.length() == 0) {
					activity.init("Problème connexion ");
				} else {
					activity.init(errorText);
				}
			}
		} catch (Exception e) {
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

		// Posts one fixed form field and returns the body whatever the HTTP status is.
		nameValuePairs.add(new BasicNameValuePair("json", "test"));
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(uri);
		httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

		HttpResponse response = httpclient.execute(httppost);
		HttpEntity httpEntity = response.getEntity();
		String reponse = EntityUtils.toString(httpEntity);

		return reponse;
	}

	/**
	 * On parse le json.
	 * 
	 * @param jsonString
	 *            Le json reçu.
	 * 
	 * @throws JSONException
	 *             en cas d'erreur de parsage du json.
	 */
	private void parseJsonDataset(String jsonString) throws JSONException {

		JSONObject json = new JSONObject(jsonString);
		// A server-reported error is kept as text and the datasets array is not read.
		if (json.has(ERROR)) {
			errorText = json.getString(ERROR);
			error = true;
		} else {
			JSONArray jDatasets = json.getJSONArray(TAG_DATASETS);
			for (int i = 0; i < jDatasets.length(); i++) {
				JSONObject dataset = jDatasets.getJSONObject(i);
				// on récupère les différentes balises et donnees associés.
				String city = dataset.getString(TAG_CITY);
				String latitude = dataset.getString(TAG_LATITUDE);
				String longitude = dataset.getString(TAG_LONGITUDE);
				String name = dataset.getString(TAG_NAME);
				String urlJson = dataset.getString(TAG_URL_JSON);
				String version = dataset.getString(TAG_VERSION);
				String urlAlert = dataset.getString(TAG_URL_ALERT);
				String id = dataset.getString(TAG_ID);
				String categoriesUrl = dataset.getString(TAG_CATEGORIE_URL);
				Double distance = getDistance(Double.valueOf(longitude),
						Double.valueOf(latitude));
				int j = 0;
				// Linear insertion keeps the list ascending: with distances [2, 5, 9], a new 6
				// stops at j = 2, giving [2, 5, 6, 9]; the strict comparison puts an equal
				// distance before the existing entry.
				while (j < datasets.size() && distance > datasets.get(j).getDistance()) {
					j++;
				}
				// on insère le dataset de façon à garder la liste triée par distance.
				datasets.add(j, new Datasets(name, city, urlJson, urlAlert,
						version, id, latitude, longitude, distance,
						categoriesUrl));
			}
		}
	}

	public Double getDistance(double longitude, double latitude) {
		// Haversine great-circle distance in kilometres from the reference point: two points 0.01°
		// of latitude apart give about 1.11 km.
		final double R = 6371; // Radius of the earth
		double latDistance = Math.toRadians(latitude - BustedAffichage.latitude);
		double lonDistance = Math.toRadians(longitude - BustedAffichage.longitude);
		double a = Math.sin(latDistance / 2) * Math.sin(latDistance / 2)
				+ Math.sin(lonDistance / 2) * Math.sin(lonDistance / 2)
				* Math.cos(Math.toRadians(latitude))
				* Math.cos(Math.toRadians(BustedAffichage.latitude));
		// c is the central angle in radians, so multiplying by R gives the arc length.
		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
		Double distance = R * c;
		return distance;
	}

}
