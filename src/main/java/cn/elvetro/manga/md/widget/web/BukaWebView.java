package cn.elvetro.manga.md.widget.web;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebSettings.LayoutAlgorithm;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import cn.elvetro.manga.util.BaseAsyncTask;
import cn.elvetro.manga.util.IntentUtil;
import cn.elvetro.manga.util.LoginExpiredHandler;
import cn.elvetro.manga.util.UserAgentUtils;
import cn.elvetro.manga.logic.ApiClient;
import cn.elvetro.manga.logic.AppPaths;
import cn.elvetro.manga.logic.ControlInfo;
import cn.elvetro.manga.logic.ReplyInfo;
import cn.elvetro.manga.logic.ShareInfo;
import cn.elvetro.manga.logic.LinkLauncher;
import cn.elvetro.manga.logic.ReferConstants;
import cn.elvetro.manga.logic.UserSession;
import cn.elvetro.manga.logic.LinkOpener;
import cn.elvetro.manga.md.activity.ActivityUserLogin;
import cn.elvetro.manga.md.dialog.ShareDialog;
import cn.elvetro.manga.md.sync.ProgressReporter;
import cn.elvetro.manga.md.model.RedirectResult;
import cn.elvetro.manga.md.model.order.ContinueReadEvent;
import cn.elvetro.manga.md.model.order.LoginFinishedEvent;
import cn.elvetro.manga.md.model.order.VipChangedEvent;
import cn.elvetro.manga.md.widget.NestedScrollWebView;
import cn.elvetro.wbk.ui.R;

import com.facebook.binaryresource.BinaryResource;
import com.facebook.binaryresource.FileBinaryResource;
import com.facebook.cache.common.CacheKey;
import com.facebook.common.executors.UiThreadImmediateExecutorService;
import com.facebook.common.memory.PooledByteBuffer;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.BaseBooleanSubscriber;
import com.facebook.datasource.BaseDataSubscriber;
import com.facebook.datasource.DataSource;
import com.facebook.datasource.DataSubscriber;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.cache.DefaultCacheKeyFactory;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.core.ImagePipelineFactory;
import com.facebook.imagepipeline.request.ImageRequest;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BukaWebView extends NestedScrollWebView {
	/**
	 * Last link accepted by loadPageForced; while it is set and the last load did not fail,
	 * loadPage calls are ignored.
	 */
	private String currentUrl;

	/**
	 * Referer of the current page; it is handed to LinkOpener for buka links and reused for the
	 * page loaded after web OAuth.
	 */
	private String referer;

	/**
	 * Picture URLs set by page script; the writer and the snapshot taken for links both lock on
	 * the list itself, and loadPicture indexes into it.
	 */
	private List<String> galleryPictures = new ArrayList<>();

	private BukaWebClient webClient;

	private LoadListener loadListener;
	/**
	 * Set by onReceivedError and cleared only when a new page or HTML is loaded; while it is set,
	 * onPageFinished reports nothing and loadPage accepts a new link.
	 */
	private boolean loadFailed = false;
	private JsCallbackListener jsListener;
	private ProgressDialog progressDialog;
	private LoginTask loginTask;
	private ProgressReporter progressReporter;
	private HistoryUpdater historyUpdater;
	private String pendingOauthQuery;
	/** The page onPageStarted last told of; the bridges answer only the app's own pages. */
	private volatile String pageUrl;

	/**
	 * Bridge registered as "app"; its methods are called on the WebView's JavaScript thread, not
	 * on the UI thread.
	 */
	private class AppJavaScriptInterface {
		@JavascriptInterface
		public boolean isUserValid() {
			return AppPaths.isAppPage(pageUrl) && UserSession.getInstance().isLoggedIn();
		}

		/**
		 * Dispatches on msgId: 1 launches the parsed control target, 2 hands a parsed reply to
		 * jsListener, and 3 opens a share dialog; other ids and content that fails to parse are
		 * ignored.
		 */
		@JavascriptInterface
		public void onMsg(int msgId, String msgContent) {
			if (!AppPaths.isAppPage(pageUrl)) return;
			if (msgId == 1) {
				ControlInfo info = ControlInfo.parse(msgContent);
				if (info != null) {
					LinkLauncher.launchWithBundle(getContext(), info.ctrlType, info.ctrlParam, ReferConstants.H, "", "", 0);
				}
			} else if (msgId == 2) {
				ReplyInfo info = ReplyInfo.parse(msgContent);
				if (info != null && jsListener != null) {
					jsListener.onReply(info);
				}
			} else if (msgId == 3) {
				final ShareInfo info = ShareInfo.parse(msgContent);
				if (info != null) {
					// The dialog is built on the UI thread through post, because this bridge call
					// arrives on another thread.
					post(new Runnable() {
						@Override
						public void run() {
							ShareDialog s = new ShareDialog(getContext(), ReferConstants.H, "");
							s.setShareTitle(getResources().getString(R.string.share));
							s.setShareContent(info.title, info.text, info.url, info.image);
							s.show();
						}
					});
				}
			}
		}

		@JavascriptInterface
		public void onFinish(String command) {
			if (!AppPaths.isAppPage(pageUrl)) return;
			if (jsListener != null) {
				jsListener.onFinish(command);
			}
		}

		/**
		 * Returns a JSON array of name and package entries for installed packages whose metadata
		 * holds both BK_SUPPLIER_ID and BK_GAME_ID, e.g. one such app gives
		 * [{"name":"Label","pkg":"com.example.game"}]; pages outside the app get "[]".
		 */
		@JavascriptInterface
		public String getInstalledGames() {
			if (!AppPaths.isAppPage(pageUrl)) return "[]";
			JSONArray jsonArray = new JSONArray();
			PackageManager pm = getContext().getPackageManager();
			List<PackageInfo> list = pm.getInstalledPackages(PackageManager.GET_META_DATA);
			try {
				for (PackageInfo info : list) {
					Bundle b = info.applicationInfo.metaData;
					if (b != null) {
						Object s = b.get("BK_SUPPLIER_ID");
						Object g = b.get("BK_GAME_ID");
						if (s != null && g != null) { 
							String appName = getContext().getPackageManager()
									.getApplicationLabel(info.applicationInfo).toString();
							String pkgName = info.applicationInfo.packageName;
							JSONObject map = new JSONObject();
							map.put("name", appName);
							map.put("pkg", pkgName);
							jsonArray.put(map);
						}
					}
				}
			} catch (JSONException e) {
				// A JSON error ends the loop early, and the entries added so far are still
				// returned.
				e.printStackTrace();
			}
			return jsonArray.toString();
		}

		@JavascriptInterface
		public void onSignedIn(long signInTime) {
			if (!AppPaths.isAppPage(pageUrl)) return;
			UserSession.getInstance().getUserInfo().setSignInTime(signInTime);
			UserSession.getInstance().saveUserToken(getContext());
		}
	}

	/**
	 * Receives the start and finish of each load; errorCode 0 comes from onPageFinished without an
	 * error, and any other value comes from onReceivedError.
	 */
	public interface LoadListener {
		void onLoadStarted(BukaWebView view);
		void onLoadFinished(BukaWebView view, int errorCode);
	}

	/**
	 * Carries the bytes out of the pipeline callback to the thread waiting in fetchCachedImage.
	 */
	private class ImageBytesHolder {
		private byte[] bytes;

		public void setBytes(byte[] data) {
			bytes = data;
		}

		public byte[] getBytes() {
			return bytes;
		}
	}

	private class BukaWebViewClient extends WebViewClient {
		/**
		 * Handles a cache URL with an empty path: it fetches the encoded image named by the src
		 * query parameter and blocks until the pipeline delivers or fails. The pooled buffer is
		 * copied into a plain array, and its reference is closed in finally so the pool gets it
		 * back even if reading throws. Returns null when no bytes arrived, which lets the WebView
		 * load the request itself.
		 */
		private WebResourceResponse fetchCachedImage(Uri url) {
			WebResourceResponse response = null;
			String parameter = url.getQueryParameter("src");
			ImageRequest request = ImageRequest.fromUri(parameter);
			ImageBytesHolder holder = new ImageBytesHolder();
			final Object lock = new Object();
			final boolean[] done = {false};
			DataSource<CloseableReference<PooledByteBuffer>> dataSource = Fresco.getImagePipeline()
					.fetchEncodedImage(request, null);

			dataSource.subscribe(
					new BaseDataSubscriber<CloseableReference<PooledByteBuffer>>() {
						@Override
						protected void onNewResultImpl(
								DataSource<CloseableReference<PooledByteBuffer>> dataSource) {
							// Only the finished result is used; intermediate results leave the
							// waiter blocked.
							if (dataSource.isFinished()) {
								CloseableReference<PooledByteBuffer> result = dataSource
										.getResult();
								if (result != null) {
									try {
										PooledByteBuffer buffer = result.get();
										int size = buffer.size();
										byte[] bytes = new byte[size];
										buffer.read(0, bytes, 0, size);
										holder.setBytes(bytes);
									} finally {
										result.close();
									}
								}

								// Wakes the waiting thread whether or not any bytes were read.
								synchronized (lock) {
									done[0] = true;
									lock.notifyAll();
								}
							}
						}

						@Override
						protected void onFailureImpl(
								DataSource<CloseableReference<PooledByteBuffer>> dataSource) {
							synchronized (lock) {
								done[0] = true;
								lock.notifyAll();
							}
						}
					},

					UiThreadImmediateExecutorService.getInstance());

			// Block the request thread until the image pipeline delivers or fails
			try {
				synchronized (lock) {
					// The loop guards against spurious wakeups, and done is read and written only
					// while holding the lock.
					while (!done[0]) {
						lock.wait();
					}
				}
			} catch (InterruptedException e1) {
				// An interrupt ends the wait early; the holder may still be empty then, which
				// gives a null response.
				e1.printStackTrace();
			}

			byte[] data = holder.getBytes();
			if (data != null && data.length > 0) {
				response = new WebResourceResponse("image/*", "UTF-8",
						new ByteArrayInputStream(data));
			}

			return response;
		}

		/**
		 * Looks up the disk cache entry for the src parameter; returns null when src is empty or
		 * the entry is not a plain file.
		 */
		private File findCachedImageFile(Uri url) {
			String src = url.getQueryParameter("src");
			if (TextUtils.isEmpty(src)) {
				return null;
			}
			CacheKey cacheKey = DefaultCacheKeyFactory.getInstance()
					.getEncodedCacheKey(ImageRequest.fromUri(src), null);
			BinaryResource resource = ImagePipelineFactory.getInstance()
					.getMainFileCache().getResource(cacheKey);
			if (!(resource instanceof FileBinaryResource)) {
				return null;
			}
			return ((FileBinaryResource) resource).getFile();
		}

		@Override
		public void doUpdateVisitedHistory(WebView view, String url,
				boolean isReload) {
			if (webClient != null) {
				webClient.onHistoryUpdated(view, url, isReload);
			}
		}

		@Override
		public void onFormResubmission(WebView view, Message dontResend,
				Message resend) {
			// Always resends the form data instead of asking the user.
			resend.sendToTarget();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			if (webClient != null) {
				webClient.onPageFinished(view, url);
			}
			// Success is reported as code 0 only when no error was seen since the last reset, so a
			// failed load is not reported a second time.
			if (!loadFailed && loadListener != null) {
				loadListener.onLoadFinished(BukaWebView.this, 0);
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Recorded first, so that every bridge checks against the page that is now loading.
			pageUrl = url;
			if (loadListener != null) {
				loadListener.onLoadStarted(BukaWebView.this);
			}
		}
		
		@Override
		public void onReceivedError(final WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			loadFailed = true;
			if (loadListener != null) {
				loadListener.onLoadFinished(BukaWebView.this, errorCode);
			}
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view,
				String url) {
			WebResourceResponse r = null;
			Uri uri = Uri.parse(url);
			if ("bukawebimagecache".equals(uri.getScheme())) {
				String path = uri.getPath();
				if (TextUtils.isEmpty(path)) {
					r = fetchCachedImage(uri);
				} else {
					try {
						File file = new File(path);
						File cachedFile = findCachedImageFile(uri);
						// The file is served only if it exists and its canonical path equals that
						// of the cache file for the same src; a path that differs from that entry
						// gets no response.
						if (cachedFile != null && file.exists()
								&& file.getCanonicalPath().equals(cachedFile.getCanonicalPath())) {
							FileInputStream fin;
							fin = new FileInputStream(file);
							r = new WebResourceResponse("image/*", "UTF-8", fin);
						}
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
			}

			return r;
		}

		/**
		 * The BukaWebClient decides first; http and https then stay in the WebView. buka links are
		 * always consumed, with web_oauth going to loginThenLoad and other hosts to LinkOpener
		 * along with a gallery snapshot. Any other scheme opens a VIEW intent only when some app
		 * resolves it; otherwise the WebView tries to load it.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean result = false;
			if (!TextUtils.isEmpty(url)) {
				if (webClient != null) {
					result = webClient.shouldOverrideUrl(view, url);
				}
				if (!result) {
					Uri uri = Uri.parse(url);
					String scheme = uri.getScheme();
					if (!"http".equals(scheme) && !"https".equals(scheme)) {
						if ("buka".equals(scheme)) {
							String host = uri.getHost();
							if ("web_oauth".equals(host)) {
								String param = uri.getQuery();
								if (!TextUtils.isEmpty(param)) {
									loginThenLoad(param);
								}
							} else {
								String[] pictures;
								// Copied under the list's lock because page script may replace the
								// list at the same time.
								synchronized (galleryPictures) {
									pictures = galleryPictures.toArray(new String[galleryPictures.size()]);
								}
								LinkOpener.openLink(getContext(), url,
										ReferConstants.T, "", referer,
										pictures);
							}
							result = true;
						} else {
							Intent e = new Intent("android.intent.action.VIEW");
							e.setData(uri);
							if (IntentUtil.canResolveIntent(
									getContext(), e)) {
								getContext().startActivity(e);
								result = true;
							}
						}
					}
				}
			}
			return result;
		}
	}
	
	private class BukaWebChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// Network images are blocked in initHelper and unblocked once progress reaches 100, so
			// page text loads before the pictures.
			if (newProgress >= 100 && getSettings().getBlockNetworkImage()) {
				getSettings().setBlockNetworkImage(false);
			}
			if (webClient != null) {
				webClient.onProgressChanged(view, newProgress);
			}
		}

		@Override
		public void onReceivedTitle(WebView view, String title) {
			if (webClient != null) {
				webClient.onTitleReceived(view, title);
			}
		}
	}

	private class DownloadHandler implements DownloadListener {
		@Override
		public void onDownloadStart(String url, String userAgent,
				String contentDisposition, String mimetype, long contentLength) {
			// Every download URL is handed to a VIEW intent; if no app resolves it, nothing
			// happens.
			Intent i = new Intent("android.intent.action.VIEW",
					Uri.parse(url));
			if (IntentUtil.canResolveIntent(getContext(), i)) {
				getContext().startActivity(i);
			}
		}
	}

	private class ArticleJavaScriptInterface {
		/**
		 * The page asks for gallery picture index, and the answer arrives later through the page
		 * function named by callback.
		 */
		@JavascriptInterface
		public void loadPicture(int index, int status, String callback) {
			if (!AppPaths.isAppPage(pageUrl)) return;
			loadPictureAt(index, callback);
		}

		@JavascriptInterface
		public void setGalleryPictures(String[] imageUrls) {
			if (!AppPaths.isAppPage(pageUrl)) return;
			if (imageUrls != null) {
				synchronized (galleryPictures) {
					galleryPictures.clear();
					Collections.addAll(galleryPictures, imageUrls);
				}
			}
		}
	}

	private class ReaderJavaScriptInterface {
		/**
		 * Saves reading progress 500 ms after the last call for the same manga and cancels a save
		 * for that manga that is still pending; e.g. three calls within 500 ms for manga 7 save
		 * only the last page. A pending save for another manga is not cancelled and still runs.
		 */
		@JavascriptInterface
		public void doUpdateHistory(int mangaId, int chapterId,
				String chapterTitle, int pageIndex) {
			if (!AppPaths.isAppPage(pageUrl)) return;
			if (historyUpdater != null && historyUpdater.getBookId() == mangaId) {
				removeCallbacks(historyUpdater);
			}

			historyUpdater = new HistoryUpdater(mangaId, chapterId, chapterTitle,
					pageIndex);
			postDelayed(historyUpdater, 500);
		}

		@JavascriptInterface
		public void continueRead(int mangaId, int chapterId) {
			if (!AppPaths.isAppPage(pageUrl)) return;
			// Forwards the request to EventBus subscribers as a ContinueReadEvent.
			EventBus.getDefault().post(new ContinueReadEvent(mangaId, chapterId));
		}
	}

	public BukaWebView(Context context) {
		super(context);
		initHelper();
	}

	public BukaWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initHelper();
	}

	public BukaWebView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initHelper();
	}

	public static String toCacheUrl(String imageUrl) {
		String cacheUrl = "bukawebimagecache://" + imageUrl;
		return cacheUrl;
	}

	/**
	 * The bridges are registered under the names article, app and reader, which page script uses
	 * as global objects.
	 */
	private void initHelper() {
		WebSettings s = getSettings();
		s.setJavaScriptEnabled(true);
		s.setAppCacheEnabled(true);
		s.setCacheMode(WebSettings.LOAD_DEFAULT);
		s.setDatabaseEnabled(true);
		s.setDomStorageEnabled(true);
		s.setLayoutAlgorithm(LayoutAlgorithm.SINGLE_COLUMN);
		
		String userAgent = UserAgentUtils.buildUserAgent(s.getUserAgentString());
		s.setUserAgentString(userAgent);
		// Images stay blocked until BukaWebChromeClient sees progress 100.
		s.setBlockNetworkImage(true);
		setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

		BukaWebViewClient client = new BukaWebViewClient();
		setWebViewClient(client);

		BukaWebChromeClient chromeClient = new BukaWebChromeClient();
		setWebChromeClient(chromeClient);

		DownloadHandler downloadListener = new DownloadHandler();
		setDownloadListener(downloadListener);

		ArticleJavaScriptInterface articleJs = new ArticleJavaScriptInterface();
		addJavascriptInterface(articleJs, "article");

		AppJavaScriptInterface appJs = new AppJavaScriptInterface();
		addJavascriptInterface(appJs, "app");

		ReaderJavaScriptInterface readerJs = new ReaderJavaScriptInterface();
		addJavascriptInterface(readerJs, "reader");
	}

	/**
	 * A disk cache hit notifies the page at once, and a miss prefetches first; a failed check
	 * calls nothing, so the page callback never fires.
	 */
	private void checkDiskCache(final int index, final Uri url,
			final String jsonCall) {
		ImagePipeline imagePipeline = Fresco.getImagePipeline();
		DataSource<Boolean> inDiskCache = imagePipeline.isInDiskCache(url);
		final DataSubscriber<Boolean> subscriber = new BaseBooleanSubscriber() {
			@Override
			protected void onFailureImpl(DataSource<Boolean> dataSource) {
			}

			@Override
			protected void onNewResultImpl(boolean result) {
				if (result) {
					notifyCachedImage(index, url, jsonCall);
				} else {
					prefetchImage(index, url, jsonCall);
				}
			}
		};

		inDiskCache.subscribe(subscriber,
				UiThreadImmediateExecutorService.getInstance());
	}

	private void notifyCachedImage(final int index, final Uri url,
			final String jsonCall) {
		// Resolves the cache key the pipeline writes under; when no entry exists the path stays
		// empty, and the page gets a URL with no path, which fetchCachedImage serves.
		CacheKey cacheKey = DefaultCacheKeyFactory.getInstance()
				.getEncodedCacheKey(ImageRequest.fromUri(url), null);
		BinaryResource resource = ImagePipelineFactory.getInstance()
				.getMainFileCache().getResource(cacheKey);

		String absolutePath = "";
		if (resource != null) {
			File file = ((FileBinaryResource) resource).getFile();
			absolutePath = file.getAbsolutePath();
		}

		notifyImageReady(index, url, absolutePath, jsonCall);
	}

	private void notifyImageReady(int index, Uri url, String localPath,
			String jsonCall) {
		String callUrl = toCacheUrl(localPath) + "?src="
				+ URLEncoder.encode(url.toString());
		String methodCall = "javascript:" + jsonCall + "(" + index + ",'"
				+ callUrl + "')";
		loadUrl(methodCall);
	}

	private void loadPictureAt(int index, String jsonCall) {
		// Indexes outside the gallery and empty URLs are ignored, and the page gets no callback
		// for them.
		if (galleryPictures.size() > index) {
			String url = galleryPictures.get(index);
			if (!TextUtils.isEmpty(url)) {
				Uri uri = Uri.parse(url);
				checkDiskCache(index, uri, jsonCall);
			}
		}
	}

	/**
	 * The argument is the web_oauth query, not a page URL. When the user is logged in, LoginTask
	 * runs at once; otherwise the query is kept and the login screen opens, and onLoginFinishEvent
	 * resumes it.
	 */
	private void loginThenLoad(String url) {
		if (UserSession.getInstance().isLoggedIn()) {
			loginTask = new LoginTask(url);
			loginTask.executeTask(new Void[]{});
		} else {
			pendingOauthQuery = url;
			ActivityUserLogin.start(getContext());
		}
	}

	/**
	 * Exchanges the user's id and token plus the OAuth query for a redirect through ApiClient in
	 * doInBackground, and shows a non-cancelable dialog meanwhile.
	 */
	private class LoginTask extends BaseAsyncTask {
		private String url;

		/**
		 * The id and token are captured when the task is built, so a later session change does not
		 * reach a task already created.
		 */
		private int userId = UserSession.getInstance().getUserInfo().getUserId();

		private String token = UserSession.getInstance().getUserInfo().getToken();

		public LoginTask(String url) {
			this.url = url;
		}

		protected RedirectResult doLogin(Void... params) {
			RedirectResult val = new ApiClient().webOauth(userId, token, url);
			return val;
		}

		/**
		 * Dismisses the dialog, then loads redirectUrl forced when code is 0 or shows a failure
		 * toast otherwise; every result, null included, is then passed to LoginExpiredHandler.
		 */
		protected void onLoginResult(RedirectResult val) {
			super.onPostExecute(val);

			dismissLoadingDialog();
			if (val != null && val.code == 0) {
				loadPageForced(val.redirectUrl, referer, true);
			} else {
				Toast.makeText(getContext(), R.string.web_oauth_failed,
						Toast.LENGTH_SHORT).show();
			}

			LoginExpiredHandler.handleErrorResult(getContext(), val);
		}

		@Override
		protected Object doInBackground(Object[] objects) {
			return doLogin((Void[]) objects);
		}

		@Override
		protected void onPostExecute(Object val) {
			onLoginResult((RedirectResult) val);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showLoadingDialog();
		}
	}

	/**
	 * Loads only when no page was accepted yet or the last load failed; e.g. loadPage(a) followed
	 * by loadPage(b) after a succeeds keeps a.
	 */
	public void loadPage(String link, String referer) {
		loadPageForced(link, referer, false);
	}

	/**
	 * force bypasses that check; resetting loadFailed before loadUrl lets onPageFinished report
	 * the new load.
	 */
	public void loadPageForced(String link, String referer, boolean force) {
		if (TextUtils.isEmpty(this.currentUrl) || loadFailed || force) {
			this.currentUrl = link;
			this.referer = referer;
			resetLoadFailed();
			loadUrl(link);
		}
	}

	private void resetLoadFailed() {
		loadFailed = false;
	}
	
	/**
	 * Skips the dialog when the host Activity is already destroyed, a check made only on API 17
	 * and up; the dialog is created once, indeterminate and not cancelable, and then reused.
	 */
	private void showLoadingDialog() {
		Context ctx = getContext();
		boolean showDialog = true;
		if (ctx != null && ctx instanceof Activity) {
			Activity a = (Activity) ctx;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				showDialog = !a.isDestroyed();
			}
		}
		if (showDialog) {
			if (progressDialog == null) {
				progressDialog = ProgressDialog.show(getContext(), null, getContext()
						.getString(R.string.web_oauth_doing), true, false);
			} else {
				progressDialog.show();
			}
		}
	}
	
	private void dismissLoadingDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	/**
	 * Loads markup with no base URL and leaves currentUrl unchanged, so a later loadPage still
	 * follows the currentUrl rule.
	 */
	public void loadHtml(String data) {
		resetLoadFailed();
		loadDataWithBaseURL(null, data, "text/html", "UTF-8", null);
	}

	/**
	 * Registration here pairs with the unregister in onDetachedFromWindow, so events reach the
	 * view only while it is attached.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		
		EventBus.getDefault().register(this);
		
		resumeWebView();
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		EventBus.getDefault().unregister(this);
		
		pauseWebView();

		if (progressReporter != null) {
			progressReporter.stopReporting();
		}
		
		if (loginTask != null) {
			loginTask.cancel(true);
		}
	}

	/**
	 * After login, replays a held web_oauth query once and tells the page through
	 * onUserLoginSuccess; if the user is still not logged in, the host Activity is closed.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onLoginFinishEvent(LoginFinishedEvent e) {
		if (UserSession.getInstance().isLoggedIn()) {
			if (!TextUtils.isEmpty(pendingOauthQuery)) {
				loginThenLoad(pendingOauthQuery);
				pendingOauthQuery = null;
			} 
			loadUrl("javascript:onUserLoginSuccess()");
		} else if (getContext() instanceof Activity) {
			((Activity) getContext()).finish();
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onVipSuccessFinishedEvent(VipChangedEvent e) {
		// The page reloads only when VIP was turned on; turning it off changes nothing.
		if (e.enabled) {
			reload();
		}
	}

	public void setBukaWebClient(BukaWebClient client) {
		webClient = client;
	}

	public void setJavaScriptInterfaceListener(JsCallbackListener c) {
		jsListener = c;
	}

	public void setLoadListener(LoadListener l) {
		loadListener = l;
	}

	public interface JsCallbackListener {
		void onFinish(String command);

		void onReply(ReplyInfo info);
	}

	/**
	 * Runnable posted with a delay by doUpdateHistory; page holds the chapter id and position
	 * holds the page index.
	 */
	private class HistoryUpdater implements Runnable {
		private int bookId;

		private int page;

		private String title;

		private int position;

		public HistoryUpdater(int mangaId, int chapterId, String chapterTitle,
				int pageIndex) {
			bookId = mangaId;
			page = chapterId;
			title = chapterTitle;
			position = pageIndex;
		}

		public int getBookId() {
			return bookId;
		}

		@Override
		public void run() {
			// Reuses the reporter for the same manga and creates a new one when the manga changes.
			if (progressReporter == null || progressReporter.getMangaId() != bookId) {
				progressReporter = new ProgressReporter(getContext(), bookId);
			}
			progressReporter.saveProgress(page, title, position, 0);
		}
	}
	
	// WebView.onPause is invoked through reflection
	private void pauseWebView() {
		// A failure to find or call the method is only printed, and the view goes on running.
		try {
			Method onPause = Class.forName("android.webkit.WebView").getMethod("onPause");
			onPause.invoke(this, (Object[]) null);
		} catch (IllegalAccessException
				| IllegalArgumentException
				| NoSuchMethodException
				| InvocationTargetException
				| ClassNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	// WebView.onResume is invoked through reflection
	private void resumeWebView() {
		try {
			Method onResume = Class.forName("android.webkit.WebView").getMethod("onResume");
			onResume.invoke(this, (Object[]) null);
		} catch (IllegalAccessException
				| IllegalArgumentException
				| NoSuchMethodException
				| InvocationTargetException
				| ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Downloads the image into the disk cache only, then hands the cached file path to the page; a
	 * failed prefetch calls nothing.
	 */
	private void prefetchImage(final int index, final Uri url, final String jsonCall) {
		ImageRequest imageRequest = ImageRequest.fromUri(url);
		ImagePipeline imagePipeline = Fresco.getImagePipeline();
		DataSource<Void> dataSource = imagePipeline.prefetchToDiskCache(imageRequest, null);
		BaseDataSubscriber<Void> dataSubscriber = new BaseDataSubscriber<Void>() {
			@Override
			protected void onNewResultImpl(DataSource<Void> dataSource) {
				boolean finished = dataSource.isFinished();
				// Only the finished result notifies, so the page is called once per prefetch.
				if (finished) {
					notifyCachedImage(index, url, jsonCall);
				}
			}

			@Override
			protected void onFailureImpl(DataSource<Void> dataSource) {

			}
		};

		Executor uiThreadExecutor = UiThreadImmediateExecutorService
				.getInstance();
		dataSource.subscribe(dataSubscriber, uiThreadExecutor);
	}
}
