/*
 * Browses a local manga folder given by the "path_key" extra and offers a shortcut to continue the
 * last read. The file list view reports navigation through fileListCallback. Each path change
 * updates the title and looks up the local record for the new path, which shows or hides the
 * continue row. Opening a file or tapping the continue row launches the local reader. Back climbs
 * out of subfolders inside the list before it closes the activity.
 */
package cn.elvetro.manga.md.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.elvetro.manga.logic.StatReporter;
import cn.elvetro.manga.logic.MangaRecordDb;
import cn.elvetro.manga.logic.MangaFile;
import cn.elvetro.manga.logic.MangaRecordDb;
import cn.elvetro.manga.ui.ActivityLocalReader;
import cn.elvetro.manga.ui.BukaTranslucentActivity;
import cn.elvetro.manga.ui.ViewLocalFileList;
import cn.elvetro.wbk.ui.R;

public class ActivityLocalMangaDetail extends BukaTranslucentActivity {
    private Toolbar toolbar;
    private TextView titleText;
    private ViewLocalFileList fileListView;
    private LinearLayout continueReadLayout;
    private TextView lastReadText;
    private ProgressBar progressBar;

    /**
     * listPath is the root folder passed in and is not reassigned; currentPath follows navigation
     * inside the list and keys the record lookup.
     */
    private String listPath;
    private String currentPath;
    /**
     * Reassigned only when the record table opens; if opening fails, the previous value is kept.
     */
    private MangaRecordDb.MangaRecord lastReadInfo;

    private ViewLocalFileList.FileListCallback fileListCallback = new ViewLocalFileList.FileListCallback() {
        @Override
        public void onLoadStart() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onItemOpened(MangaFile file) {
            if (file != null) {
                // Passes an empty chapter name, so the reader gets only the file's path.
                ActivityLocalReader.openLocalManga(ActivityLocalMangaDetail.this, file.path, "");
            }
        }

        @Override
        public void onPathChanged(String path, String name) {
            currentPath = path;
            titleText.setText(currentPath);
            refreshContinueRead();
        }

        @Override
        public void onLoadFinished() {
            progressBar.setVisibility(View.GONE);
        }
    };

    private void bindListeners() {
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        continueReadLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the record last found for currentPath; this row is visible only while that
                // record has a non-empty manga name.
                ActivityLocalReader.openLocalManga(ActivityLocalMangaDetail.this, lastReadInfo.mangaName, lastReadInfo.chapterName);
            }
        });
    }

    private void setupFileList() {
        // Two type masks are passed: the first adds directories to archives and images, the second
        // holds only archives and images.
        fileListView.configure(listPath, currentPath, MangaFile.typeArchive | MangaFile.typeDirectory | MangaFile.typeImage, MangaFile.typeArchive | MangaFile.typeImage);
        fileListView.setLocalFileListViewCallback(fileListCallback);
        fileListView.setup();
        titleText.setText(currentPath);
        refreshContinueRead();
    }

    private void findViews() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        fileListView = (ViewLocalFileList) findViewById(R.id.list_local_file);
        continueReadLayout = (LinearLayout) findViewById(R.id.continue_read_layout);
        lastReadText = (TextView) findViewById(R.id.lastRead);
        titleText = (TextView) findViewById(R.id.title);
        progressBar = (ProgressBar) findViewById(R.id.progress);
    }

    /**
     * On a missing or empty path the activity finishes, and onCreate checks isFinishing to skip
     * all view setup.
     */
    private void readIntentPath() {
        listPath = getIntent().getStringExtra("path_key");
        if (TextUtils.isEmpty(listPath)) {
            finish();
            return;
        } else {
            currentPath = listPath;
        }
    }

    private void refreshContinueRead() {
        MangaRecordDb localMangaTable = new MangaRecordDb();
        if (localMangaTable.open(this)) {
            lastReadInfo = localMangaTable.findByName(currentPath);
            localMangaTable.close();
        }
        String info;
        if (lastReadInfo != null && !TextUtils.isEmpty(lastReadInfo.mangaName)) {
            continueReadLayout.setVisibility(View.VISIBLE);
            // The tip shows the record's name relative to currentPath by cutting that prefix off,
            // so the name must be at least as long as currentPath. With currentPath "/sd/manga"
            // and name "/sd/manga/vol1.zip", the tip shows "/vol1.zip". picId is zero-based, so a
            // stored 0 displays as page 1.
            info = lastReadInfo.mangaName.substring(currentPath.length());
            int picId = lastReadInfo.picId + 1;
            if (!TextUtils.isEmpty(lastReadInfo.chapterName)) {
                info = getString(R.string.LocalMangaWithChapterNameContinueTips, info, lastReadInfo.chapterName, picId);
            } else {
                info = getString(R.string.LocalMangaContinueTips, info, picId);
            }
            lastReadText.setText(info);
        } else {
            continueReadLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_local_manga_detail);
        readIntentPath();
        // If readIntentPath already finished the activity, stop before any views are looked up.
        if (isFinishing()) {
            return;
        }
        findViews();
        setupFileList();
        bindListeners();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (fileListView != null) {
            // Clearing the field makes the back-key check below fall through to finish.
            fileListView.reset();
            fileListView = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean bRet = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back steps up one folder while the list is below its root and closes only at the
                // root; keys other than back return false without reaching the superclass.
                if (fileListView != null && fileListView.isSubPath()) {
                    fileListView.goBack();
                } else {
                    finish();
                }
                bRet = true;
                break;
        }
        return bRet;
    }

    @Override
    protected void onPause() {
        StatReporter.onActivityStopped(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatReporter.onActivityStarted(this);
        // The record is read again each time the activity returns to the front, for example after
        // the reader closes.
        refreshContinueRead();
    }
}
