package com.renvibex.app;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app as its host would: launches the manifest's launcher activity from its launcher
 * intent, runs the activities that the app starts and prints what each screen shows.
 * Run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		Application app = Host.prepare();
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Host.start(launcher);
		show(Host.follow());
	}

	private static void show(Activity screen) {
		List<String> texts = new ArrayList<>();
		Host.texts(screen.getWindow().getDecorView(), texts);
		System.out.println("== " + screen.getClass().getSimpleName());
		for (String text : texts)
			System.out.println("   " + text);
		if (ShadowToast.getTextOfLatestToast() != null)
			System.out.println("   toast: " + ShadowToast.getTextOfLatestToast());
	}
}
