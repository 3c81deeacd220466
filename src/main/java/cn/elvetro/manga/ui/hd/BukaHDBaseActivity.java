package cn.elvetro.manga.ui.hd;

import android.app.Activity;

import cn.elvetro.manga.logic.EventReporter;

/**
 * Subclasses report every resume and pause to EventReporter, so overrides must call super.
 */
public class BukaHDBaseActivity extends Activity {
	@Override
	protected void onPause() {
		super.onPause();
		EventReporter.onActivityStopped(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		EventReporter.onActivityStarted(this);
	}
}
