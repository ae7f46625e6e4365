/*
 * Supplies the device side that the tests run against, and prepare must come first in each test.
 * It finds or starts the backend, removes the stops database so the launcher leads to the city
 * chooser, grants the manifest's permissions, sets a GPS location, and routes AsyncTasks to a
 * paused executor. start pushes activities onto a stack, and follow alternates settle with
 * starting explicitly launched activities and popping finished ones until the top activity is
 * still.
 */
package com.renvibex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The host's part that Android does on a phone, for the start example and the tests: the backend
 * stand-in, the app's data folder with no stale stops database, a device id, the manifest's
 * permissions, a GPS fix, the app's AsyncTasks run when settled, and a stack
 * of the app's activities that starts what they start and resumes what lies below a finished one.
 */
class Host {

	/**
	 * Default location in Genève; tests that expect Genève first, or Bel-Air among the nearby
	 * stops, rest on it.
	 */
	static final double RIDER_LATITUDE = 46.2050;
	static final double RIDER_LONGITUDE = 6.1440;

	/**
	 * Holds every AsyncTask's work until settle runs it; prepare makes a new one for each test.
	 */
	private static PausedExecutorService background;
	/**
	 * The head of the deque is the top activity.
	 */
	private static final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();

	/**
	 * Null while no process of this class runs, which includes the case where another server
	 * already answered the probe.
	 */
	private static Process backend;

	static Application prepare() throws Exception {
		startBackend();
		// Without a stops file the app behaves as on a first start.
		new File(SignalEvenement.DB_PATH).mkdirs();
		new File(SignalEvenement.DB_NAME_PATH).delete();
		// This static lives on between tests in the same JVM, so a value cleared by one test's run
		// would otherwise skip the next test's version check.
		BustedAffichage.checkDatabaseVersion = true;
		Application app = RuntimeEnvironment.getApplication();
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c1d2e7b4a60");
		String[] permissions = app.getPackageManager().getPackageInfo(app.getPackageName(),
				PackageManager.GET_PERMISSIONS).requestedPermissions;
		// Granting everything the manifest requests keeps runtime permission checks from failing
		// or prompting.
		shadowOf(app).grantPermissions(permissions);
		moveRider(RIDER_LATITUDE, RIDER_LONGITUDE);
		background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
		stack.clear();
		return app;
	}

	/** A GPS fix at this place. */
	static void moveRider(double latitude, double longitude) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		// Stamped with the current time on both clocks, as a freshly received location would be.
		fix.setTime(System.currentTimeMillis());
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		Context app = RuntimeEnvironment.getApplication();
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		// Idles the main looper so that listener work posted for the location has run before this
		// returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the backend stand-in, unless one answers, and stops it when the run ends. */
	static void startBackend() throws IOException {
		if (backend != null)
			return;
		// If any server already answers on local port 80, that server is used and none is started.
		try (Socket probe = new Socket("127.0.0.1", 80)) {
			return;
		} catch (IOException none) {
			backend = new ProcessBuilder("python3", "stubs/backend/server.py")
					.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		}
		Runtime.getRuntime().addShutdownHook(new Thread(backend::destroy));
		// Blocks until the script writes its first line; anything other than "ready" counts as a
		// failed start.
		if (!"ready".equals(new BufferedReader(new InputStreamReader(backend.getInputStream())).readLine()))
			throw new IOException("the backend stand-in did not start");
	}

	static void stopBackend() throws InterruptedException {
		backend.destroy();
		// Waiting for the process to exit closes the port before the next request, so that request
		// fails; clearing the field lets startBackend start the backend again.
		backend.waitFor();
		backend = null;
	}

	/** Another rider's report, posted to the backend as the app posts one. */
	static void report(String stop, double latitude, double longitude, String line, String direction,
			String tag, String comment) throws Exception {
		// Every value is sent as a string, the coordinates included, under the dataset geneve.
		JSONObject report = new JSONObject().put("isInVehicle", "1").put("stopName", stop)
				.put("vehicleLine", line).put("direction", direction).put("comment", comment)
				.put("latitude", String.valueOf(latitude)).put("longitude", String.valueOf(longitude))
				.put("categoryTag", tag).put("dataset", "geneve");
		HttpPost post = new HttpPost("https://transit-reports.example/key/post.json");
		post.setEntity(new UrlEncodedFormEntity(Arrays.asList(new BasicNameValuePair("json", report.toString())), "UTF-8"));
		// Reading the whole answer means this returns only after the backend has accepted the
		// report.
		EntityUtils.toString(new DefaultHttpClient().execute(post).getEntity());
	}

	/** The manifest's launcher intent, as the phone's launcher starts the app with. */
	static Intent launcher() {
		Application app = RuntimeEnvironment.getApplication();
		// Its component names the manifest's launcher activity, which start loads by class name.
		return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
	}

	/** From the launcher, the rider chooses the city at this place in the list; the main screen loads. */
	static BustedAffichage chooseCity(int position) throws Exception {
		// The first follow stops on the chooser only while no stops database exists, as is the
		// case after prepare.
		start(launcher());
		((ListView) follow().findViewById(R.id.listViewVilles)).performItemClick(null, position, 0);
		// The second follow returns only once background work, the alert download included, has
		// finished; the cast fails if anything else ends up on top.
		return (BustedAffichage) follow();
	}

	static ActivityController<? extends Activity> top() {
		return stack.peek();
	}

	/** Starts the activity that the intent names on top of the stack. */
	static Activity start(Intent intent) throws ClassNotFoundException {
		// The current top is paused first, following Android's order when a new activity comes up.
		if (!stack.isEmpty())
			stack.peek().pause();
		// Requires an explicit intent, because the component's class name is loaded and must be an
		// Activity.
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class);
		// Built with the intent so that getIntent returns it; setup then runs the activity from
		// creation to resumed.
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
			// peek leaves the intent in the queue and only an explicit one is taken. Implicit
			// ones, such as link views or the location settings, stay queued for the test to read
			// with getNextStartedActivity.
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
		// An AsyncTask's result is posted back to the main looper, which may queue more tasks, so
		// the two are run in turns until runAll finds nothing left.
		do {
			shadowOf(Looper.getMainLooper()).idle();
		} while (background.runAll() > 0);
	}

	/** The texts that a view shows, with each row of the lists it holds. */
	static List<String> texts(View view) {
		List<String> out = new ArrayList<>();
		texts(view, out);
		return out;
	}

	private static void texts(View view, List<String> out) {
		// A GONE or INVISIBLE view hides its whole subtree.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			out.add(((TextView) view).getText().toString());
		// Rows come from the adapter, each rendered afresh with a null convertView, rather than
		// from the laid-out children, so a Spinner yields all of its items and not just the
		// selected one. Because this branch comes first, an AdapterView's own children are never
		// walked, so no row is counted twice.
		if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
			AdapterView<?> list = (AdapterView<?>) view;
			for (int i = 0; i < list.getAdapter().getCount(); i++)
				texts(list.getAdapter().getView(i, null, list), out);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts(((ViewGroup) view).getChildAt(i), out);
		}
	}

	/** The place of the first row of the list that shows this text, or -1. */
	static int rowOf(AdapterView<?> list, String text) {
		// Each row is rendered again and matched on an exact text, for example "Molard→Rive".
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (texts(list.getAdapter().getView(i, null, list)).contains(text))
				return i;
		return -1;
	}

	/**
	 * Managed dialogs as Android runs them: created once, then prepared at each showing. (Robolectric's
	 * own showDialog prepares a dialog once, before its content view exists.)
	 */
	@Implements(Activity.class)
	public static class ManagedDialogs extends ShadowActivity {
		@RealObject
		private Activity activity;
		/**
		 * There is one map per shadow, and so per activity; showing an id again reuses its dialog,
		 * so text typed into it is kept.
		 */
		private final Map<Integer, Dialog> dialogs = new HashMap<>();

		@Implementation
		@Override
		protected boolean showDialog(int id, Bundle args) {
			Dialog dialog = dialogs.get(id);
			if (dialog == null) {
				// onCreateDialog and onPrepareDialog are protected, so they are called by
				// reflection; create builds the content view before onPrepareDialog looks up its
				// views.
				dialog = ReflectionHelpers.callInstanceMethod(activity, "onCreateDialog", ClassParameter.from(int.class, id));
				dialog.create();
				dialogs.put(id, dialog);
			}
			ReflectionHelpers.callInstanceMethod(activity, "onPrepareDialog", ClassParameter.from(int.class, id),
					ClassParameter.from(Dialog.class, dialog));
			dialog.show();
			return true;
		}
	}
}
