/*
 * Lets the user walk the folder tree, starting at the saved download path, and hands the chosen
 * path back to the caller under "path_key" with result code 131. onCreate binds a SimpleAdapter to
 * m_listItem, and refreshList refills that list for m_currentPath. Tapping a row appends that
 * folder to m_currentPath, and the parent button strips the last part; both then call refreshList.
 * The OK button asks the user to confirm before returning. The manual-entry dialog returns the
 * typed text at once, with no confirmation and no existence check.
 */
package cn.elvetro.manga.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import cn.elvetro.manga.logic.AppPaths;
import cn.elvetro.manga.logic.StatReporter;
import cn.elvetro.manga.logic.SettingsPrefs;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class ActivitySelectDir extends BukaTranslucentActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {

	private Button m_dirOk;
	private Button m_dirParent;
	private TextView m_dirManual;
	private ListView m_dirList;
	private SimpleAdapter m_dirAdapter;
	private TextView m_pathText;

	/**
	 * Absolute path of external storage. The parent button is disabled only when m_currentPath
	 * equals this string exactly.
	 */
	private String m_externalRootPath;
	private String m_currentPath = "";
	/**
	 * Backing rows for m_dirAdapter, each a map with the single key "dirName". refreshList clears
	 * and refills this same instance in place, so the adapter's reference stays valid.
	 */
	private ArrayList<HashMap<String, String>> m_listItem = new ArrayList<HashMap<String, String>>();

	private void returnResult(String path) {
		Intent intent = new Intent();
		intent.putExtra("path_key", path);
		// The caller must read the path from the "path_key" extra and expect result code 131.
		setResult(131, intent);
		finish();
	}

	private void showToast(String toast) {
		Context context = getApplicationContext();
		Toast t = Toast.makeText(context, toast, Toast.LENGTH_LONG);
		t.setGravity(Gravity.CENTER, 0, 0);
		t.show();
	}

	/**
	 * Rebuilds the list for m_currentPath. If that path does not exist, it shows an error and
	 * returns before changing the label or the rows, so the old listing stays on screen.
	 */
	private void refreshList() {
		File currPath = new File(m_currentPath);
		if (!currPath.exists()) {
			showToast(getString(R.string.setDlDirErr));
			return;
		}

		m_pathText.setText(m_currentPath);
		m_dirParent.setEnabled(!m_currentPath.equals(m_externalRootPath));

		m_listItem.clear();
		HashMap<String, String> map = null;

		// 额外添加一个external_sd目录
		File f = new File(m_currentPath + "/external_sd");
		if (f.exists()) {
			map = new HashMap<String, String>();
			map.put("dirName", "external_sd");
			m_listItem.add(map);
		}

		// listFiles returns null for a path that is not a readable directory. The list then holds
		// at most the external_sd row.
		File[] files = currPath.listFiles();
		if (files != null) {
			// Files compare by path, and every entry shares the same parent, so this sorts by
			// name: "Comics" comes before "Music".
			Arrays.sort(files);
			for (File file : files) {
				if (file.isDirectory() && !file.getName().equals("external_sd")) {
					map = new HashMap<String, String>();
					map.put("dirName", file.getName());
					m_listItem.add(map);
				}
			}
		}

		m_dirAdapter.notifyDataSetInvalidated();
	}

	private void goToParent() {
		File currPath = new File(m_currentPath);
		if (!currPath.exists()) {
			showToast(getString(R.string.setDlDirErr));
			return;
		}

		// getParentFile is null at the filesystem root, so pressing parent at "/" leaves the path
		// and the list unchanged.
		File parent = currPath.getParentFile();
		if (parent != null) {
			m_currentPath = parent.getPath();
			refreshList();
		}
	}

	private void confirmSelection() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(String.format(getString(R.string.setDirTips),
				m_currentPath));
		builder.setCancelable(false);

		// 取消、是的按钮设置
		builder.setPositiveButton(getString(R.string.btnYes),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						returnResult(m_currentPath);
					}
				});

		builder.setNegativeButton(getString(R.string.btnNo), null);

		builder.show();
	}

	private void showManualInput() {
		final EditText editor = new EditText(this);
		editor.setSingleLine(true);
		editor.setText(m_currentPath);

		new AlertDialog.Builder(this)
				.setTitle(getString(R.string.dirManualTitle))
				.setView(editor)
				.setCancelable(false)
				.setPositiveButton(getString(R.string.btnOk),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								String path = editor.getText().toString();
								// Strips trailing slashes only, so "/sdcard/manga//" becomes
								// "/sdcard/manga". The result is returned as typed, with no check
								// that the directory exists.
								path = path.replaceAll("/+$", "");

								returnResult(path);
							}
						})
				.setNegativeButton(getString(R.string.btnCancel), null).show();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.dirManual:
			showManualInput();
			break;
		case R.id.dirParent:
			goToParent();
			break;
		case R.id.dirOk:
			confirmSelection();
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_select_dir);

		// finish() does not stop onCreate, so the setup below still runs when no card is mounted.
		if (!AppPaths.isSdcardMounted()) {
			showToast(getString(R.string.setDirSDErr));
			finish();
		}

		m_currentPath = SettingsPrefs.getInstance().getDownloadAppPath();
		m_externalRootPath = Environment.getExternalStorageDirectory()
				.getAbsolutePath();

		m_dirAdapter = new SimpleAdapter(this, m_listItem, R.layout.dirlistitem,
				new String[] { "dirName" }, new int[] { R.id.dirName });

		m_dirList = (ListView) findViewById(R.id.dirList);
		m_dirList.setOnItemClickListener(this);
		m_dirList.setAdapter(m_dirAdapter);

		m_dirParent = (Button) findViewById(R.id.dirParent);
		m_dirParent.setOnClickListener(this);

		m_dirOk = (Button) findViewById(R.id.dirOk);
		m_dirOk.setOnClickListener(this);

		m_dirManual = (TextView) findViewById(R.id.dirManual);
		m_dirManual.setOnClickListener(this);

		m_pathText = (TextView) findViewById(R.id.dirPath);

		// Must run after the adapter, m_pathText and m_dirParent are assigned, because refreshList
		// uses all three.
		refreshList();

		StatReporter.getInstance().attach(this);
	}

	@Override
	protected void onDestroy() {
		StatReporter.getInstance().detach();

		m_dirList.setAdapter(null);
		m_dirAdapter = null;
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Builds the child path by joining with "/": "/sdcard" and "Books" give "/sdcard/Books".
		// refreshList then shows the new level, or an error if it has vanished.
		m_currentPath = String.format("%s/%s", m_currentPath, m_listItem.get(
				position).get("dirName"));
		refreshList();
	}

	protected void onPause() {
		StatReporter.onActivityStopped(this);
		super.onPause();
	}

	protected void onResume() {
		super.onResume();
		StatReporter.onActivityStarted(this);
	}
}
