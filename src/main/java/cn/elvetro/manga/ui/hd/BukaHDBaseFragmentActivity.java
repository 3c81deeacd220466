/*
 * Reports each resume and pause of this FragmentActivity to StatReporter after the framework's own
 * handling, so subclass overrides should call super.
 */
package cn.elvetro.manga.ui.hd;

import android.support.v4.app.FragmentActivity;

import cn.elvetro.manga.logic.StatReporter;

public class BukaHDBaseFragmentActivity extends FragmentActivity {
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
