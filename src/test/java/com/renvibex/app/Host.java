package com.renvibex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The host's part that Android does on a phone, for the start example and the tests: a device
 * id, the manifest's permissions, a GPS fix, the app's AsyncTasks run when settled, and a stack
 * of the app's activities that starts what they start and resumes what lies below a finished one.
 */
class Host {

	static final double RIDER_LATITUDE = 46.2050;
	static final double RIDER_LONGITUDE = 6.1440;

	private static PausedExecutorService background;
	private static final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();

	static Application prepare() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c1d2e7b4a60");
		String[] permissions = app.getPackageManager().getPackageInfo(app.getPackageName(),
				PackageManager.GET_PERMISSIONS).requestedPermissions;
		shadowOf(app).grantPermissions(permissions);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(RIDER_LATITUDE);
		fix.setLongitude(RIDER_LONGITUDE);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
		stack.clear();
		return app;
	}

	/** Starts the activity that the intent names on top of the stack. */
	static Activity start(Intent intent) throws ClassNotFoundException {
		if (!stack.isEmpty())
			stack.peek().pause();
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
		stack.push(controller);
		controller.setup();
		return controller.get();
	}

	/** Runs background work and what the activities start or finish, until all is still. */
	static Activity follow() throws ClassNotFoundException {
		while (true) {
			settle();
			ActivityController<? extends Activity> top = stack.peek();
			Intent next = shadowOf(top.get()).peekNextStartedActivity();
			if (next != null && next.getComponent() != null) {
				shadowOf(top.get()).getNextStartedActivity();
				if (top.get().isFinishing())
					stack.pop().pause().stop().destroy();
				start(next);
			} else if (top.get().isFinishing() && stack.size() > 1) {
				stack.pop().pause().stop().destroy();
				stack.peek().resume();
			} else {
				return top.get();
			}
		}
	}

	/** Lets queued AsyncTasks run, then the main looper, until neither has work. */
	static void settle() {
		do {
			shadowOf(Looper.getMainLooper()).idle();
		} while (background.runAll() > 0);
	}

	/** The texts that a view shows, with each row of the lists it holds. */
	static void texts(View view, List<String> out) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			out.add(((TextView) view).getText().toString());
		if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
			AdapterView<?> list = (AdapterView<?>) view;
			for (int i = 0; i < list.getAdapter().getCount(); i++)
				texts(list.getAdapter().getView(i, null, list), out);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts(((ViewGroup) view).getChildAt(i), out);
		}
	}
}
