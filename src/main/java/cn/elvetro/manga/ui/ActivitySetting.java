/*
 * A settings screen built from R.xml.setting; onCreate looks up each preference by key and wires
 * it to an action. These cover choosing a download folder, opening the reading-mode screen,
 * clearing the cache, rescanning downloaded manga, the auto picture-quality flag, and night mode
 * with its brightness slider. A folder chosen through DownloadDirPicker comes back through
 * onActivityResult and is shown by onDirChanged. A shared-preferences listener keeps the
 * start-page summary in step with the stored value. Both setContentView overloads run the before
 * and after hooks around the framework call, and the after hook refreshes CacheHelper.
 */
package cn.elvetro.manga.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;

import cn.elvetro.common.widget.SeekBarPreference;
import cn.elvetro.common.widget.SeekBarPreference;
import cn.elvetro.manga.logic.ChannelInfo;
import cn.elvetro.manga.logic.StatReporter;
import cn.elvetro.manga.logic.LocalMangaScanner;
import cn.elvetro.manga.logic.SettingsPrefs;
import cn.elvetro.manga.logic.ModeResolver;
import cn.elvetro.manga.logic.AppPaths;
import cn.elvetro.manga.util.BaseAsyncTask;
import cn.elvetro.manga.util.CacheHelper;
import cn.elvetro.manga.util.CacheManager;
import cn.elvetro.manga.util.DownloadDirPicker;
import cn.elvetro.manga.util.NightModeManager;
import cn.elvetro.manga.util.StatusBarUtils;

import java.util.ArrayList;

public class ActivitySetting extends PreferenceActivity implements
		DownloadDirPicker.DirChangeListener {

	private SwipeBackLayout swipeBackLayout = null;

	private CacheManager cacheManager;

	private DownloadDirPicker downloadDirPicker;

	private Preference downloadPathPreference;

	private Preference clearCachePreference;

	private Preference checkDownloadedPreference;

	private Preference readModePreference;

	private ListPreference startPagePreference;

	private CheckBoxPreference autoPicQualityPreference;

	private CheckBoxPreference nightModePreference;

	private SeekBarPreference brightnessPreference;

	private String cachedValue = "";

	/**
	 * Passed unchanged to LocalMangaScanner.scan when a rescan finishes.
	 */
	private ArrayList<String> selectedItems = new ArrayList<String>();

	/**
	 * Kept in a field because SharedPreferences holds registered listeners only weakly. An
	 * anonymous listener could be garbage-collected and stop firing.
	 */
	private StartPageListener prefChangeListener = new StartPageListener();

	/**
	 * Maps the stored start-page value to its display label. If the value "1" sits at index 1 of
	 * the entry values, the summary becomes entries[1]. With no match, the summary is left
	 * unchanged.
	 */
	private void refreshStartPageSummary() {
		String value = SettingsPrefs.getInstance().getStartPage(this);
		CharSequence[] entries = startPagePreference.getEntries();
		CharSequence[] entryValues = startPagePreference.getEntryValues();

		for (int i = 0; i < entryValues.length; i++) {
			if (value.equals((String) entryValues[i])) {
				startPagePreference.setSummary(entries[i]);
				break;
			}
		}
	}

	protected void onBeforeSetContent() {

	}

	protected void applyReadingTheme() {
		// Migration must happen before init so that init sees the migrated cache.
		if (CacheHelper.isCacheAvailable() && CacheHelper.isMigrationNeeded()) {
			CacheHelper.migrate(this);
		}

		CacheHelper.init(this);
	}

	@Override
	public void onDirChanged(final String srcDirPath, final String dstDirPath) {
		if (downloadPathPreference != null)
			downloadPathPreference.setSummary(AppPaths.getDownloadDir());
	}

	protected void onAfterSetContent() {
		CacheHelper.refresh(this);
	}

	/**
	 * Overridden so that every way of setting content runs the hooks in the same order: before,
	 * framework, after.
	 */
	@Override
	public void setContentView(int layoutResId) {
		onBeforeSetContent();
		super.setContentView(layoutResId);
		onAfterSetContent();
	}

	@Override
	public void setContentView(View view) {
		onBeforeSetContent();
		super.setContentView(view);
		onAfterSetContent();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result is forwarded with its request and result codes, and the picker updates the
		// folder from them.
		downloadDirPicker.onDirPicked(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Runs before super.onCreate, so the cache is ready and the status bar is styled before
		// the window is built.
		applyReadingTheme();
		StatusBarUtils.setStatusBarColor(this, this.getResources().getColor(
				R.color.transparent));
		StatusBarUtils.setDarkStatusBar(this);
		super.onCreate(savedInstanceState);

		LayoutInflater inflater = LayoutInflater.from(this);
		swipeBackLayout = (SwipeBackLayout) inflater.inflate(
				R.layout.slideback_layout, null);
		swipeBackLayout.attachToActivity(this);
		swipeBackLayout.setFitsSystemWindows(true);

		View parent = (View) getListView().getParent();
		if (parent != null) {
			parent.setBackgroundColor(Color.WHITE);
		}

		// A transparent cache hint keeps the list from drawing a dark background while it scrolls
		// over the white parent.
		getListView().setCacheColorHint(Color.argb(0, 0, 0, 0));

		cacheManager = new CacheManager();
		// Paired with unbind in onDestroy.
		cacheManager.bind(this);

		addPreferencesFromResource(R.xml.setting);

		// 阅读质量
		Preference prefReadQuality = (Preference) getPreferenceScreen()
				.findPreference(
						getString(R.string.preferenceKeyReadQuality));
		// Only a RadioGroupPreference receives the stored read quality, converted to its string
		// form.
		if (prefReadQuality != null
				&& prefReadQuality instanceof RadioGroupPreference) {
			((RadioGroupPreference) prefReadQuality)
					.setSelectedValue(Integer.toString(SettingsPrefs
							.getInstance().getReadQuality(this)));
		}

		SharedPreferences mPrefs = PreferenceManager
				.getDefaultSharedPreferences(this);

		mPrefs.registerOnSharedPreferenceChangeListener(prefChangeListener);

		downloadDirPicker = new DownloadDirPicker();
		downloadDirPicker.attach((Activity) this);
		downloadDirPicker.setDirChangeListener(this);

		downloadPathPreference = (Preference) getPreferenceScreen()
				.findPreference("downloadpath");
		if (downloadPathPreference != null) {
			// On the "meizu2" channel no click listener is set, so tapping the download path does
			// nothing.
			if (!ChannelInfo.getChannel().equals("meizu2"))
				downloadPathPreference
						.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
							public boolean onPreferenceClick(
									Preference preference) {
								downloadDirPicker.showDirMenu();
								return true;
							}
						});
		}

		readModePreference = (Preference) getPreferenceScreen()
				.findPreference("readModeSetting");
		readModePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(ActivitySetting.this,
						ActivitySettingRead.class);
				// The resolved mode is sent as "readmode", and "recomreadmode" is always 0.
				int readMode = ModeResolver.resolveType(0,
						ActivitySetting.this, -1);
				intent.putExtra("readmode", readMode);
				intent.putExtra("recomreadmode", 0);

				startActivity(intent);
				return true;
			}
		});

		clearCachePreference = (Preference) getPreferenceScreen()
				.findPreference("clearCache");
		clearCachePreference
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {

						cacheManager.showClearCacheDialog();
						return true;
					}
				});

		checkDownloadedPreference = (Preference) getPreferenceScreen()
				.findPreference("checkDownloaded");
		checkDownloadedPreference
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
						startCheckDownloaded();
						return true;
					}
				});

		startPagePreference = (ListPreference) getPreferenceScreen()
				.findPreference("startPage");
		refreshStartPageSummary();

		autoPicQualityPreference = (CheckBoxPreference) getPreferenceScreen()
				.findPreference("autoPicQuality");
		autoPicQualityPreference
				.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						// The flag is set to true on any change, whether the box was checked or
						// unchecked.
						SettingsPrefs.getInstance().setAutoPicQualityFlay(
								getApplicationContext(), true);
						return true;
					}
				});

		nightModePreference = (CheckBoxPreference) getPreferenceScreen()
				.findPreference("useNightMode");
		nightModePreference
				.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						// Applies night mode to this screen and its swipe layout at once. The
						// brightness slider is enabled only while night mode is on. Returning true
						// lets the checkbox store the new value.
						boolean useNightMode = (Boolean) newValue;
						NightModeManager.getInstance().setEnabled(useNightMode);
						NightModeManager.getInstance().applyToActivity(
								ActivitySetting.this);
						swipeBackLayout.updateNightMode();
						brightnessPreference.setEnabled(useNightMode);
						return true;
					}
				});

		// The slider's starting state comes from the stored "useNightMode" value, which defaults
		// to false.
		boolean useNightMode = mPrefs.getBoolean("useNightMode", false);
		brightnessPreference = (SeekBarPreference) getPreferenceScreen()
				.findPreference("nightModeBrightness");
		brightnessPreference.setEnabled(useNightMode);
		brightnessPreference
				.setProgressListener(new SeekBarPreference.ProgressListener() {
					@Override
					public void onProgress(int progress) {
						// Each slider step is applied to the screen immediately, not only when the
						// slider is released.
						NightModeManager.getInstance()
								.setBrightness(progress);
						NightModeManager.getInstance().applyToActivity(
								ActivitySetting.this);
					}
				});

		StatReporter.getInstance().init(this);
	}

	@Override
	protected void onDestroy() {
		// Balances the registration in onCreate.
		PreferenceManager.getDefaultSharedPreferences(this)
				.unregisterOnSharedPreferenceChangeListener(prefChangeListener);

		if (cacheManager != null) {
			cacheManager.unbind();
		}

		if (downloadDirPicker != null) {
			downloadDirPicker.release();
		}

		super.onDestroy();
	}

	class StartPageListener implements SharedPreferences.OnSharedPreferenceChangeListener {

		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPrefs,
				String key) {
			if (key.equals("startPage"))
				refreshStartPageSummary();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatReporter.onActivityPaused(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Refreshed on every resume so the summary shows the current download folder after
		// returning from another screen.
		if (downloadPathPreference != null)
			downloadPathPreference.setSummary(AppPaths.getDownloadDir());

		// Re-applied on resume so that a night-mode change made elsewhere shows here.
		NightModeManager.getInstance().applyToActivity(this);
		swipeBackLayout.updateNightMode();

		StatReporter.onActivityResumed(this);
	}

	private void startCheckDownloaded() {
		new CheckDownloadedTask().executeTask(new Void[0]);
	}

	class CheckDownloadedTask extends BaseAsyncTask {

		private ProgressDialog progressDialog;

		/**
		 * The background step does no work. All scanning starts in onTaskFinished on the UI
		 * thread.
		 */
		protected Void doInBackgroundTask(Void... params) {
			return null;
		}

		protected void onTaskFinished(Void ret) {
			super.onPostExecute(ret);

			// The spinner shown in onPreExecute is closed before the scan starts.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.cancel();
			}

			progressDialog = null;

			new LocalMangaScanner().scan(false, ActivitySetting.this, null,
					selectedItems);
		}

		/**
		 * These raw-typed overrides route the framework callbacks to the typed doInBackgroundTask
		 * and onTaskFinished methods.
		 */
		@Override
		protected Object doInBackground(Object[] params) {
			return doInBackgroundTask((Void[]) params);
		}

		@Override
		protected void onPostExecute(Object ret) {
			onTaskFinished((Void) ret);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			progressDialog = new ProgressDialog(ActivitySetting.this);
			progressDialog
					.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog
					.setTitle(getResources().getString(R.string.cdTitle));
			progressDialog.setMessage(getResources().getString(
					R.string.cdTitle));
			// The dialog cannot be dismissed by the user. It closes only when the task finishes.
			progressDialog.setCancelable(false);
			progressDialog.setIndeterminate(false);
			progressDialog.show();
		}

	}

}
