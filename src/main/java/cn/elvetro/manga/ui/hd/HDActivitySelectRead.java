/*
 * Browses local files under the folder given by the "key_path" extra and opens a picked file in
 * the local reader. ReadGridListener receives the grid's events: folder changes update currentPath
 * and the path label, and picks go to openReader. A missing or empty key path finishes the
 * activity.
 */
package cn.elvetro.manga.ui.hd;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import cn.elvetro.manga.logic.MangaFile;
import cn.elvetro.manga.ui.ActivityLocalReader;
import cn.elvetro.manga.ui.R;

public class HDActivitySelectRead extends HDActivityDialog {
	private String keyPath;// 根目录
	private String currentPath;// 当前目录
	private TextView pathLabel;// 文件路径文本
	private HDViewLocalFileGrid fileGrid;// 文件列表

	private ReadGridListener gridListener = new ReadGridListener();// 文件选中监听器

	class ReadGridListener implements HDViewLocalFileGrid.Callback {
		@Override
		public void onFilePicked(MangaFile mangaFile) {
			openReader(mangaFile);
		}

		@Override
		public void onPathChanged(String path, String title) {
			currentPath = path;
			pathLabel.setText(currentPath);
		}
	}

	private void openReader(MangaFile mangaFile) {
		// A null pick is ignored. Otherwise the file's path goes to the local reader with an empty
		// string as the third argument.
		if (mangaFile != null) {
			ActivityLocalReader.openLocalManga(this, mangaFile.path, "");
		}
	}

	@Override
	protected void onOrientationChanged() {
		super.onOrientationChanged();
		if (fileGrid != null) {
			fileGrid.onAttached();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hd_act_select_read);

		Intent in = getIntent();
		keyPath = in.getStringExtra("key_path");
		currentPath = keyPath;

		// Without a key path there is no folder to browse, so the activity finishes.
		if (TextUtils.isEmpty(keyPath))
			finish();

		pathLabel = (TextView) findViewById(R.id.path);
		pathLabel.setText(currentPath);

		fileGrid = (HDViewLocalFileGrid) findViewById(R.id.grid_local_file);
		// Archives, folders and images are listed, and the second mask is narrowed to archives and
		// images.
		fileGrid.setArgs(keyPath, keyPath, MangaFile.typeArchive
				| MangaFile.typeDirectory | MangaFile.typeImage,
				MangaFile.typeArchive | MangaFile.typeImage);
		fileGrid.setCallback(gridListener);
		fileGrid.reset();
		fileGrid.startLoading();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (fileGrid != null) {
			// Nulling the grid after release makes later orientation callbacks skip it.
			fileGrid.release();
			fileGrid = null;
		}
	}
}
