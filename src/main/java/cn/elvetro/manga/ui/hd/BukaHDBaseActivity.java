package cn.elvetro.manga.ui.hd;

import android.app.Activity;

import cn.elvetro.manga.logic.StatReporter;

/**
 * Subclasses report every resume and pause to StatReporter, so overrides must call super.
 */
public class BukaHDBaseActivity extends Activity {
	@Override
	protected void onPause() {
		super.onPause();
		StatReporter.onActivityStopped(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		StatReporter.onActivityStarted(this);
	}
}
