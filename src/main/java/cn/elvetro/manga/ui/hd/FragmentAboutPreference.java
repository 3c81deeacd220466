/*
 * Loads the about-screen preferences from XML and wires up the "check_update" entry. Its summary
 * shows the app version name, and clicking it starts an update check through an AppUpdater created
 * once in onCreate.
 */
package cn.elvetro.manga.ui.hd;

import android.os.Bundle;
import android.preference.Preference;

import cn.elvetro.manga.logic.StatReporter;
import cn.elvetro.manga.ui.AppUpdater;
import cn.elvetro.manga.ui.R;

public class FragmentAboutPreference extends BukaHDBasePreferenceFragment {
	private AppUpdater updateChecker;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.hd_preference_about);

		updateChecker = new AppUpdater();

		// This assumes the XML declares a preference with this key; if it does not, the next line
		// throws a NullPointerException.
		Preference prefCheckUpdate = findPreference("check_update");
		prefCheckUpdate.setSummary(getActivity().getString(R.string.hd_check_update_desc,
		        StatReporter.getInstance().getVersionName()));
		prefCheckUpdate.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
			    // Returning true marks the click as handled.
			    updateChecker.checkUpdate(getActivity(), false);
				return true;
			}
		});
	}
}
