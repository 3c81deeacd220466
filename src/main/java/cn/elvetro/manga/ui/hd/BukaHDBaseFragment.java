package cn.elvetro.manga.ui.hd;

import android.support.v4.app.Fragment;

import cn.elvetro.manga.logic.StatReporter;

/**
 * Same resume and pause reporting as BukaHDBaseActivity, for the tablet screens' fragments.
 */
public class BukaHDBaseFragment extends Fragment {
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
