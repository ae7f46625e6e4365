/*
 * Checks Annonce's distance text and rounding, and the line badges drawn by LazyAdapter and
 * LazyAdapterAlert. setUp fills BustedAffichage's statics, the activity, the map and the rider's
 * place, before any Annonce or adapter is built.
 */
package com.renvibex.app;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The rules of an alert's row: its distance text, the rounding it rests on, and the line badges. */
@RunWith(RobolectricTestRunner.class)
public class AnnonceTest {

	@Before
	public void setUp() {
		// Every expected distance below is measured from this place, 46.2000, 6.1400.
		BustedAffichage.mainActivity = Robolectric.buildActivity(Activity.class).get();
		BustedAffichage.map = new GoogleMap();
		BustedAffichage.latitude = 46.2000;
		BustedAffichage.longitude = 6.1400;
	}

	private static String distanceTo(double latitude, double longitude) {
		// Annonce takes longitude before latitude, so this helper swaps its own arguments; every
		// other value is fixed, so only the place changes the text.
		return new Annonce("1 min.", true, "Molard", "Rive", "", "E", longitude, latitude,
				"Bagarre", "bagarre", R.drawable.cowboy).getDistance();
	}

	@Test
	public void distanceIsShownInMetresOrKilometres() {
		// 0.03 degrees of longitude at this latitude is about 2.31 km, 0.0070 degrees of latitude
		// about 778 m, and 0.0040 about 445 m, which falls under the 500 m floor.
		assertEquals("2.31 km", distanceTo(46.2000, 6.1700));
		assertEquals("778 m", distanceTo(46.2070, 6.1400));
		assertEquals("< 500 m", distanceTo(46.2040, 6.1400));
	}

	@Test
	public void roundsHalfUpAndRefusesNegativePlaces() {
		assertEquals(1.24, Annonce.round(1.236, 2), 0);
		try {
			Annonce.round(1.2, -1);
			// This error is not an IllegalArgumentException, so the catch lets it through and the
			// test fails if round accepts -1.
			throw new AssertionError("negative places accepted");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void badgesDropALeadingZeroAndWriteBlackOnWhite() {
		Activity activity = BustedAffichage.mainActivity;
		// colBg is static and outlives each test, so it is cleared to hold only these two colours:
		// white for 7 and orange for 12.
		BustedAffichage.colBg.clear();
		BustedAffichage.colBg.put("7", "#FFFFFF");
		BustedAffichage.colBg.put("12", "#ff8c00");
		Vector<Annonce> annonces = new Vector<Annonce>();
		for (String line : new String[] { "07", "12" })
			annonces.add(new Annonce("1 min.", true, "Molard", "Rive", "", line, 6.1467, 46.2036, "Bagarre", "bagarre",
					R.drawable.cowboy));
		LazyAdapter rows = new LazyAdapter(activity, annonces, BustedAffichage.colBg, "Genève");
		// A null convertView makes the row inflate afresh. LazyAdapter shows "07" as "7", looks up
		// white under that key and writes black on it.
		TextView white = (TextView) rows.getView(0, null, null).findViewById(R.id.lineIcon);
		assertEquals("7", white.getText().toString());
		assertEquals(Color.BLACK, white.getCurrentTextColor());
		assertEquals(Color.WHITE, ((TextView) rows.getView(1, null, null).findViewById(R.id.lineIcon)).getCurrentTextColor());

		// LazyAdapterAlert keeps the text "07" as it was given, yet still paints that badge white
		// with black text.
		LazyAdapterAlert lines = new LazyAdapterAlert(activity, new Vector<String>(Arrays.asList("07", "12")));
		View badge = lines.getView(0, null, null);
		assertEquals(Color.WHITE, ((GradientDrawable) badge.findViewById(R.id.relativeLine).getBackground()).getColors()[1]);
		assertEquals(Color.BLACK, ((TextView) badge.findViewById(R.id.textLine)).getCurrentTextColor());
		assertEquals("07", ((TextView) badge.findViewById(R.id.textLine)).getText().toString());
		assertEquals(Color.WHITE, ((TextView) lines.getView(1, null, null).findViewById(R.id.textLine)).getCurrentTextColor());
	}
}
