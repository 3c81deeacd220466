package cn.elvetro.manga.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.elvetro.manga.logic.NetworkState;
import cn.elvetro.manga.logic.VersionType;
import cn.elvetro.manga.ui.hd.HDActivityMain;
import localserver.LocalServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app the way the launcher does: the manifest's MAIN/LAUNCHER intent to
 * ActivityStartup, the storage permission granted as a user would, and the splash run until it
 * opens the main screen, which is then created and shown.
 */
public final class AppLauncher {
	private AppLauncher() {
	}

	public static void grantStorage() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	/** The device on wifi, as the app's network checks read it. */
	public static void onWifi() {
		Application app = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		NetworkState.getInstance().refreshState(app);
	}

	/**
	 * The manifest's vertype meta-data at 1, as the tablet build has it, read again by the app.
	 * Frames wait for step() to move the clock: the search box's blinking cursor would otherwise
	 * keep setup() drawing frames forever.
	 */
	static void asTablet() {
		ShadowChoreographer.setPaused(true);
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
				.applicationInfo.metaData.putInt("vertype", 1);
		VersionType.initVerType(app);
	}

	/** The tablet build from the launcher to its main screen. */
	static HDActivityMain startTablet() throws Exception {
		asTablet();
		Intent intent = startSplash(15000);
		if (intent == null) {
			throw new AssertionError("the splash never ended");
		}
		return (HDActivityMain) open(intent, 2000);
	}

	static Intent launcherIntent() {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setClass(RuntimeEnvironment.getApplication(), ActivityStartup.class);
		return intent;
	}

	/**
	 * One step of the main thread as on a device: a due task runs and the clock moves on a little,
	 * or, with nothing due, the clock moves 10 ms while background threads work. (Idling the
	 * looper at a fixed time would spin forever on views that re-post at once until time passes.)
	 */
	static void step() throws InterruptedException {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		if (!looper.isIdle()) {
			looper.runOneTask();
			ShadowSystemClock.advanceBy(Duration.ofMillis(1));
		} else {
			ShadowSystemClock.advanceBy(Duration.ofMillis(10));
			Thread.sleep(2);
		}
	}

	/** Runs the main thread and background tasks until the activity starts another one or the time is up. */
	static Intent runUntilNextActivity(Activity activity, long maxMillis) throws InterruptedException {
		long end = System.currentTimeMillis() + maxMillis;
		while (System.currentTimeMillis() < end) {
			step();
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next != null) {
				return next;
			}
		}
		return null;
	}

	/** The splash, from the launcher to the intent of the screen it opens. */
	static Intent startSplash(long maxMillis) throws InterruptedException {
		grantStorage();
		ActivityController<ActivityStartup> splash = Robolectric.buildActivity(ActivityStartup.class, launcherIntent())
				.setup();
		return runUntilNextActivity(splash.get(), maxMillis);
	}

	/** Creates and shows the screen an intent names, then lets its first loads run for a while. */
	@SuppressWarnings("unchecked")
	static Activity open(Intent intent, long settleMillis) throws Exception {
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
		idle(settleMillis);
		return activity;
	}

	/**
	 * As open, for the readers: their loading bar re-posts at once until its 2 s fill has passed,
	 * so the clock moves on past it before the screen is shown (showing idles at a fixed time).
	 */
	@SuppressWarnings("unchecked")
	static Activity openReader(Intent intent, long settleMillis) throws Exception {
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		ActivityController<? extends Activity> reader = Robolectric.buildActivity(cls, intent).create().start()
				.postCreate(null).resume();
		idle(2500);
		reader.visible().topActivityResumed(true);
		idle(settleMillis);
		return reader.get();
	}

	/** A tap on the reader's page shows both menu bars and the buttons tagged; a second tap hides them. */
	static void menuShowsAndHidesOnTaps(Activity reader, int... tags) throws Exception {
		View root = reader.getWindow().getDecorView();
		tapMiddle(reader, root);
		assertTrue(reader.findViewById(R.id.menuTopBar).isShown() && reader.findViewById(R.id.menuBottomBar).isShown());
		for (int tag : tags) {
			assertTrue(root.findViewWithTag(tag).isShown());
		}
		tapMiddle(reader, root);
		assertFalse(reader.findViewById(R.id.menuTopBar).isShown());
	}

	/** A tap in the middle of the screen. */
	private static void tapMiddle(Activity activity, View root) throws Exception {
		tap(activity, root.getWidth() / 2f, root.getHeight() / 2f);
	}

	/** A tap at x, y of the window, as a finger gives it, then a wait past the double-tap timeout. */
	static void tap(Activity activity, float x, float y) throws Exception {
		long now = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		idle(1000);
	}

	/** The index server's answer for a chapter of 1001, kept in a folder of the client's. */
	public static void saveIndex(LocalServer server, int cid, String dir) throws Exception {
		File index = new File(dir, "index2.dat");
		index.getParentFile().mkdirs();
		try (InputStream in = new URL("http://" + server.host() + "/req3.php?mid=1001&cid=" + cid).openStream()) {
			Files.copy(in, index.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	/**
	 * Runs the main thread and the background tasks for a while: the given time on the wall clock
	 * and on the main thread's clock both, so that a slow machine runs as many steps.
	 */
	static void idle(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		long clockEnd = SystemClock.uptimeMillis() + millis;
		while (System.currentTimeMillis() < end || SystemClock.uptimeMillis() < clockEnd) {
			step();
		}
	}

	/** The texts a view and its children show, in layout order. */
	public static List<String> texts(View root) {
		List<String> out = new ArrayList<String>();
		collectTexts(root, out);
		return out;
	}

	static List<String> texts(Activity activity) {
		return texts(activity.getWindow().getDecorView());
	}

	/** The screen that from started, checked to be the expected one, created and shown. */
	static Activity openNext(Activity from, Class<?> expected) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing was started", intent);
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return open(intent, 2000);
	}

	/** The texts the screen shows, in layout order. */
	static void collectTexts(View view, List<String> out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.toString().trim().length() > 0) {
				out.add(text.toString().trim());
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collectTexts(group.getChildAt(i), out);
			}
		}
	}
}
