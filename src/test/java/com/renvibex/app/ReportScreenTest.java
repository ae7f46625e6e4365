package com.renvibex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The jobs of the report screen, SignalEvenement, opened by the main screen's Alert button. */
@RunWith(RobolectricTestRunner.class)
public class ReportScreenTest {

	private Application app;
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
		Host.settle();
	}

	@Test
	public void nearbyStopsFillTheStopLineAndDestinationSpinners() throws Exception {
		SignalEvenement report = open();
		Spinner stops = (Spinner) report.findViewById(R.id.spinnerArret);
		Spinner lines = (Spinner) report.findViewById(R.id.spinnerLine);
		Spinner destinations = (Spinner) report.findViewById(R.id.spinner1);
		assertEquals(Arrays.asList("Bel-Air", "Molard", "Place Neuve", "Cornavin"), Host.texts(stops));
		assertEquals(Arrays.asList("12", "15"), Host.texts(lines));
		View badge = lines.getAdapter().getView(0, null, lines);
		assertEquals(Color.parseColor("#ff8c00"), ((GradientDrawable) badge.getBackground()).getColors()[1]);
		assertEquals(Color.WHITE, ((TextView) badge.findViewById(R.id.textLine)).getCurrentTextColor());
		assertEquals(Arrays.asList("Moillesulaz", "Carouge"), Host.texts(destinations));

		select(report, R.id.spinnerArret, 1);
		assertEquals(Arrays.asList("12", "E"), Host.texts(lines));
		select(report, R.id.spinnerLine, 1);
		assertEquals(Arrays.asList("Rive"), Host.texts(destinations));
	}

	@Test
	public void sendingPostsTheReportWhichTheMainScreenThenShows() throws Exception {
		SignalEvenement report = open();
		select(report, R.id.spinnerArret, 3);
		report.findViewById(R.id.buttonEnvoi).performClick();
		assertTrue(Host.follow() instanceof BustedAffichage);
		assertEquals("Merci ! Ton alerte à Cornavin est publiée.", ShadowToast.getTextOfLatestToast());
		ListView list = (ListView) main.findViewById(R.id.list);
		assertEquals(Arrays.asList("15", "Cornavin→Nations", "#controleurs"),
				Host.texts(list.getAdapter().getView(0, null, list)).subList(0, 3));

		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(BustedAffichage.DATASET_ID, "zurich").commit();
		main.findViewById(R.id.imageButtonAlert).performClick();
		report = (SignalEvenement) Host.follow();
		report.findViewById(R.id.buttonEnvoi).performClick();
		Host.settle();
		assertEquals("Ville inconnue", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, report.findViewById(R.id.linearConnexion).getVisibility());
		assertTrue(report.isFinishing());
	}
}
