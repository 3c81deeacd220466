/*
 * Checks a server config for a newer app version, offers it in a dialog, then downloads, verifies
 * and installs the package. checkUpdate first tests the network and the unknown-sources setting,
 * then starts a CheckUpdateTask that fetches the config in the background and, in manual mode,
 * shows a progress dialog. Accepting the update dialog starts a DownloadApkTask, which reuses a
 * cached package when its size and MD5 match. Otherwise it downloads the package and rechecks the
 * MD5 before handing the file to the installer. The outer auto field, set on each checkUpdate
 * call, is read by both tasks to decide which dialogs to show.
 */
package cn.elvetro.manga.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.provider.Settings;

import cn.elvetro.manga.logic.AppPaths;
import cn.elvetro.manga.logic.ApiClient;
import cn.elvetro.manga.logic.DefaultsHolder;
import cn.elvetro.manga.logic.SettingsPrefs;
import cn.elvetro.manga.logic.StatReporter;
import cn.elvetro.manga.logic.UpdateCheckResponse;
import cn.elvetro.manga.logic.NetworkState;
import cn.elvetro.manga.util.BaseAsyncTask;
import cn.elvetro.manga.util.HttpDownloader;
import cn.elvetro.manga.util.IntentUtil;
import cn.elvetro.manga.util.Md5Util;
import cn.elvetro.manga.util.PackageUtils;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AppUpdater {
	
	/**
	 * Bit set of failed prerequisites: 1 means no network, 2 means installing from unknown sources
	 * is not allowed.
	 */
	class CheckResult {
		public int flags = 0;

		/**
		 * ORs the flag into flags and returns the accumulated set, so adding the same flag twice
		 * leaves it unchanged.
		 */
		public int addFlag(int flag) {
			flags |= flag;
			return flags;
		}
	};

	private CheckResult checkPrerequisites(Context context) {
		CheckResult checkResult = new CheckResult();

		boolean unknownSourcesAllowed = false, hasNetwork = true;
		
		NetworkState network = NetworkState.getInstance(); 
		int networkType = network.getNetworkType();
		
		// A network type of zero or below is treated as no connection.
		if(networkType <= 0) {
			hasNetwork = false;
		}

		// Reads the INSTALL_NON_MARKET_APPS secure setting with a default of 0, so a missing value
		// counts as not allowed.
		if(Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 0)>0) {
			unknownSourcesAllowed = true;
		}
		
		if (!hasNetwork) {
			checkResult.addFlag(1);
		}
		if (!unknownSourcesAllowed) {
			checkResult.addFlag(2);
		}
		
		return checkResult;
	}
	
	/**
	 * Offers the wireless settings screen; the dialog can't be dismissed by back or an outside
	 * touch, only by its buttons.
	 */
	private void showConnectError(Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		builder.setTitle(context.getResources().getString(R.string.updateErrorTitle));
		builder.setMessage(context.getResources().getString(R.string.updateErrorConnect));
		builder.setCancelable(false);

        builder.setPositiveButton(context.getResources().getString(R.string.updateWifiConfigBtn), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                IntentUtil.openWirelessSettings(context);
            }
        });

        builder.setNegativeButton(context.getResources().getString(R.string.btnCancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        
        builder.show();
	}
	
	/**
	 * The most recent check task, kept so a new check or cancelCheck can cancel one still running.
	 */
	CheckUpdateTask checkTask;

	/**
	 * 检查升级，如果 auto 为true, 为自动检查
	 */
	public void checkUpdate(Context context, boolean auto) {
		this.auto = auto;
		CheckResult checkResult = checkPrerequisites(context);

        // Cancels any earlier check so its result doesn't compete with the one started now.
        if (checkTask != null) {
            checkTask.cancel(true);
        }

		checkTask = new CheckUpdateTask(context);
		// Automatic checks give up silently on any failed prerequisite. A manual check stops with
		// the connection dialog only when flag 1 is set; with only flag 2 set it still runs.
		if (checkResult.flags != 0) {
			if (auto) {
				return;
			} else if ((checkResult.flags & 1) == 1) {
				showConnectError(context);
				return;
			} 
		}
		checkTask.execute();
 	}

    public void cancelCheck() {
        if(checkTask != null) {
            checkTask.cancel(true);
        }
    }

	/**
	 * Background update check: the config fetch and version comparison run in doInBackground, and
	 * onPostExecute picks a dialog from hasUpdate, cancelled and the outer auto flag. Per-task
	 * fields keep one run's results apart from another's.
	 */
	class CheckUpdateTask extends BaseAsyncTask<Void,Void,Void> {

		private Context context = null;
		private boolean hasUpdate = false;
		/**
		 * Set when the user backs out of the manual progress dialog; handleResult then shows
		 * nothing.
		 */
		private boolean cancelled = false;
		private ProgressDialog progressDialog;
		private UpdateCheckResponse updateInfo;
		/**
		 * Change log text built by checkInBackground and shown in the update dialog; it stays
		 * empty when the config has no entries.
		 */
		private String notes = "";

		CheckUpdateTask(Context context){
			this.context = context;
		}
		
		/**
		 * File size is shown in megabytes: a fileSize of 5242880 gives 5242880/1024/1024 = 5.0.
		 */
		private void showUpdateDialog() {
			String msg = context.getResources().getString(R.string.updateContentMain,
                            updateInfo.info.versionName,
                            ((float)updateInfo.info.fileSize)/1024/1024,
                            notes);

			AlertDialog.Builder builder = new AlertDialog.Builder(context);

			builder.setTitle(context.getResources().getString(R.string.updateTitle));
			builder.setMessage(msg);
			builder.setCancelable(false);

			builder.setPositiveButton(context.getResources().getString(R.string.updateBtn), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					new DownloadApkTask(CheckUpdateTask.this.context, CheckUpdateTask.this.updateInfo).execute();
				}
			});

			builder.setNegativeButton(context.getResources().getString(R.string.btnCancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
				}
			});
			
			// Backing out of an automatic prompt stores today's date as yyyy-MM-dd;
			// checkInBackground compares against it to hold back the next automatic prompt.
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					if(auto) {
						SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
						Date date = new Date();
						String dateStr = df.format(date).toString();
						SettingsPrefs.getInstance().setLastUpdateTips(CheckUpdateTask.this.context, dateStr);
					}
				}
			});

			builder.show();
		}
		
		private void showLatestTips() {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);

			builder.setCancelable(false);

			builder.setMessage(context.getResources().getString(R.string.updateLatestTips));
            builder.setPositiveButton(context.getResources().getString(R.string.btnOk), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            
            builder.show();			
		}
		
		/**
		 * Runs off the main thread. An update is offered when the remote versionCode is greater
		 * than the installed one; a null response leaves hasUpdate false.
		 */
		protected Void checkInBackground(Void... params) {
			ApiClient client = new ApiClient();
			
			int currentVersion = StatReporter.getInstance().getVersionCode();
			
			updateInfo = client.fetchConfig(auto);

			if (updateInfo != null) {
				if (auto) {
					// Only automatic checks copy the config's default value into the shared
					// DefaultsHolder.
					DefaultsHolder.getInstance().defaultValue = updateInfo.defaults.value;
				}
				
				if (updateInfo.info.versionCode > currentVersion) {
					if(auto) {
						// Automatic prompts are throttled by whole days since the last dismissed
						// prompt. A date stored three days ago gives diff 3 and a prompt; one
						// stored a day ago gives diff 1 and a silent return. An unparsable stored
						// date skips the throttle.
						long diff = 0L;
						Date previousDate, curDate;
						
						SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
						String strPreviousDate = SettingsPrefs.getInstance().getLastUpdateTips(context);
						String strCurDate = df.format(new Date()).toString();
						
						try {
							previousDate = df.parse(strPreviousDate);
							curDate = df.parse(strCurDate);
							diff = (curDate.getTime() - previousDate.getTime()) / (1000 * 60 * 60 * 24);
						} catch(ParseException e) {
							 hasUpdate = true;
						}
						
						if (diff > 2) {
							hasUpdate = true;
						}
						else if (!hasUpdate) {
							return null;
						}
					}
					// Manual checks reach this point without any throttling.
					hasUpdate = true;
					
					// Each entry is added on its own line, then the whole block is wrapped in the
					// updateContentSub format; if that format fails, the unwrapped lines are kept.
					if (updateInfo.info.changeLogs.length > 0) {
						for (String tip : updateInfo.info.changeLogs) {
							notes += String.format("\n%s", tip);
						}
						try {
							notes = context.getResources().getString(R.string.updateContentSub, notes);
						} catch(Resources.NotFoundException e) {
                            ThrowableExtension.printStackTrace(e);
						}
						catch(Exception e) {
                            ThrowableExtension.printStackTrace(e);
						}
					}
				}
			}
			
			return null;
		}
		
		/**
		 * The progress dialog exists only for manual checks, so it is dismissed only then.
		 * Automatic checks with no update stay silent, while manual ones report that the app is up
		 * to date.
		 */
		protected void handleResult(Void result) {
			if (!auto) 
				progressDialog.dismiss();
            if (cancelled)
            	return;
			if (hasUpdate) {
				showUpdateDialog();
			} else if (!auto){
				showLatestTips();
			}
		}

		@Override
		protected void onPreExecute() {
			// No progress dialog is made for automatic checks; handleResult relies on this by
			// skipping dismiss when auto is true.
			if (!auto) {
				progressDialog = new ProgressDialog(context);
	            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						cancelled = true;
					}
				});
	            progressDialog.setTitle(context.getResources().getString(R.string.updateCheckTitle));
	            progressDialog.setMessage(context.getResources().getString(R.string.updateCheckTips));
	            progressDialog.setIndeterminate(false);
	            progressDialog.setCancelable(true);
	            progressDialog.setCanceledOnTouchOutside(false);
	            progressDialog.show();
			}
		}		
		
		@Override
		protected void onPostExecute(Void result) {
			handleResult(result);
		}

		@Override
		protected Void doInBackground(Void... params) {
			return checkInBackground(params);
		}

	}
	
	/**
	 * Downloads the package with a horizontal progress dialog and installs it. onPreExecute sets
	 * up the target file and the dialog before download runs in the background. Progress callbacks
	 * from HttpDownloader move the bar, and onPostExecute either installs the file or shows an
	 * error.
	 */
	class DownloadApkTask extends BaseAsyncTask<Void, Void, Integer> implements HttpDownloader.ProgressListener {
		
		private Context context = null;
		UpdateCheckResponse updateInfo = null;
		ProgressDialog progressDialog = null;
		
		File apkFile = null;
		
		DownloadApkTask(Context context, UpdateCheckResponse result){
			this.context = context;
			this.updateInfo = result;
		}
		
		/**
		 * Codes 0, 5 and 6 show no dialog and 2 shows the connection message. Any other code,
		 * including -1 from a failed checksum, shows the file error. Retry starts a fresh task
		 * with the same update info.
		 */
		private void showError(final int code) {
			
			AlertDialog.Builder builder = new AlertDialog.Builder(context);

			builder.setTitle(context.getResources().getString(R.string.updateErrorTitle));

			switch (code) {
			case 2:
				builder.setMessage(context.getResources().getString(R.string.updateErrorConnect));
				break;

			case 0:
			case 5:
			case 6:
				return;

			default:
				builder.setMessage(context.getResources().getString(R.string.updateErrorFile));
				break;
			}
			builder.setCancelable(false);

            builder.setPositiveButton(context.getResources().getString(R.string.btnRetry), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    (new DownloadApkTask(DownloadApkTask.this.context, DownloadApkTask.this.updateInfo)).execute();
                }
            });

            builder.setNegativeButton(context.getResources().getString(R.string.btnCancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            
            builder.show();
		}

		/**
		 * Returns 0 on success, -1 when the downloaded file's MD5 doesn't match, and otherwise the
		 * downloader's own code.
		 */
		protected Integer download(Void... params) {
			
			int retErr;
			
			// A previously downloaded file is reused only if its length equals fileSize and its
			// MD5 matches ignoring case; onFinished then fills the bar without any network access.
			if (apkFile.exists() && (int)apkFile.length() == updateInfo.info.fileSize) {
				String md5 = Md5Util.md5File(apkFile.getPath());
				if (md5.equalsIgnoreCase(updateInfo.info.md5)) {
					onFinished(0,0,null,null);
					return 0;
				}
			}
			
			// Any leftover file that failed those checks is removed before downloading afresh.
			apkFile.delete();
			retErr = HttpDownloader.downloadToFile(updateInfo.info.downloadUrl, apkFile.getPath(), false, this, null);
			
			if (retErr == 0) {
				String md5 = Md5Util.md5File(apkFile.getPath());
				// A null checksum counts as a mismatch; the bad file is deleted so the next
				// attempt won't try to reuse it.
				if (md5 == null || !md5.equalsIgnoreCase(updateInfo.info.md5)) {
					apkFile.delete();
					return -1;
				}
			}
			
			return retErr;
		}
		
		@Override
		public void onFinished(long contentLength, int httpCode, String sUrl, String sNewAddress) {
			// Fills the bar to fileSize, its maximum.
			progressDialog.setProgress(updateInfo.info.fileSize);
		}
		
		/**
		 * Runs on the main thread after download; the result code decides between installing and
		 * showError.
		 */
		protected void onDownloadFinished(Integer error) {
			super.onPostExecute(error);
			
			progressDialog.dismiss();
			
			if (error == 0) {
				PackageUtils.installApk(context, apkFile.getAbsolutePath());
			} else {
				showError(error);
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			// The package is always written to the same path under the uplive directory, which
			// lets download find and reuse a complete earlier copy.
			String str = String.format("%s/%s", AppPaths.getUpliveDir(), "mangaapp.apk");
			apkFile = new File(str);
			
			progressDialog = new ProgressDialog(context);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setMessage(context.getResources().getString(R.string.updateDownloadTips));
            progressDialog.setIndeterminate(false);
            // The bar's maximum is fileSize, so onProgress values are expected in the same units.
            progressDialog.setMax(updateInfo.info.fileSize);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Backing out of the dialog cancels the task with interruption.
					cancel(true);
				}
			});
            progressDialog.setProgress(0);
            progressDialog.show();
		}

		@Override
		public boolean onStart(int nTid, int cbSize, String sFileName) {
			progressDialog.setProgress(0);
			return true;
		}

		@Override
		public boolean onProgress(int val, String sFileName) {
			progressDialog.setProgress(val);
			return true;
		}

		@Override
		protected Integer doInBackground(Void... params) {
			return download(params);
		}

		@Override
		protected void onPostExecute(Integer result) {
			onDownloadFinished(result);
		}
		
	}

	/**
	 * Written by checkUpdate and read by both inner tasks; false until the first call.
	 */
	private boolean auto = false;

}
