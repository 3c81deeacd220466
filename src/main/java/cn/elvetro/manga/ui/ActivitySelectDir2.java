/*
 * A folder picker built on ViewLocalFileList with an editable path box in the top bar. currentDir
 * is the shared state: it starts at /mnt when that folder is readable, or else at the external
 * storage root, and then follows the list's onPathChanged; the OK button confirms it. Typing a
 * path and pressing done confirms the typed text instead, and opening an archive file confirms
 * that file's parent folder. Every confirmation first checks that the directory exists, then asks
 * yes or no before returning result code 131 with "path_key". Focusing the path box switches the
 * top bar into search mode and shows an overlay that cancels the edit when tapped.
 */
package cn.elvetro.manga.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.elvetro.manga.logic.StatReporter;
import cn.elvetro.manga.logic.MangaFile;
import cn.elvetro.manga.util.FileUtils;

import java.io.File;
import java.util.Arrays;

public class ActivitySelectDir2 extends BukaTranslucentActivity implements
		View.OnClickListener {

	private Button okButton;
	private ViewEditText pathEdit;
	private ViewLocalFileList fileList;
	private View hideView;
	private RelativeLayout topBar;
	private ImageView backButton;
	private String currentDir;
	/**
	 * Holds the path box's layout params, captured in enterSearchMode, so exitSearchMode can put
	 * them back.
	 */
	private ViewGroup.LayoutParams savedLayoutParams;

	class LocalFileListHandler implements ViewLocalFileList.FileListCallback {

		@Override
		public void onPathChanged(String srcPath, String dstPath) {
			// The first argument becomes currentDir and is mirrored into the path box, so OK
			// confirms the folder being shown.
			currentDir = srcPath;
			pathEdit.setText(currentDir);
		}

		@Override
		public void onItemOpened(MangaFile file) {
			// A result of zero or more means the extension is in archiveExts. binarySearch only
			// gives a reliable answer if that array is sorted.
			if (Arrays.binarySearch(MangaFile.archiveExts, file.extension) >= 0) {
				confirmDir(file.getParent().path);
			}
		}

		@Override
		public void onLoadStart() {

		}

		@Override
		public void onLoadFinished() {

		}
	}

	class PathEditCallback implements ViewEditText.Callback {

		@Override
		public void onEditorDone(TextView view, int actionId, KeyEvent event) {
			// The raw typed text goes to confirmDir, which rejects it with a toast unless it names
			// an existing directory.
			String keyword = pathEdit.getText();
			confirmDir(keyword);
		}

		@Override
		public void onClear() {
			pathEdit.clearText();
		}

		@Override
		public void onFocusChanged(View view, boolean isFocus) {
			// The overlay is visible exactly while the path box has focus. Each time focus is
			// gained, a fresh click listener replaces the one set before.
			hideView.setVisibility(isFocus ? View.VISIBLE : View.GONE);
			if (isFocus) {
				enterSearchMode();
				hideView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						// Tapping the overlay drops the edit: it hides the keyboard, clears focus
						// and resets the box to currentDir, discarding the typed text.
						hideKeyboard();
						pathEdit.clearFocus();
						hideView.setVisibility(View.GONE);
						pathEdit.setText(currentDir);
					}
				});
			} else {
				exitSearchMode();
			}
		}

	}

	private void returnResult(String path) {
		Intent intent = new Intent();
		intent.putExtra("path_key", path);
		setResult(131, intent);
		finish();
	}

	private void confirmDir(final String path) {
		// Checked before the dialog opens, so a missing folder never reaches returnResult.
		if (!FileUtils.isExistingDirectory(path)) {
			Toast.makeText(this, getString(R.string.LocalMangaDirErr),
					Toast.LENGTH_SHORT).show();
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(String.format(getString(R.string.setDirTips), path));
		builder.setCancelable(false);

		// 取消、是的按钮设置

		builder.setPositiveButton(getString(R.string.btnYes),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						returnResult(path);
					}
				});

		builder.setNegativeButton(getString(R.string.btnNo), null);

		builder.show();
	}

	private void initViews() {
		topBar = (RelativeLayout) findViewById(R.id.layout_topbar);
		backButton = (ImageView) findViewById(R.id.back_topbar);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		okButton = (Button) findViewById(R.id.id_ok);
		okButton.setOnClickListener(this);

		// /mnt is preferred when readable because it can hold several storage mounts; otherwise
		// browsing starts at the primary external storage.
		File mntRoot = new File("/mnt");
		if (mntRoot.exists() && mntRoot.isDirectory() && mntRoot.canRead()) {
			currentDir = "/mnt";
		} else {
			currentDir = Environment.getExternalStorageDirectory()
					.getAbsolutePath();
		}

		pathEdit = (ViewEditText) findViewById(R.id.edit_dir);
		pathEdit.setText(currentDir);
		pathEdit.setOnViewEditTextCallback(new PathEditCallback());

		hideView = findViewById(R.id.hide_view);
		// With no extras, the list shows directories (MangaFile.typeDirectory) and uses select
		// filter 0.
		int listFilterType = getIntent().getIntExtra("list_filter_key",
				MangaFile.typeDirectory);
		int selectFilterType = getIntent().getIntExtra("select_filter_key", 0);

		fileList = (ViewLocalFileList) findViewById(R.id.list_file);
		// The root and the start folder are both currentDir. The callback is registered before
		// setup() so the first path change is reported.
		fileList.configure(currentDir, currentDir, listFilterType,
				selectFilterType);
		fileList.setLocalFileListViewCallback(new LocalFileListHandler());
		fileList.setup();
	}

	private void enterSearchMode() {
		backButton.setVisibility(View.GONE);
		okButton.setVisibility(View.GONE);
		// Saved before being replaced, so exitSearchMode can restore the original layout.
		savedLayoutParams = pathEdit.getLayoutParams();
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		pathEdit.setLayoutParams(lp);
		topBar.setBackgroundColor(Color.WHITE);
		pathEdit.setEditTextBG(R.drawable.transparent);
	}

	private void exitSearchMode() {
		backButton.setVisibility(View.VISIBLE);
		okButton.setVisibility(View.VISIBLE);
		pathEdit.setLayoutParams(savedLayoutParams);
		topBar.setBackgroundResource(R.drawable.topbar_bg);
		pathEdit.setEditTextBG(R.drawable.search_text_bg);
	}

	private void hideKeyboard() {
		InputMethodManager inputManager = (InputMethodManager) this
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The toggle runs only while an input method is active.
		if (inputManager.isActive()) {
			inputManager.toggleSoftInput(3, 0);
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.back_topbar:
			finish();
			break;
		case R.id.id_ok:
			confirmDir(currentDir);
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_select_dir2);
		initViews();
	}

	@Override
	protected void onDestroy() {
		// reset() runs once, and the field is nulled so onKeyDown's null check skips the list
		// afterwards.
		if (fileList != null) {
			fileList.reset();
			fileList = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back climbs one level while the list is below its root and closes the screen only at
			// the root. Returning true consumes the key either way.
			if (fileList != null && fileList.isSubPath()) {
				fileList.goBack();
			} else {
				finish();
			}

			return true;
		}

		return super.onKeyDown(keyCode, event);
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
