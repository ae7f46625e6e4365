package com.renvibex.app;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The jobs of the main screen, BustedAffichage, started from the launcher intent. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	private Application app;

	@Before
	public void setUp() throws Exception {
		app = Host.prepare();
	}

	private Intent launcher() {
		return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
	}

	@Test
	public void firstStartOpensTheCityChooser() throws Exception {
		Host.start(launcher());
		assertTrue(Host.follow() instanceof DatasetActivity);
	}
}
