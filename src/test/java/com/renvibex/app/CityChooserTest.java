/*
 * Drives DatasetActivity through Host the way a first start reaches it: the launcher opens the
 * main screen, which passes the rider on to the chooser because prepare deleted the stops
 * database. The tests read the listed cities, recover from a stopped backend, and choose a city to
 * check the saved settings, the downloaded stops and the place used when no location is known.
 */
package com.renvibex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The city chooser, DatasetActivity, as a first start opens it. */
@RunWith(RobolectricTestRunner.class)
public class CityChooserTest {

	private Application app;

	@Before
	public void setUp() throws Exception {
		app = Host.prepare();
	}

	private Activity firstStart() throws Exception {
		// follow settles the app and walks the activity stack, returning whatever is on top once
		// nothing more moves, which here is the chooser.
		Host.start(Host.launcher());
		return Host.follow();
	}

	@Test
	public void citiesListNearestFirstAndRetryLoadsAfterAnError() throws Exception {
		ListView cities = (ListView) firstStart().findViewById(R.id.listViewVilles);
		// At Host's default location in Genève, Genève is the nearer city and so comes first.
		assertEquals(Arrays.asList("Genève", "Lausanne"), Host.texts(cities));

		Host.stopBackend();
		try {
			Activity chooser = firstStart();
			TextView state = (TextView) chooser.findViewById(R.id.textViewChargement);
			// With the backend stopped, loading the list fails; the trailing space is part of the
			// text that is shown.
			assertEquals("Problème connexion ", state.getText().toString());
			View retry = chooser.findViewById(R.id.buttonReessayer);
			assertEquals(View.VISIBLE, retry.getVisibility());
			Host.startBackend();
			retry.performClick();
			// The retry loads in an AsyncTask, so follow has to run it and deliver its result
			// before the list is read.
			Host.follow();
			cities = (ListView) chooser.findViewById(R.id.listViewVilles);
			assertEquals(Arrays.asList("Genève", "Lausanne"), Host.texts(cities));
			assertEquals(View.GONE, chooser.findViewById(R.id.LinearChargment).getVisibility());
		} finally {
			// Restarts the backend if an assertion failed before the retry; if the backend already
			// runs, startBackend returns at once.
			Host.startBackend();
		}
		// A location in Lausanne reverses the order, which shows the list is sorted by distance
		// from the current location.
		Host.moveRider(46.5160, 6.6290);
		cities = (ListView) firstStart().findViewById(R.id.listViewVilles);
		assertEquals(Arrays.asList("Lausanne", "Genève"), Host.texts(cities));
	}

	@Test
	public void choosingACityDownloadsItsStopsAndSavesItsSettings() throws Exception {
		Activity chooser = firstStart();
		((ListView) chooser.findViewById(R.id.listViewVilles)).performItemClick(null, 1, 0);
		// Position 1 is Lausanne, the farther city from the default location. settle is used
		// rather than follow so the finishing chooser stays on the stack and isFinishing can be
		// read.
		Host.settle();
		assertEquals("Bienvenue à Lausanne !", ShadowToast.getTextOfLatestToast());
		assertTrue(chooser.isFinishing());

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app);
		assertTrue(settings.getBoolean(BustedAffichage.DATASET_EXIST, false));
		assertEquals("lausanne", settings.getString(BustedAffichage.DATASET_ID, ""));
		assertEquals("2", settings.getString(BustedAffichage.DATASET_VERSION, ""));
		assertEquals("/lausanne.sqlite", settings.getString(BustedAffichage.DATASET_URL, ""));
		assertEquals("/lausanne/alerts.json", settings.getString(BustedAffichage.URL_ALERT, ""));
		assertEquals("/categories.json", settings.getString(BustedAffichage.CATEGORIE_URL, ""));
		assertEquals("46.5197", settings.getString(BustedAffichage.LATITUDE_CENTRE, ""));
		assertEquals("6.6323", settings.getString(BustedAffichage.LONGITUDE_CENTRE, ""));
		assertEquals("Lausanne", settings.getString(BustedAffichage.TAG_NOM_VILLE, ""));

		// The chosen city's stops now sit in the file at DB_NAME_PATH; Flon serves two lines, and
		// the first in order is m1.
		SQLiteDatabase stops = SQLiteDatabase.openDatabase(SignalEvenement.DB_NAME_PATH, null, SQLiteDatabase.OPEN_READONLY);
		Cursor flon = stops.rawQuery("SELECT line FROM stops WHERE name = ? ORDER BY line", new String[] { "Flon" });
		assertEquals(2, flon.getCount());
		flon.moveToFirst();
		assertEquals("m1", flon.getString(0));
		flon.close();
		stops.close();
	}

	@Test
	public void withoutAFixTheRiderStandsAtTheChosenCitysCentre() throws Exception {
		LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// A null last known GPS location leaves no position, so choosing Lausanne puts the rider
		// at its centre, the same values that are saved as LATITUDE_CENTRE and LONGITUDE_CENTRE.
		shadowOf(location).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
		Host.chooseCity(1);
		assertEquals(46.5197, BustedAffichage.latitude, 1e-9);
		assertEquals(6.6323, BustedAffichage.longitude, 1e-9);
	}
}
