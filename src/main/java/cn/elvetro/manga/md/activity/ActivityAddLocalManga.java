/*
 * Lets the user browse local storage and choose a directory, returning it to the caller with
 * result code 131 under "path_key". The file list view reports loading, navigation and opened
 * items through FileListHandler, which keeps currentPath and the path field in step. Tapping the
 * path field enters an editing mode where a path can be typed and confirmed. Back leaves that mode
 * first, then climbs the directory tree, then closes. Every confirmation goes through
 * confirmDirectory, which checks that the directory exists and asks before finishing.
 */
package cn.elvetro.manga.md.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.elvetro.manga.util.FileUtils;
import cn.elvetro.manga.util.DisplayUtil;
import cn.elvetro.manga.logic.MangaFile;
import cn.elvetro.manga.logic.StatReporter;
import cn.elvetro.manga.ui.BukaTranslucentActivity;
import cn.elvetro.manga.ui.ViewLocalFileList;
import cn.elvetro.wbk.ui.R;

import java.io.File;
import java.util.Arrays;

public class ActivityAddLocalManga extends BukaTranslucentActivity implements View.OnClickListener {

    private Toolbar toolbar;

    private ViewLocalFileList fileList;
    private LinearLayout confirmLayout;

    private EditText pathInput;
    private ImageView addPathButton;
    private View maskView;

    private ProgressBar progressBar;

    /**
     * Directory the list shows, set in readArguments and updated by onPathChanged;
     * setEditing(false) restores the field to it, dropping unconfirmed typing.
     */
    private String currentPath;
    /**
     * Filters taken from the intent and passed to the list view; the list filter defaults to
     * directories and the select filter to 0.
     */
    private int listFilter;
    private int selectFilter;
    private int paddingSmall;
    private int paddingLarge;

    /**
     * True while the path field accepts typing; back and a tap on the mask both leave this mode.
     */
    private boolean editing = false;

    /**
     * 131 is a custom result code, so the caller must check for it rather than RESULT_OK.
     */
    private void finishWithPath(String seletedPath) {
        Intent data = new Intent();
        data.putExtra("path_key", seletedPath);
        setResult(131, data);
        this.finish();
    }

    /**
     * Editing makes the field focusable, shows the keyboard, widens the right padding to 48dp to
     * make room for the add button, and shows the mask. Leaving reverses each step and resets the
     * text with the cursor at the end.
     */
    private void setEditing(boolean editing) {
        this.editing = editing;
        if (editing) {
            this.pathInput.setFocusable(true);
            this.pathInput.setFocusableInTouchMode(true);
            this.pathInput.requestFocus();

            showKeyboard();

            this.pathInput.setPadding(this.paddingSmall, 0, this.paddingLarge, 0);

            this.addPathButton.setVisibility(View.VISIBLE);
            this.maskView.setVisibility(View.VISIBLE);
        } else {
            hideKeyboard();

            this.pathInput.setFocusable(false);
            this.pathInput.setFocusableInTouchMode(false);
            this.pathInput.setText(this.currentPath);
            this.pathInput.setSelection(this.currentPath.length());
            this.pathInput.setPadding(this.paddingSmall, 0, this.paddingSmall, 0);

            this.addPathButton.setVisibility(View.GONE);
            this.maskView.setVisibility(View.GONE);
        }
    }

    /**
     * A missing or non-directory path only shows a toast. An existing one asks for confirmation in
     * a dialog that can't be dismissed by tapping outside, and only "yes" finishes with the path.
     */
    private void confirmDirectory(final String seletedPath) {
        if (!FileUtils.isExistingDirectory(seletedPath)) {
            Toast.makeText(ActivityAddLocalManga.this, getString(R.string.LocalMangaDirErr), Toast.LENGTH_SHORT).show();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(String.format(getString(R.string.setDirTips), seletedPath));
            builder.setCancelable(false);
            builder.setPositiveButton(getString(R.string.btnYes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ActivityAddLocalManga.this.finishWithPath(seletedPath);
                }
            });
            builder.setNegativeButton(getString(R.string.btnNo), null);
            builder.show();
        }
    }

    private void bindListeners() {
        toolbar.setNavigationOnClickListener(view -> finish());

        this.confirmLayout.setOnClickListener(this);
        this.addPathButton.setOnClickListener(this);
        this.pathInput.setOnClickListener(this);
        this.maskView.setOnClickListener(this);
        this.pathInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                boolean handled = false;
                // Only the keyboard's Done action confirms; other actions return false and are
                // left to the system.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String seletedPath = ActivityAddLocalManga.this.pathInput.getText().toString();
                    confirmDirectory(seletedPath);

                    handled = true;
                }
                return handled;
            }
        });
    }

    private void initFileList() {
        this.pathInput.setText(this.currentPath);
        this.pathInput.setSelection(this.currentPath.length());

        // The starting directory is passed both as the path to show and as the base path.
        this.fileList.configure(this.currentPath, this.currentPath, this.listFilter, this.selectFilter);

        this.fileList.setLocalFileListViewCallback(new FileListHandler());

        this.fileList.setup();
    }

    private void findViews() {
        this.toolbar = (Toolbar) findViewById(R.id.toolbar);
        this.fileList = (ViewLocalFileList) findViewById(R.id.list_file);
        this.confirmLayout = (LinearLayout) findViewById(R.id.ll_confirm);
        this.pathInput = (EditText) findViewById(R.id.input_path);
        this.addPathButton = (ImageView) findViewById(R.id.add_path);
        this.maskView = findViewById(R.id.mask);
        this.progressBar = (ProgressBar) findViewById(R.id.progress);
    }

    private void readArguments() {
        // 得到默认打开的目录
        File sdcard = new File("/mnt");
        if (sdcard.exists() && sdcard.isDirectory() && sdcard.canRead()) {
            this.currentPath = "/mnt";
        } else {
            this.currentPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        this.listFilter = getIntent().getIntExtra("list_filter_key", MangaFile.typeDirectory);
        this.selectFilter = getIntent().getIntExtra("select_filter_key", 0);
        // Paddings are converted from dp once here and reused by setEditing.
        this.paddingSmall = DisplayUtil.dipToPx(10.0F, this);
        this.paddingLarge = DisplayUtil.dipToPx(48.0F, this);
    }

    private void showKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(this.pathInput, 0);
    }

    private void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // 没有焦点时使用输入框的窗口
        View focusedView = getWindow().getCurrentFocus();
        // hideSoftInputFromWindow needs a window token; with nothing focused, the path field
        // supplies one.
        View tokenView = focusedView == null ? this.pathInput : focusedView;
        inputMethodManager.hideSoftInputFromWindow(tokenView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        setContentView(R.layout.act_add_manga);

        readArguments();

        findViews();

        initFileList();

        bindListeners();
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatReporter.onActivityStarted(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatReporter.onActivityStopped(this);
    }

    @Override
    protected void onDestroy() {
        // The list is reset and released here, which is why onBackPressed checks it for null.
        if (this.fileList != null) {
            this.fileList.reset();
            this.fileList = null;
        }

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back first leaves editing, then moves up one directory while below the base path, and
        // only then closes.
        if (this.editing) {
            setEditing(false);
        } else if (this.fileList != null && this.fileList.isSubPath()) {
            this.fileList.goBack();
        } else {
            super.onBackPressed();
        }
    }

    // implements OnClickListener ==================================================================
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.input_path:
                setEditing(true);
                break;
            case R.id.ll_confirm:
                confirmDirectory(this.currentPath);
                break;
            case R.id.add_path:
                String seletedPath = this.pathInput.getText().toString();
                confirmDirectory(seletedPath);
                break;
            case R.id.mask:
                setEditing(false);
                break;

        }
    }

    class FileListHandler implements ViewLocalFileList.FileListCallback {

        @Override
        public void onLoadStart() {
            ActivityAddLocalManga.this.progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onItemOpened(MangaFile openFile) {
            // Arrays.binarySearch requires archiveExts to be sorted. Opening an archive confirms
            // its parent directory rather than the archive itself; other files are ignored.
            if (Arrays.binarySearch(MangaFile.archiveExts, openFile.extension) >= 0) {
                MangaFile parentFile = openFile.getParent();
                confirmDirectory(parentFile.path);
            }
        }

        @Override
        public void onPathChanged(String path, String basePath) {
            // Keeps the field text and cursor in step with the directory the list navigated to.
            ActivityAddLocalManga.this.currentPath = path;
            ActivityAddLocalManga.this.pathInput.setText(ActivityAddLocalManga.this.currentPath);
            ActivityAddLocalManga.this.pathInput.setSelection(ActivityAddLocalManga.this.currentPath.length());
        }

        @Override
        public void onLoadFinished() {
            ActivityAddLocalManga.this.progressBar.setVisibility(View.GONE);
        }

    }
}
