/*
 * Installs itself as the default uncaught exception handler and turns each crash into a dump file
 * and an HTTP report. On a crash, handleCrash shows a toast on a helper thread, saves the message
 * to the "crash" preferences and writes the stack to a dump file. It then starts a CrashReporter
 * thread that reads the file back and may post it and end the process, while the crashing thread
 * sleeps and then kills the process itself. reportLastCrash sends a dump left from an earlier run
 * without killing. init must be called first, because handleCrash and reportLastCrash read the
 * context it stores.
 */
package cn.elvetro.manga.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Looper;
import android.widget.Toast;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import cn.elvetro.manga.logic.AlphaBuildCheck;
import cn.elvetro.manga.logic.AppVersion;
import cn.elvetro.manga.logic.AppPaths;
import cn.elvetro.manga.logic.ChannelInfo;
import cn.elvetro.manga.logic.HttpHelper;
import cn.elvetro.manga.logic.NetworkState;
import cn.elvetro.manga.logic.VersionType;
import cn.elvetro.manga.md.model.json.KeyValue;
import cn.elvetro.manga.md.model.json.KeyValuePair;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private static CrashHandler instance;
	private Thread.UncaughtExceptionHandler defaultHandler;
	private Context context;
	private String toastMessage;

	public static CrashHandler getInstance() {
		if (instance == null) {
			instance = new CrashHandler();
		}
		return instance;
	}

	private CrashHandler() {
		toastMessage = "";
	}

	private String writeCrashDump(Throwable ex) {
		StringWriter errorMessage = new StringWriter();
		PrintWriter errorWriter = new PrintWriter(errorMessage);
		ex.printStackTrace(errorWriter);
		// Each cause in the chain is printed again after the full trace.
		for (Throwable cause = ex.getCause(); cause != null; cause = cause
				.getCause()) {
			cause.printStackTrace(errorWriter);
		}				
		
		// CrashReporter later cuts this "appver:<version> " prefix off at the first space to
		// recover the version.
		String dumpString = "appver:" + AppVersion.getVersion() + " " + errorMessage.toString();
		errorWriter.close();
		if(AlphaBuildCheck.isAlpha()) {
			AppLogger.error("buka", dumpString);
		}

		String dumpFile = null;
		try {
			dumpFile = AppPaths.getBugReportDir() + "buka.dmp";
			FileUtils.ensureParentDirExists(dumpFile);
			
			FileUtils.writeTextFile(dumpFile, dumpString);
		} catch(Exception e) {
			// Returns null when the file cannot be written; the dump text then survives only in
			// the alpha log.
			dumpFile = null;
		}

		return dumpFile;
	}

	/**
	 * Joins the pairs as key=value with "&" and URL-encodes only the values; one pair sdk, 30
	 * gives sdk=30. An empty list gives "", and an encoding failure gives null. Every element must
	 * be a KeyValuePair.
	 */
	private String toQueryString(List<KeyValue> params) {
		Iterator<KeyValue> pairs = params.iterator();
		String queryString = "";
		if(pairs.hasNext()) {
			KeyValuePair kvPair = (KeyValuePair) pairs.next();
		
			String key = new String();
			String value = new String();

			try {
				key = kvPair.getKey();
				value = URLEncoder.encode(kvPair.getValue(), "UTF8");
				queryString = String.format("%s=%s", key, value);

				while(pairs.hasNext()) {
					queryString += "&";

					kvPair = (KeyValuePair) pairs.next();
					key = kvPair.getKey();
					value = URLEncoder.encode(kvPair.getValue(), "UTF8");

					queryString += String.format("%s=%s", key, value);
				}
			} catch(UnsupportedEncodingException e) {
				queryString = null;
			}
		}

		return queryString;
	}

	private boolean postCrashReport(String dump, List<KeyValue> params, String ver) {
		// Here dump holds the query string from toQueryString. The trailing & lets tail follow,
		// giving ...?sdk=30&model=...&ver=...&channel=...&vertype=N.
		String url = String.format("%s?%s&", AppPaths.getBugReportUrl(), dump);
		String model = Build.MODEL;
		if(model == null) {
			model = "unknow";
		}

		model = URLEncoder.encode(model);
		
		String tail = String.format("model=%s&ver=%s&channel=%s&vertype=%d", model, ver, ChannelInfo.getChannel(), VersionType.getVerType());
		
		// The result is true if the first post or any retry succeeds, and false with no network or
		// when every host fails.
		boolean res = true;
		if(HttpHelper.post(url+tail, params).hasError) {
			boolean tryAgainSuccess = false;
			int level = NetworkState.getInstance().getNetworkType();
			// After a failure, with a network (level not 0) it retries on each other host in
			// csHosts. The last host tried stays set in AppPaths even if every retry fails.
			if(level != 0) {
				String currentHost = AppPaths.getCsHost();
				String csHosts[] = AppPaths.csHosts;
				for(String host : csHosts) {
					if(!host.equals(currentHost)) {
						AppPaths.setCsHost(host);
						// Rebuilt after each setCsHost call so that getBugReportUrl is read again
						// for the new host.
						url = String.format("%s?%s&", AppPaths.getBugReportUrl(), dump);
						if(!HttpHelper.post(url+tail, params).hasError) {
							tryAgainSuccess = true;
							break;
						}
					}
				}
			}

			if(!tryAgainSuccess) {
				res = false;
			}
		}

	    return res;
	}
	
	private void reportCrash(String dump, String cause, boolean isKillOnSuccess) {
		CrashReporter reporter = new CrashReporter(dump, cause, isKillOnSuccess);
		reporter.start();
	}	

	private void reportSavedCrash(String cause, boolean isKillOnSuccess) {
		String dumpFile = getDumpPath();
		reportCrash(dumpFile, cause, isKillOnSuccess);
	}

	private boolean handleCrash(Thread thread, Throwable ex) {
		if (ex != null) {
			ThrowableExtension.printStackTrace(ex);
			String cause = ex.getLocalizedMessage();
			new Thread() {
				@Override
				public void run() {
					// Toast needs a Looper on its thread; loop() then blocks this helper thread so
					// the toast can show while the crashing thread is stalled.
					Looper.prepare();
					
					Toast.makeText(context, toastMessage, Toast.LENGTH_LONG).show();
					
					Looper.loop();
				}
			}.start();

			SharedPreferences sp = context.getSharedPreferences("crash", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			editor.putString("cause", ex.getLocalizedMessage());
			// commit writes synchronously, so the cause is stored before the process is killed;
			// reportLastCrash reads it back.
			editor.commit();

			writeCrashDump(ex);
			reportSavedCrash(cause, true);
		}
		// Returns true even for a null exception, so uncaughtException always takes its else
		// branch.
		return true;
	}

	private String getDumpPath() {
		String bugDir = AppPaths.getBugReportDir();
		String dumpFile = bugDir + "buka.dmp";

		return dumpFile;
	}

	public void init(Context ctx, String message) {
		context = ctx;
		toastMessage = message;
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	public void reportLastCrash() {
		SharedPreferences sp = context.getSharedPreferences("crash", Context.MODE_PRIVATE);
		String cause = sp.getString("cause", "");
		
		reportSavedCrash(cause, false);
	}
	
	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		if (!handleCrash(thread, ex) && defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		} else {
			try {
				// Sleeps up to 100 seconds. CrashReporter ends the process sooner only when it
				// gets as far as posting; otherwise the kill below runs once the sleep ends.
				Thread.sleep(100000);
			} catch (InterruptedException e) {
			}

			android.os.Process.killProcess(android.os.Process.myPid());

			System.exit(10);
		}
	}
	
	class CrashReporter extends Thread {
		public CrashReporter(String dump, String cc, boolean rrr) {
			dumpPath = dump;
			cause = cc;
			killAfterReport = rrr;
		}		
		
		@Override
		public void run() {
			super.run();

			// Sends only on a fixed network or Wi-Fi (level 5 or above). A missing path or an empty dump sends nothing.
			if (dumpPath != null && NetworkState.getInstance().getNetworkType()>=5) {
				String dumpStackInfo = FileUtils.readFileText(dumpPath);
				if (!dumpStackInfo.equals("")) {
					String dumpWrapInfo = null;
					String vin = "";
					try {
						int endAppVer;
						// Recovers the version that writeCrashDump wrote. For "appver:X rest" the
						// text before the first space is "appver:X", and substring(7) skips the
						// seven-character prefix to give X. Any other start gives "0".
						if(dumpStackInfo.startsWith("appver:") && (endAppVer = dumpStackInfo.indexOf(" ")) > -1) {
							String appVer = dumpStackInfo.substring(0, endAppVer);
							vin = appVer.substring(7, appVer.length());
						} else {
							vin = "0";
						}
						
						dumpWrapInfo = URLEncoder.encode(dumpStackInfo, "UTF8");
						
						if(cause!=null) {
							// cause is encoded in place, so from here on the field holds the
							// encoded form.
							cause = URLEncoder.encode(cause, "UTF8");
						} else {
							cause = "";
						}
					} catch (UnsupportedEncodingException e) {
						dumpWrapInfo = null;
					}

					if(dumpWrapInfo != null) {
						List<KeyValue> queries = new ArrayList<KeyValue>();
						// Only the SDK level goes into the URL query; the cause and the encoded
						// stack are sent as post parameters.
						queries.add(new KeyValuePair("sdk", Integer.toString(SystemInfo.getSdkVersion())));
						
						String querystring = toQueryString(queries);

						List<KeyValue> params = new ArrayList<KeyValue>();
						params.add(new KeyValuePair("cause", cause));						
						params.add(new KeyValuePair("stack", dumpWrapInfo));						
						boolean ok = postCrashReport(querystring, params, vin);

						if (ok) {
							FileUtils.deleteTreeQuietly(dumpPath);
						}

						// The kill runs whether or not the post succeeded; only the file deletion
						// depends on ok.
						if(killAfterReport) {
							android.os.Process.killProcess(android.os.Process.myPid());
							System.exit(10);
						}
					}
				}
			}
		}

		String dumpPath;
		String cause;
		boolean killAfterReport;
	}
}
