/*
 * Drives one scripted session under Robolectric and prints each screen instead of asserting, so it
 * fails only if a step throws. Host.prepare runs before Host.start. After each launch or click,
 * the Activity from Host.follow is both what show prints and where the next view is looked up, so
 * the steps depend on that order.
 */
package com.renvibex.app;

import android.app.Activity;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app as its host would: launches the manifest's launcher activity from its launcher
 * intent, runs the activities that the app starts and prints what each screen shows. A rider then
 * chooses the nearest city, sends a report at the nearest stop and refreshes the main screen.
 * Run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		Host.prepare();
		Host.start(Host.launcher());
		Activity screen = show(Host.follow());
		// The rider chooses the nearest city, reports at the nearest stop, then refreshes.
		ListView cities = (ListView) screen.findViewById(R.id.listViewVilles);
		// With no adapter on the city list nothing can be chosen, so the session ends here and the
		// test still passes.
		if (cities.getAdapter() == null)
			return;
		cities.performItemClick(null, 0, 0);
		screen = show(Host.follow());
		screen.findViewById(R.id.imageButtonAlert).performClick();
		screen = show(Host.follow());
		screen.findViewById(R.id.buttonEnvoi).performClick();
		screen = show(Host.follow());
		screen.findViewById(R.id.imageButtonRefresh).performClick();
		show(Host.follow());
	}

	private static Activity show(Activity screen) {
		System.out.println("== " + screen.getClass().getSimpleName());
		for (String text : Host.texts(screen.getWindow().getDecorView()))
			System.out.println("   " + text);
		// ShadowToast keeps the latest toast, so one toast may print again under later screens.
		if (ShadowToast.getTextOfLatestToast() != null)
			System.out.println("   toast: " + ShadowToast.getTextOfLatestToast());
		return screen;
	}
}
