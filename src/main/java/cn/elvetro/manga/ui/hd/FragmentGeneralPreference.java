/*
 * Builds the general settings screen from an XML resource and wires three entries: the download
 * folder, which opens a folder menu and shows the current download dir as its summary; a
 * cache-clear dialog; and a LocalMangaScanner scan. The folder picker and cache manager are
 * created in onCreate and released in onDestroy, and activity results are forwarded to the picker.
 */
package cn.elvetro.manga.ui.hd;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;

import cn.elvetro.manga.logic.AppPaths;
import cn.elvetro.manga.logic.LocalMangaScanner;
import cn.elvetro.manga.ui.R;
import cn.elvetro.manga.util.CacheManager;
import cn.elvetro.manga.util.DownloadDirPicker;

public class FragmentGeneralPreference extends BukaHDBasePreferenceFragment implements DownloadDirPicker.DirChangeListener {

    private CacheManager cacheManager;

    private Preference downloadPathPreference;
    private DownloadDirPicker downloadPathManager;

    private LocalMangaScanner downloadedChecker;

    /**
     * Ignores both arguments and reads the current download dir from AppPaths again for the
     * summary.
     */
    @Override
    public void onDirChanged(String oldDir, String newDir) {
        if (downloadPathPreference != null) {
            downloadPathPreference.setSummary(AppPaths.getDownloadDir());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is handed to the folder picker, whatever the request code.
        downloadPathManager.onDirPicked(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.hd_preference_general);

        downloadPathManager = new DownloadDirPicker();
        downloadPathManager.attach(getActivity());
        downloadPathManager.setDirChangeListener(this);

        // The keys downloadpath, clearCache and checkDownloaded must exist in the XML resource;
        // findPreference returns null for a missing key, and setting the listener would then fail.
        downloadPathPreference = findPreference("downloadpath");
        downloadPathPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                downloadPathManager.showDirMenu();
                // Returning false reports the click as not handled, unlike the other two entries,
                // which return true.
                return false;
            }
        });

        cacheManager = new CacheManager();
        cacheManager.bind(getActivity());

        Preference preference = findPreference("clearCache");
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                cacheManager.showClearCacheDialog();
                return true;
            }
        });

        downloadedChecker = new LocalMangaScanner();

        preference = findPreference("checkDownloaded");
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                downloadedChecker.scan(false, getActivity(), null, null);
                return true;
            }
        });
    }

    @Override
    public void onDestroy() {
        // The null checks cover an onCreate that stopped before these helpers were built; both are
        // released before the base class tears down.
        if (cacheManager != null) {
            cacheManager.unbind();
        }

        if (downloadPathManager != null) {
            downloadPathManager.release();
        }

        super.onDestroy();
    }

    @Override
    public void onResume() {
        // Refreshed on every resume so a folder changed while this screen was hidden is shown.
        if (downloadPathPreference != null) {
            downloadPathPreference.setSummary(AppPaths.getDownloadDir());
        }
        super.onResume();
    }
}
