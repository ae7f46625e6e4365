package com.renvibex.app;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.google.android.gms.maps.GoogleMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The distance text of a located alert, and the rounding it rests on. */
@RunWith(RobolectricTestRunner.class)
public class AnnonceTest {

	@Before
	public void setUp() {
		BustedAffichage.mainActivity = Robolectric.buildActivity(Activity.class).get();
		BustedAffichage.map = new GoogleMap();
		BustedAffichage.latitude = 46.2000;
		BustedAffichage.longitude = 6.1400;
	}

	private static String distanceTo(double latitude, double longitude) {
		return new Annonce("1 min.", true, "Molard", "Rive", "", "E", longitude, latitude,
				"Bagarre", "bagarre", R.drawable.cowboy).getDistance();
	}

	@Test
	public void distanceIsShownInMetresOrKilometres() {
		assertEquals("2.31 km", distanceTo(46.2000, 6.1700));
		assertEquals("778 m", distanceTo(46.2070, 6.1400));
		assertEquals("< 500 m", distanceTo(46.2040, 6.1400));
	}

	@Test
	public void roundsHalfUpAndRefusesNegativePlaces() {
		assertEquals(1.24, Annonce.round(1.236, 2), 0);
		try {
			Annonce.round(1.2, -1);
			throw new AssertionError("negative places accepted");
		} catch (IllegalArgumentException expected) {
		}
	}
}
