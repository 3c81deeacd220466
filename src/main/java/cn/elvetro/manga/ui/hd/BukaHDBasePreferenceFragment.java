package cn.elvetro.manga.ui.hd;

import android.preference.PreferenceFragment;

import cn.elvetro.manga.logic.StatReporter;

/**
 * Base of the tablet settings pages, hosted by HDActivitySetting's preference headers; same resume and
 * pause reporting as BukaHDBaseActivity.
 */
public class BukaHDBasePreferenceFragment extends PreferenceFragment {
	@Override
	public void onPause() {
		super.onPause();
		StatReporter.onActivityStopped(getActivity());
	}

	@Override
	public void onResume() {
		super.onResume();
		StatReporter.onActivityStarted(getActivity());
	}
}
