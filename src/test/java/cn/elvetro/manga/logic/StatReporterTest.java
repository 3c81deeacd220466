/*
 * Runs StatReporter and CrashHandler against a local server, making uploads fail and then succeed
 * by switching the shadowed active network between mobile and Wi-Fi and by stopping the server and
 * restarting it on the same port. network must run after each switch so NetworkState picks up the
 * new connection. Results are read from their effects alone: the number of rows in StatCacheDao,
 * or whether the dump file still exists.
 */
package cn.elvetro.manga.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import cn.elvetro.manga.md.model.json.KeyValue;
import cn.elvetro.manga.md.model.json.KeyValuePair;
import cn.elvetro.manga.util.CrashHandler;
import cn.elvetro.manga.util.FileUtils;
import localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Stats: events cached in statcache.db and uploaded gzipped to s4.php, only on a fast enough
 * network, and kept when the upload fails. Crash reports: the saved dump posted to
 * bugreport.php on Wi-Fi and removed once the server took it.
 */
@RunWith(RobolectricTestRunner.class)
public class StatReporterTest {
	private LocalServer server;
	private Context context;

	@Before
	public void setUp() throws Exception {
		server = LocalServer.startForApp();
		context = RuntimeEnvironment.getApplication();
		// The reporter is a process-wide singleton that took its upload address when an earlier
		// test first touched it; point it at this test's server.
		java.lang.reflect.Field url = StatReporter.class.getDeclaredField("sessionId");
		url.setAccessible(true);
		url.set(StatReporter.getInstance(), AppPaths.getStatUrl());
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private void network(int type) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Builds a connected network of the given type as the active one; NetworkState.init then
		// reads it again.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				type, 0, true, NetworkInfo.State.CONNECTED));
		NetworkState.getInstance().init(context);
	}

	@Test
	public void eventsAreUploadedOnWifiAndKeptOtherwise() throws Exception {
		List<KeyValue> params = new ArrayList<KeyValue>();
		params.add(new KeyValuePair("mid", "1001"));

		network(ConnectivityManager.TYPE_MOBILE);
		// Two events recorded on mobile are flushed, but both stay cached, so the count is 2.
		StatReporter.getInstance().record("read", params, 0);
		StatReporter.getInstance().record("read", params, 0);
		StatReporter.getInstance().flush();
		Thread.sleep(500);
		// The 500 ms sleep gives the background flush time to act before counting.
		assertEquals(2, new StatCacheDao().count());

		// The port is kept so the restarted server answers at the same address.
		int port = server.port();
		server.stop();
		network(ConnectivityManager.TYPE_WIFI);
		StatReporter.getInstance().flush();
		Thread.sleep(500);
		// Wi-Fi with the server down: the upload fails and both rows are kept.
		assertEquals(2, new StatCacheDao().count());

		server = LocalServer.start(port);
		// The property is set again so the app finds the restarted server's host.
		System.setProperty(LocalServer.PROPERTY, server.host());
		StatReporter.getInstance().flush();
		// Polls up to 100 × 20 ms, 2 seconds, for the upload to empty the cache.
		for (int i = 0; i < 100 && new StatCacheDao().count() != 0; i++) {
			Thread.sleep(20);
		}
		assertEquals(0, new StatCacheDao().count());
	}

	@Test
	public void savedCrashDumpIsUploadedAndRemoved() throws Exception {
		// A dump file in the bug-report directory and a crash cause in the crash preferences form
		// the saved crash.
		File dump = new File(AppPaths.getBugReportDir() + "buka.dmp");
		assertTrue(FileUtils.writeTextFile(dump.getPath(), "appver:1.0 java.lang.IllegalStateException: boom"));
		context.getSharedPreferences("crash", Context.MODE_PRIVATE).edit().putString("cause", "boom").commit();
		network(ConnectivityManager.TYPE_WIFI);

		int port = server.port();
		server.stop();
		CrashHandler.getInstance().reportLastCrash();
		Thread.sleep(1000);
		// With the server stopped the post fails, so the dump must still exist after a second.
		assertTrue(dump.exists());

		server = LocalServer.start(port);
		System.setProperty(LocalServer.PROPERTY, server.host());
		CrashHandler.getInstance().reportLastCrash();
		// Polls up to 250 × 20 ms, 5 seconds, for the accepted dump to be removed.
		for (int i = 0; i < 250 && dump.exists(); i++) {
			Thread.sleep(20);
		}
		assertFalse(dump.exists());
	}
}
