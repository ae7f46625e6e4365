/*
 * Drives SignalEvenement through Host, mostly opened from the main screen's Alert button at the
 * default location in Genève. It checks the cascade of stop, line and destination spinners,
 * sending, categories, the comment dialog, the menu and the error banner. ManagedDialogs is
 * installed so the comment dialog is created once and prepared at each showing. Two tests build
 * their own stops database and open the screen with explicit extras to probe the nearby-stop
 * limits.
 */
package com.renvibex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The report screen, SignalEvenement, opened by the main screen's Alert button. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.ManagedDialogs.class)
public class ReportScreenTest {

	private Application app;
	/**
	 * Kept so that newestRow can read the main screen's list after the report screen has finished.
	 */
	private BustedAffichage main;

	@Before
	public void setUp() throws Exception {
		app = Host.prepare();
	}

	private SignalEvenement open() throws Exception {
		main = Host.chooseCity(0);
		main.findViewById(R.id.imageButtonAlert).performClick();
		return (SignalEvenement) Host.follow();
	}

	private static void select(SignalEvenement report, int spinner, int position) {
		((Spinner) report.findViewById(spinner)).setSelection(position);
		// settle runs the main looper and any queued background work, so whatever the selection
		// sets off, such as refilling the next spinner, is done before the test reads it.
		Host.settle();
	}

	@Test
	public void nearbyStopsFillTheStopLineAndDestinationSpinners() throws Exception {
		SignalEvenement report = open();
		Spinner stops = (Spinner) report.findViewById(R.id.spinnerArret);
		Spinner lines = (Spinner) report.findViewById(R.id.spinnerLine);
		Spinner destinations = (Spinner) report.findViewById(R.id.spinner1);
		// Stops come nearest first; the line spinner shows the first stop's lines, and the
		// destination spinner shows the first line's destinations.
		assertEquals(Arrays.asList("Bel-Air", "Molard", "Place Neuve", "Cornavin"), Host.texts(stops));
		assertEquals(Arrays.asList("12", "15"), Host.texts(lines));
		View badge = lines.getAdapter().getView(0, null, lines);
		assertEquals(Color.parseColor("#ff8c00"), ((GradientDrawable) badge.getBackground()).getColors()[1]);
		assertEquals(Color.WHITE, ((TextView) badge.findViewById(R.id.textLine)).getCurrentTextColor());
		assertEquals(Arrays.asList("Moillesulaz", "Carouge"), Host.texts(destinations));

		// Choosing Molard refills the lines with 12 and E, and choosing E leaves a single
		// destination.
		select(report, R.id.spinnerArret, 1);
		assertEquals(Arrays.asList("12", "E"), Host.texts(lines));
		select(report, R.id.spinnerLine, 1);
		assertEquals(Arrays.asList("Rive"), Host.texts(destinations));
	}

	@Test
	public void withoutExtrasItOpensAtItsDefaultPlace() throws Exception {
		Host.chooseCity(0);
		// Started without extras, the screen uses a default place whose nearest stop is Molard.
		SignalEvenement report = (SignalEvenement) Host.start(new Intent(app, SignalEvenement.class));
		assertEquals("Molard", Host.texts(report.findViewById(R.id.spinnerArret)).get(0));
	}

	/** Back on the main screen once the report is sent: the texts of its newest row. */
	private List<String> newestRow() throws Exception {
		// The report screen finishes once the report is posted; follow pops it and resumes the
		// main screen, whose reloaded list has the new report in row 0.
		assertTrue(Host.follow() instanceof BustedAffichage);
		ListView list = (ListView) main.findViewById(R.id.list);
		return Host.texts(list.getAdapter().getView(0, null, list));
	}

	private List<String> sendAndReadTheNewestRow(SignalEvenement report) throws Exception {
		report.findViewById(R.id.buttonEnvoi).performClick();
		return newestRow();
	}

	@Test
	public void sendingPostsTheReportWhichTheMainScreenThenShows() throws Exception {
		SignalEvenement report = open();
		// Position 3 is Cornavin. Line, destination and category stay on their first entries, so
		// the row shows 15, Nations and the first tag.
		select(report, R.id.spinnerArret, 3);
		List<String> row = sendAndReadTheNewestRow(report);
		assertEquals("Merci ! Ton alerte à Cornavin est publiée.", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("15", "Cornavin→Nations", "#controleurs"), row.subList(0, 3));
	}

	@Test
	public void theChosenCategorysTagIsSent() throws Exception {
		SignalEvenement report = open();
		report.findViewById(R.id.buttonCat).performClick();
		ShadowAlertDialog categories = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		// Items read "group : category"; choosing item 3 sets the category button's text and
		// image, and the sent tag follows that choice.
		assertEquals("Contrôle : Contrôleurs", categories.getItems()[0].toString());
		assertEquals("Inconfort : Musicien", categories.getItems()[3].toString());
		categories.clickOnItem(3);
		assertEquals("Musicien", ((Button) report.findViewById(R.id.buttonCat2)).getText().toString());
		ImageButton image = (ImageButton) report.findViewById(R.id.buttonCat);
		assertEquals(R.drawable.indian, shadowOf(image.getDrawable()).getCreatedFromResId());
		assertEquals("#musicien", sendAndReadTheNewestRow(report).get(2));
	}

	@Test
	public void outOfTheVehicleSendsNoLineNorDestination() throws Exception {
		SignalEvenement report = open();
		// Choosing Hors bus selects it and clears Dans bus; line and destination are hidden and
		// not sent, so the row opens with the stop marked (à l'arrêt).
		report.findViewById(R.id.buttonHorsBus).performClick();
		assertTrue(report.findViewById(R.id.buttonHorsBus).isSelected());
		assertEquals(false, report.findViewById(R.id.buttonDansBus).isSelected());
		assertEquals(View.GONE, report.findViewById(R.id.spinnerLine).getVisibility());
		assertEquals(View.GONE, report.findViewById(R.id.LinearLayoutDestination).getVisibility());
		assertEquals(Arrays.asList("Bel-Air (à l'arrêt)", "#controleurs"), sendAndReadTheNewestRow(report).subList(0, 2));
	}

	@Test
	public void commentIsCountedKeptClearedOrPublishedAtOnce() throws Exception {
		SignalEvenement report = open();
		report.findViewById(R.id.buttonCommentaire).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		EditText comment = (EditText) dialog.findViewById(R.id.editCommentaire);
		comment.setText("Bondé");
		// The counter shows the characters typed out of 255; Bondé counts as 5.
		assertEquals("(5/255)", ((TextView) dialog.findViewById(R.id.imageHeader)).getText().toString());
		dialog.findViewById(R.id.btn_confirm).performClick();
		// Reopening shows the same dialog still holding the text, because ManagedDialogs keeps it
		// under its id.
		report.findViewById(R.id.buttonCommentaire).performClick();
		assertEquals("Bondé", comment.getText().toString());
		dialog.findViewById(R.id.btn_effacer).performClick();
		report.findViewById(R.id.buttonCommentaire).performClick();
		assertEquals("", comment.getText().toString());

		comment.setText("Pas de place");
		// Publish sends straight from the dialog, without the Send button.
		dialog.findViewById(R.id.btn_publier).performClick();
		assertEquals("#controleurs - Pas de place", newestRow().get(2));
	}

	@Test
	public void menuOpensTheCityChooserLinksAndConditions() throws Exception {
		SignalEvenement report = open();
		String[] links = { "http://www.website.example", "https://www.facebook.com/pages/Example-Page/000000000000000",
				"http://twitter.com/exampleaccount" };
		int[] items = { R.id.action_site, R.id.action_facebook, R.id.action_twitter };
		for (int i = 0; i < items.length; i++) {
			shadowOf(report).clickMenuItem(items[i]);
			assertEquals(links[i], shadowOf(report).getNextStartedActivity().getDataString());
		}
		shadowOf(report).clickMenuItem(R.id.action_conditions);
		// The conditions dialog shows the text that the main screen passed as the condition extra.
		assertEquals(report.getIntent().getStringExtra("condition"),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		shadowOf(report).clickMenuItem(R.id.action_choix_ville);
		// The city item finishes the report screen; follow then pops it and starts the chooser.
		assertTrue(report.isFinishing());
		assertTrue(Host.follow() instanceof DatasetActivity);
	}

	@Test
	public void anErrorAnswerShowsTheBannerAndRetryChecksTheNetwork() throws Exception {
		SignalEvenement report = open();
		// The backend does not know this dataset id, so sending fails with its error, shown as a
		// toast and as the banner, while the form is hidden.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(BustedAffichage.DATASET_ID, "zurich").commit();
		report.findViewById(R.id.buttonEnvoi).performClick();
		Host.settle();
		assertEquals("Ville inconnue", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, report.findViewById(R.id.linearConnexion).getVisibility());
		assertEquals(View.GONE, report.findViewById(R.id.scrollView1).getVisibility());
		assertEquals(View.GONE, report.findViewById(R.id.RelativeLayoutEnvoi).getVisibility());

		ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = network.getActiveNetworkInfo();
		shadowOf(network).setActiveNetworkInfo(null);
		// Retry checks the network first: with none the form stays hidden, and once the network is
		// back the form returns and the banner hides.
		report.findViewById(R.id.buttonConnexion).performClick();
		assertEquals(View.GONE, report.findViewById(R.id.scrollView1).getVisibility());
		shadowOf(network).setActiveNetworkInfo(online);
		report.findViewById(R.id.buttonConnexion).performClick();
		assertEquals(View.VISIBLE, report.findViewById(R.id.scrollView1).getVisibility());
		assertEquals(View.GONE, report.findViewById(R.id.linearConnexion).getVisibility());
	}

	/** A stops database of these stops, each with one line, downloaded as the app would have. */
	private static void stops(double[][] places) {
		// The old file is deleted so that only these rows exist at DB_NAME_PATH, where the screen
		// reads them.
		new File(SignalEvenement.DB_NAME_PATH).delete();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(SignalEvenement.DB_NAME_PATH, null);
		db.execSQL("CREATE TABLE stops (name TEXT, lng REAL, lat REAL, line TEXT, dest TEXT, bgCol TEXT)");
		// Places are given as latitude then longitude, but the table's columns are lng then lat,
		// hence index 1 before index 0.
		for (int i = 0; i < places.length; i++)
			db.execSQL("INSERT INTO stops VALUES (?, ?, ?, '1', 'Centre', '#000000')",
					new Object[] { "Arrêt " + i, places[i][1], places[i][0] });
		db.close();
	}

	private SignalEvenement openAt(double latitude, double longitude) throws Exception {
		// The statics and the extras are set to the same place, so whichever one the screen reads
		// agrees.
		BustedAffichage.latitude = latitude;
		BustedAffichage.longitude = longitude;
		// A categories JSON with a single tag, in the shape that the main screen passes.
		Intent intent = new Intent(app, SignalEvenement.class).putExtra("latitude", String.valueOf(latitude))
				.putExtra("longitude", String.valueOf(longitude)).putExtra("condition", "")
				.putExtra("json", "{\"tags\":[{\"categoryName\":\"Retard\",\"categoryTag\":\"retard\","
						+ "\"groupName\":\"Problèmes\",\"groupImage\":\"worker\"}]}");
		return (SignalEvenement) Host.start(intent);
	}

	@Test
	public void nearbyStopsAreUnderOneKilometreAndThirtyAtMost() throws Exception {
		double[][] many = new double[35][];
		// 35 stops, each 0.0001 degrees further north; the farthest, at 0.0034, is about 378 m
		// away, so all are under 1 km and only the cap of 30 leaves five out.
		for (int i = 0; i < many.length; i++)
			many[i] = new double[] { 46.2000 + i * 0.0001, 6.1400 };
		stops(many);
		assertEquals(30, openAt(46.2000, 6.1400).sArretProche.size());

		// 0.0089 degrees of latitude is 0.99 km, 0.0091 is 1.01 km.
		stops(new double[][] { { 46.2089, 6.1400 }, { 46.2091, 6.1400 } });
		assertEquals(Arrays.asList("Arrêt 0"), openAt(46.2000, 6.1400).sArretProche);
	}
}
