/*
 * Drives BustedAffichage through Host as a rider reaches it from the launcher, with reports posted
 * to the backend before the screen loads or during the test. Most tests choose Genève in the
 * chooser first, and follow then runs the alert download so the list and the markers are filled
 * before any assertion. Rows are found by their text with Host.rowOf and rendered afresh, so the
 * assertions read what the adapter would show.
 */
package com.renvibex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;

import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The main screen, BustedAffichage, started from the launcher intent. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	/**
	 * A report posted moments ago is a few seconds old when shown: under 10 seconds it reads À
	 * l'instant, and after that Il y a ~N sec., so both forms must pass.
	 */
	private static final String SOON = "(À l'instant|Il y a ~\\d+ sec\\.)";

	private Application app;

	@Before
	public void setUp() throws Exception {
		app = Host.prepare();
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static View row(ListView list, String text) {
		return list.getAdapter().getView(Host.rowOf(list, text), null, list);
	}

	@Test
	public void firstStartOpensTheCityChooser() throws Exception {
		Host.start(Host.launcher());
		// With no stops database, the main screen passes the rider on to the chooser at once.
		assertTrue(Host.follow() instanceof DatasetActivity);
	}

	@Test
	public void alertsLoadAsMarkersAndRows() throws Exception {
		// Posted before the main screen loads, so its first download already includes the report.
		Host.report("Molard", 46.2036, 6.1467, "E", "Rive", "bagarre", "Deux passagers se battent");
		BustedAffichage main = Host.chooseCity(0);
		ListView list = (ListView) main.findViewById(R.id.list);

		// The row is found by its stop→direction text; the comment line joins the tag and the
		// comment with " - ".
		View report = row(list, "Molard→Rive");
		assertEquals("#bagarre - Deux passagers se battent", text(report, R.id.artist));
		assertTrue(text(report, R.id.duration).matches(SOON));
		// The report at 46.2036, 6.1467 lies about 0.16 km south and 0.21 km east of the rider at
		// 46.2050, 6.1440, roughly 0.26 km in all.
		assertEquals("< 500 m", text(report, R.id.textViewDistance));
		TextView badge = (TextView) report.findViewById(R.id.lineIcon);
		assertEquals("E", badge.getText().toString());
		assertEquals(Color.BLACK, badge.getCurrentTextColor());

		// Besides the posted report, the backend lists rows whose duration field shows an age in
		// days, or, for Nouvel horaire, the city name instead.
		View news = row(list, "Travaux rue du Stand");
		assertEquals("#Travaux - Déviation des lignes 12 et 15 jusqu'au 20 décembre", text(news, R.id.artist));
		assertTrue(text(news, R.id.duration).matches("Il y a ~\\d+ j\\."));
		assertEquals("Genève", text(row(list, "Nouvel horaire"), R.id.duration));

		// allAnnonces is private, so it is read by reflection; the test takes its order to match
		// the list's, so the row index picks out the report's marker.
		Vector<Annonce> annonces = ReflectionHelpers.getField(main, "allAnnonces");
		Marker marker = annonces.get(Host.rowOf(list, "Molard→Rive")).getMarker();
		assertEquals("Molard→Rive", marker.getSnippet());
		assertEquals(46.2036, marker.getPosition().latitude, 1e-9);
		assertEquals(6.1467, marker.getPosition().longitude, 1e-9);
	}

	@Test
	public void tappingARowOpensItsInfoWindowOrItsPage() throws Exception {
		Host.report("Place Neuve", 46.2012, 6.1430, "3", "Crêts-de-Champel", "musicien", "Accordéon");
		BustedAffichage main = Host.chooseCity(0);
		ListView list = (ListView) main.findViewById(R.id.list);

		// The row is found by its comment line. Tapping it shows the marker's info window inside
		// the map fragment's view and moves the camera to the report at zoom 13.
		list.performItemClick(null, Host.rowOf(list, "#musicien - Accordéon"), 0);
		View area = main.getSupportFragmentManager().findFragmentById(R.id.map).getView();
		List<String> window = Host.texts(area);
		assertEquals("3", window.get(0));
		// The window reads the line, then the category with the age but without "Il y a", then
		// stop→direction.
		assertTrue(window.get(1).matches("Musicien (À l'instant|~\\d+ sec\\.)"));
		assertEquals("Place Neuve→Crêts-de-Champel", window.get(2));
		assertEquals(46.2012, BustedAffichage.map.getCameraPosition().target.latitude, 1e-9);
		assertEquals(13f, BustedAffichage.map.getCameraPosition().zoom, 0f);

		// A news row starts an implicit view intent for its page, which is read straight from the
		// activity's queue.
		list.performItemClick(null, Host.rowOf(list, "Travaux rue du Stand"), 0);
		Intent page = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals("http://www.service.example/travaux", page.getDataString());
	}

	@Test
	public void refreshLoadsTheNewReports() throws Exception {
		BustedAffichage main = Host.chooseCity(0);
		// Posted after the screen has loaded, so it appears only once refresh downloads again and
		// follow runs that download.
		Host.report("Cornavin", 46.2100, 6.1420, "15", "Nations", "retard", "Vingt minutes d'attente");
		main.findViewById(R.id.imageButtonRefresh).performClick();
		Host.follow();
		assertTrue(Host.rowOf((ListView) main.findViewById(R.id.list), "#retard - Vingt minutes d'attente") >= 0);
	}

	@Test
	public void alertButtonOpensTheReportScreenOnlyNearAStop() throws Exception {
		BustedAffichage main = Host.chooseCity(0);
		main.findViewById(R.id.imageButtonAlert).performClick();
		Activity report = Host.follow();
		assertTrue(report instanceof SignalEvenement);
		Intent intent = report.getIntent();
		// String.valueOf(46.2050) gives "46.205"; the rider's place goes as text, together with
		// the categories JSON and the conditions text.
		assertEquals("46.205", intent.getStringExtra("latitude"));
		assertEquals("6.144", intent.getStringExtra("longitude"));
		assertTrue(intent.getStringExtra("json").contains("\"categoryTag\": \"controleurs\""));
		assertTrue(intent.getStringExtra("condition").startsWith("Conditions d'utilisation"));

		// Finishing the report screen and then following pops it and resumes the main screen.
		report.finish();
		Host.follow();
		// No stop of the Genève database lies near Lausanne's centre, so the button only shows a
		// toast and starts nothing.
		Host.moveRider(46.5197, 6.6323);
		main.findViewById(R.id.imageButtonAlert).performClick();
		assertEquals("Il n'y a pas d'arrêt proche de toi :'(", ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void menuOpensTheLinksConditionsAndCityChooser() throws Exception {
		BustedAffichage main = Host.chooseCity(0);
		String[] links = { "https://www.facebook.com/example", "http://twitter.com/example", "http://www.service.example" };
		int[] items = { R.id.action_facebook, R.id.action_twitter, R.id.action_site };
		for (int i = 0; i < items.length; i++) {
			// Each link item starts a view intent carrying its link; the conditions item opens an
			// alert dialog, and the city item leads back to DatasetActivity.
			shadowOf(main).clickMenuItem(items[i]);
			Intent link = shadowOf(main).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, link.getAction());
			assertEquals(links[i], link.getDataString());
		}
		shadowOf(main).clickMenuItem(R.id.action_conditions);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Conditions d'utilisation"));
		shadowOf(main).clickMenuItem(R.id.action_choix_ville);
		assertTrue(Host.follow() instanceof DatasetActivity);
	}

	@Test
	public void offlineShowsTheBannerAndRetryLoads() throws Exception {
		Host.start(Host.launcher());
		// Captured before follow, because follow leaves the chooser on top while the banner sits
		// on this first main screen.
		Activity first = Host.top().get();
		Host.follow();
		// On a first start the app asks for the alerts of no city: the backend's error shows.
		assertEquals(View.VISIBLE, first.findViewById(R.id.linearConnexion2).getVisibility());
		assertEquals("Service inconnu", ((TextView) first.findViewById(R.id.tv_error)).getText().toString());

		((ListView) Host.top().get().findViewById(R.id.listViewVilles)).performItemClick(null, 0, 0);
		Host.follow();
		ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The online NetworkInfo is kept so it can be restored; a null active network is what the
		// app reads as having no connection.
		NetworkInfo online = network.getActiveNetworkInfo();
		shadowOf(network).setActiveNetworkInfo(null);
		Host.start(Host.launcher());
		Activity main = Host.follow();
		assertEquals("Aucune connexion", ((TextView) main.findViewById(R.id.tv_error)).getText().toString());
		assertEquals(View.VISIBLE, main.findViewById(R.id.linearConnexion2).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.imageButtonAlert).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.imageButtonRefresh).getVisibility());

		shadowOf(network).setActiveNetworkInfo(online);
		// With the network back, the banner's retry reloads: the banner hides, Alert shows again,
		// and the backend's news rows fill the list.
		main.findViewById(R.id.buttonConnexion2).performClick();
		Host.follow();
		assertEquals(View.GONE, main.findViewById(R.id.linearConnexion2).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.imageButtonAlert).getVisibility());
		assertTrue(Host.rowOf((ListView) main.findViewById(R.id.list), "Travaux rue du Stand") >= 0);
	}

	@Test
	public void anotherDatasetVersionIsDownloadedOncePerRun() throws Exception {
		Host.chooseCity(0);
		// The stored version 3 differs from the backend's version for Genève, which ends up stored
		// as 4.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(BustedAffichage.DATASET_VERSION, "3").commit();
		// The first start already cleared the flag, so it is set again to make this launch check
		// the version.
		BustedAffichage.checkDatabaseVersion = true;
		Host.start(Host.launcher());
		assertTrue(Host.follow() instanceof BustedAffichage);
		assertEquals("Mise à jour bien effectuée !", ShadowToast.getTextOfLatestToast());
		assertEquals("4", PreferenceManager.getDefaultSharedPreferences(app).getString(BustedAffichage.DATASET_VERSION, ""));
		// Cleared after the update, so later starts in the same process skip the check.
		assertEquals(false, BustedAffichage.checkDatabaseVersion);
	}

	@Test
	public void fixesMoveTheRiderWhileShownAndNoProviderAsksForTheSettings() throws Exception {
		Host.chooseCity(0);
		Host.moveRider(46.2100, 6.1420);
		// While the main screen is resumed, each location updates the static rider place.
		assertEquals(46.2100, BustedAffichage.latitude, 1e-9);
		assertEquals(6.1420, BustedAffichage.longitude, 1e-9);
		// While paused, the screen takes no locations, so the rider stays at 46.2100.
		Host.top().pause();
		ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
		Host.moveRider(46.2040, 6.1427);
		assertEquals(46.2100, BustedAffichage.latitude, 1e-9);
		Host.top().resume();
		// After resume, the same location is taken.
		Host.moveRider(46.2040, 6.1427);
		assertEquals(46.2040, BustedAffichage.latitude, 1e-9);

		LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		// With both providers off, starting the app asks to turn on GPS; the positive button opens
		// the location settings, an implicit intent left in the activity's queue.
		Activity main = Host.start(Host.launcher());
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Nous ne pouvons pas accéder à votre position... Voulez vous activer le GPS ?",
				shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.settle();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
	}

	@Test
	public void landscapeLeavesOnlyTheMap() throws Exception {
		BustedAffichage main = Host.chooseCity(0);
		// After the switch to landscape, the header, layoutLast and the list hide, leaving the
		// map.
		RuntimeEnvironment.setQualifiers("+land");
		Host.top().configurationChange();
		assertEquals(View.GONE, main.findViewById(R.id.header).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.layoutLast).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.linearListInfo).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.linearMap).getVisibility());
	}

	@Test
	public void ageIsWrittenInTheLargestWholeUnit() {
		// Built without setup, since dateToString needs no lifecycle; the age is the first date
		// minus the second, here the given seconds since zero.
		BustedAffichage main = Robolectric.buildActivity(BustedAffichage.class).get();
		long[] seconds = { 9, 10, 59, 60, 3599, 3600, 86399, 86400 };
		// The age is written in the largest unit that fits wholly, rounded down: 3599 s is 59.98
		// min and reads 59 min., and 86399 s reads 23 h.
		String[] ages = { "À l'instant", "10 sec.", "59 sec.", "1 min.", "59 min.", "1 h.", "23 h.", "1 j." };
		for (int i = 0; i < seconds.length; i++)
			assertEquals(ages[i], main.dateToString(new Date(seconds[i] * 1000), new Date(0)));
	}
}
