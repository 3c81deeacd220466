/*
 * Runs the dialog flow for changing the download directory. The choices are internal storage, the
 * external card when one is found, and either a typed path or a picker activity, depending on
 * DeviceUtil.shouldInputPath. Every route ends in setDownloadDir, which validates the path, saves
 * it and starts a background rescan of the old folder. Call attach before showDirMenu and forward
 * activity results to onDirPicked. release drops the activity and listener references.
 */
package cn.elvetro.manga.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.Toast;

import cn.elvetro.manga.cache.BookLibrary;
import cn.elvetro.manga.logic.AppPaths;
import cn.elvetro.manga.logic.MangaFile;
import cn.elvetro.manga.logic.SettingsPrefs;
import cn.elvetro.manga.ui.ActivitySelectDir;
import cn.elvetro.manga.ui.ActivitySelectDir2;
import cn.elvetro.wbk.ui.R;

import java.io.File;

/**
 * Lets the user choose the download directory.
 */
public class DownloadDirPicker{
	private Activity activity;
	/**
	 * Optional; null means nobody is told of a change.
	 */
	private DirChangeListener dirListener;
	
	public interface DirChangeListener{
		void onDirChanged(String oldPath, String newPath);
	}
	
	private void showSelectMenu(String extSdcardPath)
	{
		String sdcard = activity.getString(R.string.sdMenuIntSdcard);
		String extsdcard = activity.getString(R.string.sdMenuExtsdcard);
		String selDir = activity.getString(R.string.sdMenuSel);
		String inputDir = activity.getString(R.string.sdMenuInput);
		
		String[] items;
		// Index 1 is the external card only when its path is non-empty; otherwise it is the input
		// or select entry. onClick decodes "which" against this same layout.
		if(DeviceUtil.shouldInputPath())
		{
			if(TextUtils.isEmpty(extSdcardPath))
				items = new String[]{sdcard, inputDir};
			else
				items = new String[]{sdcard, extsdcard, inputDir};
		}
		else
		{
			if(TextUtils.isEmpty(extSdcardPath))
				items = new String[]{sdcard, selDir};
			else
				items = new String[]{sdcard, extsdcard, selDir};
		}
		
		AlertDialog.Builder b = new AlertDialog.Builder(activity);
		b.setItems(items, new SdMenuClickListener(extSdcardPath));
		b.setNegativeButton(activity.getString(R.string.btnCancel), null);
		b.show();
	}
	
	private class SdMenuClickListener implements DialogInterface.OnClickListener
	{
		String extSdcardPath = "";
		public SdMenuClickListener(String s)
		{
			extSdcardPath = s;
		}
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			// Without a card, index 1 opens the input dialog or ActivitySelectDir2 filtered to
			// directories. With a card, index 1 sets the card path and index 2 opens the input
			// dialog or ActivitySelectDir.
			switch(which)
			{
			case 0:
				setDownloadDir(AppPaths.getSdcardPath());
				break;
			case 1:
				if(TextUtils.isEmpty(extSdcardPath))
				{
					if(DeviceUtil.shouldInputPath())
					{
						showInputDialog();
					}
					else
					{
						Intent intent = new Intent(activity, ActivitySelectDir2.class);
						intent.putExtra("list_filter_key", MangaFile.typeDirectory);
						// Request code 130 must match the check in onDirPicked, or the picked path
						// is ignored.
						activity.startActivityForResult(intent, 130);
					}
				}
				else
				{
					setDownloadDir(extSdcardPath);
				}
				break;
			case 2:
				if(DeviceUtil.shouldInputPath())
				{
					showInputDialog();
				}
				else
				{
					Intent i = new Intent(activity, ActivitySelectDir.class);
					activity.startActivityForResult(i, 130);
				}
				break;
			}
		}
	}
	
	/**
	 * Returns false when the directory cannot be prepared or the setting cannot be saved. Choosing
	 * the current directory only shows the success toast.
	 */
	private boolean setDownloadDir(String downloadDir)
	{
		boolean r = true;
		
		final String oldDownloadDir = SettingsPrefs.getInstance().getDownloadAppPath();
		if (downloadDir.equals(oldDownloadDir)) {
			showToast(activity.getString(R.string.setDlDirDone));
		} else if (ensureDirExists(downloadDir) && isWritableDir(downloadDir))
		{
			if (!SettingsPrefs.getInstance().setDownloadAppPath(downloadDir))
			{
				showToast(activity.getString(R.string.setDlDirConfigErr));
				r = false;
			} else {
				showToast(activity.getString(R.string.setDlDirDone));

				// The rescan gets the old path and runs on its own thread, so the dialog callback
				// returns at once.
				new Thread(new Runnable() {
					@Override
					public void run() {
						BookLibrary.getInstance().rescanFolders(oldDownloadDir);
					}
				}).start();
				
				if(dirListener != null)
					dirListener.onDirChanged(oldDownloadDir, downloadDir);
			}
		} else {
			showToast(activity.getString(R.string.createDirErr));
			r = false;
		}

		return r;
	}
	private void showInputDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		final EditText editText = new EditText(activity);
		editText.setSingleLine();
		builder.setView(editText);
		builder.setTitle(R.string.inputSdcardPathTitle);
		builder.setNegativeButton(R.string.btnCancel, null);
		builder.setPositiveButton(R.string.btnOk, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Trailing slashes are stripped, so "/sdcard/books//" becomes "/sdcard/books";
				// input made only of slashes becomes empty and is ignored.
				String choosenPath = editText.getText().toString().replaceAll("/+$", "");
				if (TextUtils.isEmpty(choosenPath))
					return;
				File file = new File(choosenPath);
				// The typed path must already exist; only the subfolder inside it may be created
				// later.
				if (file.exists()) {
					if (choosenPath.endsWith("" + File.separator))
						choosenPath = choosenPath.substring(0, choosenPath.length() - 1);
					setDownloadDir(choosenPath);
				} else {
					showToast(activity.getString(R.string.setDlDirErr));
				}
			}
		});
		builder.show();
	}
	private void showToast(String text) {
		Toast toast = Toast.makeText(activity, text, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
	/**
	 * Checks for "<dir>/elvetro" and creates it with any missing parents; a SecurityException or a
	 * failed mkdirs gives false. Trimming the trailing slash first avoids a doubled separator.
	 */
	private boolean ensureDirExists(String downloadDir) {
		boolean r = true;

		String fn = FileUtils.trimTrailingSlash(downloadDir);
		File file = new File(String.format("%s/%s", fn, "elvetro"));
		if (!file.exists()) {
			r = false;
			try {
				r = file.mkdirs();
			} catch (SecurityException e) {
			}
		}

		return r;
	}
	private boolean isWritableDir(String downloadDir) {
		File path = new File(downloadDir);
		return path.exists() && path.isDirectory() && path.canWrite();
	}

	public void release()
	{
		// After this, showDirMenu does nothing until attach is called again.
		activity = null;
		dirListener = null;
	}
	
	public void onDirPicked(int requestCode, int resultCode, Intent data)
	{
		// Only request code 130 with result code 131 is handled; cancelled or unrelated results
		// are ignored, as is an empty "path_key".
		if (requestCode == 130 && resultCode == 131)
		{
			String pickPath = data.getStringExtra("path_key");
			if (!TextUtils.isEmpty(pickPath))
				setDownloadDir(pickPath);
		}
	}
	
	public void attach(Activity activity)
	{
		this.activity = activity;
	}
	
	public void setDirChangeListener(DirChangeListener listener)
	{
		this.dirListener = listener;
	}
	
	public void showDirMenu()
	{
		if(activity != null)
		{
			// The external card path is looked up afresh each time the menu opens.
			showSelectMenu(AppPaths.getExtSdcardPath(activity));
		}
	}
}
