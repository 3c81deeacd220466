/*
 * Creates one file in the thumbnail directory and one in the temp directory, starts ServiceMain
 * and registers its binder for bindService. It then opens ActivitySetting and clicks the
 * clearCache preference. The click shows a confirm dialog, and pressing its positive button hands
 * the clear on. The test polls for the clearCacheDone toast and then expects both files to be
 * gone.
 */
package cn.elvetro.manga.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;

import cn.elvetro.manga.logic.AppPaths;
import cn.elvetro.manga.ui.ActivitySetting;
import cn.elvetro.wbk.ui.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * "Clear cache" in the settings screen: the confirm dialog hands the clear to ServiceMain's cache
 * cleaner, which deletes the cached thumbnails and temp files and tells the user.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheClearTest {
	private ServiceController<ServiceMain> controller;

	@After
	public void stop() {
		if (controller != null) {
			controller.destroy();
		}
	}

	@Test
	public void settingsClearDeletesTheCache() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File thumb = new File(AppPaths.getThumbDir(), "1001.jpg");
		File temp = new File(AppPaths.getTempDir(), "part.tmp");
		for (File f : new File[] {thumb, temp}) {
			f.getParentFile().mkdirs();
			// createNewFile returns false when the file already exists, so the assert also catches
			// leftovers from an earlier run.
			assertTrue(f.createNewFile());
		}
		controller = Robolectric.buildService(ServiceMain.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ServiceMain.class),
				controller.get().onBind(new Intent(app, ServiceMain.class)));

		ActivitySetting settings = Robolectric.buildActivity(ActivitySetting.class).setup().get();
		// Lets work the settings screen posts while starting run before its preferences are read.
		shadowOf(Looper.getMainLooper()).idle();
		Preference clear = settings.getPreferenceScreen().findPreference("clearCache");
		// The listener is called directly rather than through a view click; getLatestDialog then
		// returns the confirm dialog the listener showed.
		clear.getOnPreferenceClickListener().onPreferenceClick(clear);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		String done = app.getString(R.string.clearCacheDone);
		// Compares the newest toast's text on each pass, so an earlier toast with other text does
		// not end the wait.
		for (int i = 0; i < 200 && !done.equals(ShadowToast.getTextOfLatestToast()); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertEquals(done, ShadowToast.getTextOfLatestToast());
		assertFalse(thumb.exists());
		assertFalse(temp.exists());
	}
}
