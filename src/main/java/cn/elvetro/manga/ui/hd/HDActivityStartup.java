/*
 * Startup screen that gets storage ready and waits for the main service before opening the main
 * screen. onCreate starts PrepareTask and then starts and binds ServiceMain. On its background
 * thread the task creates the .nomedia file and then blocks on readyLock until ServiceLink opens
 * it on connection. Only after that does onPostExecute start HDActivityMain with the new-task and
 * clear-top flags and finish this screen.
 */
package cn.elvetro.manga.ui.hd;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.ConditionVariable;
import android.os.IBinder;
import android.os.SystemClock;

import cn.elvetro.manga.logic.AppPaths;
import cn.elvetro.manga.logic.StatReporter;
import cn.elvetro.manga.service.ServiceMain;
import cn.elvetro.manga.ui.R;
import cn.elvetro.manga.util.BaseAsyncTask;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.File;
import java.io.IOException;

public class HDActivityStartup extends BukaHDBaseActivity {

	/**
	 * The lock stays closed until the service connects. Once it is opened, block returns straight
	 * away for any later caller.
	 */
	private ConditionVariable readyLock = new ConditionVariable();
	private ServiceLink serviceLink = new ServiceLink();

	class ServiceLink implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			readyLock.open();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {

		}
	}

	/**
	 * Runs on the task's background thread, because the wait at its end can last until the service
	 * connects.
	 */
	private void prepareStorage() {
		// Check if we have created a .nomedia file to prevent media scanner
		// from scanning unnecessary file
		SystemClock.elapsedRealtime();
		String appDir = AppPaths.getElvetroDir();
		// An empty app directory skips the file step. A failure to create the file is only logged,
		// and startup goes on.
		if (!appDir.equals("")) {
			File file = new File(appDir + "/.nomedia");
			if (!file.exists()) {
				try {
					file.createNewFile();
				} catch (IOException e) {
					ThrowableExtension.printStackTrace(e);
				}
			}
		}

		// Wait until the main service is bound
		readyLock.block();
	}

	class PrepareTask extends BaseAsyncTask {
		protected Void loadInBackground(Void... params) {
			prepareStorage();
			return null;
		}

		protected void launchMain(Void result) {
			Intent intent = new Intent(HDActivityStartup.this,
					HDActivityMain.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);

			finish();
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return loadInBackground((Void[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			launchMain((Void) result);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.startup_hd);

		// Init event reporter
		StatReporter.getInstance().initAndFlush(this, true);

		PrepareTask prepareTask = new PrepareTask();
		// Starting the task before the bind is harmless, because its background thread waits on
		// readyLock until onServiceConnected opens it.
		prepareTask.executeTask(new Void[0]);

		Intent intent = new Intent(this, ServiceMain.class);
		startService(intent);
		bindService(intent, serviceLink, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		if (serviceLink != null) {
			unbindService(serviceLink);
		}
		super.onDestroy();
	}
}
