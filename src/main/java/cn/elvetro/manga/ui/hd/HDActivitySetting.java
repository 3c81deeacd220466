/*
 * Shows the HD settings as preference headers loaded from hd_setting, and reports to StatReporter
 * when the screen resumes and pauses.
 */
package cn.elvetro.manga.ui.hd;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import cn.elvetro.manga.logic.StatReporter;
import cn.elvetro.manga.ui.R;

import java.util.ArrayList;
import java.util.List;

public class HDActivitySetting extends PreferenceActivity {
	@Override
	protected boolean isValidFragment(String fragmentName) {
		// A fragment is accepted only when its name equals the fragment of some header in
		// hd_setting. A null name, or no matching header, is rejected.
		if (fragmentName == null) {
			return false;
		}
		List<Header> headers = new ArrayList<Header>();
		loadHeadersFromResource(R.xml.hd_setting, headers);
		for (Header header : headers) {
			if (fragmentName.equals(header.fragment)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void onBuildHeaders(List<Header> target) {
		super.onBuildHeaders(target);
		loadHeadersFromResource(R.xml.hd_setting, target);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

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
