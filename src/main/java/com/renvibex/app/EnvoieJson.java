/*
 * Builds a JSON report of a user's position and context from values passed by a SignalEvenement
 * activity, posts it on a background thread and shows the server's reply. The constructor
 * serialises the fields and the stored dataset id into jsonSend. onPreExecute disables the send
 * button. doInBackground posts the JSON as one form field to a path that genUrl rebuilds with a
 * fresh salt and MD5 key on every call. onPostExecute then parses reponse, the only state passed
 * from the worker thread back to the UI thread.
 */
package com.renvibex.app;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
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
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * Cette classe sert à envoyer au serveur distant un compte rendu de la position d'un utilisateur. 
 * 
 */
public class EnvoieJson extends AsyncTask<String, Void, EnvoieJson> {
	public static String SUCCESS = "success";
	public static String ERROR = "error";

	private static String noReponse = "noreponse";
	private static String OK = "OK";
	private static final SecureRandom RANDOM = new SecureRandom();
	private Exception exception;

	private String jsonSend;
	private String android_id;

	private ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
			1);

	/**
	 * Starts as a non-JSON marker; if the post fails before a body is read it keeps this value,
	 * and onPostExecute then takes its JSONException path.
	 */
	private String reponse = noReponse;

	private SignalEvenement activity;

	public EnvoieJson(String estDansLeBus, String nomArret, String nomLigne,
			String direction, String commentaire, String longitude,
			String latitude, String categorie, SignalEvenement _activity) {
		JSONObject object = new JSONObject();

		activity = _activity;
		// Read once here; genUrl hashes it into every request path.
		android_id = Settings.Secure.getString(_activity.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		try {
			SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(_activity);

			object.put("isInVehicle", estDansLeBus);
			object.put("stopName", nomArret);
			object.put("vehicleLine", nomLigne);
			object.put("direction", direction);
			object.put("comment", commentaire);
			object.put("longitude", longitude);
			object.put("latitude", latitude);
			object.put("categoryTag", categorie);
			// Empty when no dataset has been chosen; GetOneDatasets stores the chosen dataset's id
			// under DATASET_ID.
			object.put("dataset",
					preferences.getString("DATASET_ID", ""));
			// If any put throws, jsonSend stays null, and sendJsonData later fails with a
			// NullPointerException that doInBackground catches.
			jsonSend = object.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Envoie de donnée.
	 * 
	 * @param _nameValuePairs les paires à envoyer.
	 * 
	 */
	private void sendData(ArrayList<NameValuePair> _nameValuePairs) {
		try {
			HttpClient httpclient = new DefaultHttpClient();
			// genUrl runs per post, so each request goes to a different path with a new salt and
			// key.
			HttpPost httppost = new HttpPost("https://transit-reports.example/" + genUrl()
					+ "/post.json");
			httppost.setEntity(new UrlEncodedFormEntity(_nameValuePairs,
					"UTF-8"));
			HttpResponse response = httpclient.execute(httppost);
			HttpEntity httpEntity = response.getEntity();
			// Any failure, network errors included, ends in the empty catch and leaves reponse
			// unchanged.
			reponse = EntityUtils.toString(httpEntity);
		} catch (Exception ex) {
		}
	}

	/**
	 * Envoie des données au format json.
	 * 
	 * 
	 */
	public void sendJsonData() throws UnsupportedEncodingException {
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
				1);

		// Encoding to UTF-8 and decoding back yields the same text for well-formed strings; the
		// form entity itself is also encoded as UTF-8.
		String newString = new String(jsonSend.getBytes("UTF-8"), "UTF-8");

		nameValuePairs.add(new BasicNameValuePair("json", newString));
		sendData(nameValuePairs);
	}

	@Override
	protected EnvoieJson doInBackground(String... urls) {
		try {
			sendJsonData();
		} catch (Exception e) {
			// The exception is kept on the task; the returned value is null because the outcome is
			// read from reponse, not from the result.
			this.exception = e;
		}
		return null;
	}

	/**
	 * Affiche le résultat de la requêtes ou une erreur si problème.
	 * 
	 * 
	 */
	@Override
	protected void onPostExecute(EnvoieJson _result) {
		super.onPostExecute(_result);
		try {
			JSONObject jO = new JSONObject(reponse);
			// A success key shows its text and closes the screen; an error key shows its text and
			// turns the send button back on; a reply with neither key changes nothing.
			if (jO.has(SUCCESS)) {
				Toast.makeText(activity, jO.getString(SUCCESS),
						Toast.LENGTH_LONG).show();
				activity.finish();
			} else if (jO.has(ERROR)) {
				Toast.makeText(activity, jO.getString(ERROR), Toast.LENGTH_LONG)
						.show();
				activity.testConnexion(true);
				activity.bEnvoi.setClickable(true);
			}
		} catch (JSONException e) {
			// Unparseable replies, including the initial noreponse marker, close the screen with a
			// generic toast.
			Toast.makeText(activity, "Problem", Toast.LENGTH_LONG).show();
			activity.finish();
			e.printStackTrace();
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// Disabled before the worker starts so another tap cannot launch a second post; only the
		// ERROR branch re-enables it.
		activity.bEnvoi.setClickable(false);
	}

	/**
	 * Genère une url différente à chaque fois.
	 * 
	 * @return une url.
	 * 
	 */
	public String genUrl() {
		String id, salt;
		id = md5(android_id);
		salt = generate(30);
		String lien;
		// With a 32-character hash H, platform P and version V, lien is "H-P-V" and becomes
		// "H-P-V.<30-char salt>.<32-char key>", the key being computed over "H-P-V" only.
		lien = id + "-" + BustedAffichage.platforme + "-" + BustedAffichage.VERSION;
		lien = lien + "." + salt + "." + calculateKey(lien, salt);
		return lien;
	}

	/**
	 * Génère une suite de caratères pseudo aléatoire.
	 * 
	 * @param length
	 *            la longueur de la chaine que l'on veut.
	 * 
	 * @return une suite de caratères.
	 * 
	 */
	public String generate(int length) {
		String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890";
		String pass = "";
		// One random character is appended per iteration; a length of 0 returns an empty string.
		for (int x = 0; x < length; x++) {
			int i = RANDOM.nextInt(chars.length() - 1);
			pass += chars.charAt(i);
		}
		return pass;
	}

	public static String calculateKey(String id, String salt) {
		// Hashes the id, prefixes the hex result with a fixed string and hashes again, then
		// appends the salt and hashes once more, giving 32 lowercase hex characters.
		return md5(md5("SECRET_KEY_PLACEHOLDER" + md5(id)) + salt);
	}

	/**
	 * Maintenant il faut fournir une méthode qui calcule le MD5 d'une chaîne.
	 * 
	 * @param s
	 *            la chaine à crypter.
	 * 
	 * @return une suite de caratères.
	 * 
	 */
	public static final String md5(final String s) {
		final String MD5 = "MD5";
		try {
			// Create MD5 Hash
			MessageDigest digest = java.security.MessageDigest
					.getInstance(MD5);
			// getBytes() uses the platform default charset, so non-ASCII input is hashed in that
			// encoding.
			digest.update(s.getBytes());
			byte messageDigest[] = digest.digest();

			// Create Hex String
			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < messageDigest.length; i++) {
				// Masking with 0xFF maps negative bytes into 0..255, and padding keeps two digits
				// per byte, e.g. 0x0A gives "a" then "0a", so 16 bytes become 32 characters.
				String h = Integer.toHexString(0xFF & messageDigest[i]);
				while (h.length() < 2)
					h = "0" + h;
				hexString.append(h);
			}
			return hexString.toString();

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		// Reached only when no MD5 implementation is available.
		return "";
	}
}
