/*
 * Lets the user pick a folder and hands it back to the caller as the "result_path" extra with
 * RESULT_OK. onCreate picks a root (/mnt when it is a readable directory, otherwise external
 * storage) and points the local file grid at it. The grid reports navigation through
 * onPathChanged, which keeps currentPath and the path label in step. A folder can be confirmed by
 * picking an item in the grid, by pressing the add button, or by typing a path in the input dialog
 * that the path label opens. Each of these ends in showConfirmDialog, whose OK button sets the
 * result and finishes the activity.
 */
package cn.elvetro.manga.ui.hd;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.elvetro.manga.logic.MangaFile;
import cn.elvetro.manga.ui.R;

import java.io.File;

public class HDActivitySelectDirectory extends HDActivityDialog {
	private String rootPath;
	private String currentPath;
	private HDViewLocalFileGrid fileGrid;
	private TextView pathLabel;
	private Button addButton;
	private Dialog confirmDialog;

	/**
	 * The listener instances are created once with the activity and shared by every view and
	 * dialog they are attached to.
	 */
	private DirectoryClickListener clickListener = new DirectoryClickListener();
	private FileGridListener gridListener = new FileGridListener();
	private DirectoryPickedListener dialogListener = new DirectoryPickedListener();
	private HDDialogInputDirectory directoryDialog;

	class DirectoryClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// The path label opens the path input dialog, and the add button confirms whatever
			// folder the label currently shows.
			switch (v.getId()) {
			case R.id.path: {
				updateLayoutSize();
				break;
			}
			case R.id.add: {
				showConfirmDialog(currentPath);
				break;
			}
			}
		}
	}

	class FileGridListener implements HDViewLocalFileGrid.Callback {
		@Override
		public void onFilePicked(MangaFile mangaFile) {
			String path;
			// Picking a folder confirms that folder, while picking an archive confirms the folder
			// that holds it, so the result names a folder rather than the archive file.
			if (mangaFile.isDirectory()) {
				path = mangaFile.path;
				currentPath = path;
			} else {
				MangaFile parent = mangaFile.getParent();
				path = parent.path;
				currentPath = path;
			}
			showConfirmDialog(currentPath);
		}

		@Override
		public void onPathChanged(String path, String title) {
			showPath(path);
		}
	}

	private void showPath(String path) {
		// The stored path must follow the label, because the add button and the input dialog both
		// read currentPath.
		currentPath = path;
		pathLabel.setText(getString(R.string.hd_select_path, currentPath));
	}

	class DirectoryPickedListener implements
			HDDialogInputDirectory.DirectorySelectListener {
		@Override
		public void onDirectorySelected(String path) {
			showConfirmDialog(path);
		}
	}

	private void updateLayoutSize() {
		// The input dialog is built on first use and reused afterwards, and it is given
		// currentPath each time it opens.
		if (directoryDialog == null) {
			directoryDialog = new HDDialogInputDirectory(this);
			directoryDialog.setDirectoryListener(dialogListener);
		}
		directoryDialog.show();
		directoryDialog.setPath(currentPath);
	}

	private void showConfirmDialog(final String path) {
		// Built each time so the message and result use the given path
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle(R.string.TipsTitle);
		b.setMessage(getString(R.string.hd_select_path_tips, path));
		b.setPositiveButton(R.string.btnOk,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent();
						// The caller reads the chosen folder from "result_path", and finishing
						// right after setResult delivers it.
						intent.putExtra("result_path", path);
						setResult(RESULT_OK, intent);

						HDActivitySelectDirectory.this.finish();
					}
				});
		// Cancel only closes the dialog, so the user can go on browsing.
		b.setNegativeButton(R.string.btnCancel, null);
		confirmDialog = b.create();
		confirmDialog.setCancelable(true);
		confirmDialog.show();
	}

	@Override
	protected void onOrientationChanged() {
		super.onOrientationChanged();
		if (fileGrid != null) {
			fileGrid.onAttached();
			// The input dialog is refreshed only if it has already been created.
			if (directoryDialog != null) {
				directoryDialog.refresh();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hd_act_select_directory);

		File f = new File("/mnt");
		// /mnt serves as the root only when it exists, is a directory and can be read; if any of
		// these checks fails, the external storage directory is used instead.
		if (!f.exists() || !f.isDirectory() || !f.canRead()) {
			rootPath = Environment.getExternalStorageDirectory()
					.getAbsolutePath();
		} else {
			rootPath = "/mnt";
		}

		currentPath = rootPath;

		pathLabel = (TextView) findViewById(R.id.path);
		addButton = (Button) findViewById(R.id.add);
		fileGrid = (HDViewLocalFileGrid) findViewById(R.id.grid_local_file);
		pathLabel.setText(getString(R.string.hd_select_path, rootPath));
		pathLabel.setOnClickListener(clickListener);
		addButton.setOnClickListener(clickListener);

		// Both path arguments are the root, so browsing starts there. The two masks are
		// directories plus archives, and archives alone.
		fileGrid.setArgs(rootPath, rootPath, MangaFile.typeDirectory
				| MangaFile.typeArchive, MangaFile.typeArchive);
		fileGrid.setCallback(gridListener);
		fileGrid.reset();
		fileGrid.startLoading();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (fileGrid != null) {
			// Nulling the grid after release makes a later onOrientationChanged skip it.
			fileGrid.release();
			fileGrid = null;
		}
	}
}
