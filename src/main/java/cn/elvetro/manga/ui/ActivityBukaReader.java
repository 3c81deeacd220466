/*
 * Runs the manga reader screen. It restores the saved reading position from the history table,
 * builds the reader, toolbar and overlay views, and feeds a PageStoreLoader with slot requests
 * whose key depends on read mode and image quality. Callbacks from the reader view, the loader,
 * the menus and EventBus ReadState events all update the same fields (chapterId, pageId, clipId,
 * pageCount, readMode); ReadLogger writes those fields back to history as a packed page value, and
 * progress uploads reuse them. reloadChapter is the one path that rebuilds the loader, and it must
 * run after readIntentExtras has created the views. Reading time, pages and chapters are gathered
 * across pause and resume and sent as a stat on destroy, or five minutes after a pause.
 */
package cn.elvetro.manga.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import cn.elvetro.common.display.ImageSampler;
import cn.elvetro.manga.cache.ImagePageProvider;
import cn.elvetro.manga.cache.PageStoreLoader;
import cn.elvetro.manga.cache.PageStore;
import cn.elvetro.manga.cache.ProgressListener;
import cn.elvetro.manga.cache.StripPageProvider;
import cn.elvetro.manga.logic.AppPaths;
import cn.elvetro.manga.logic.NetworkState;
import cn.elvetro.manga.logic.BookmarkDao;
import cn.elvetro.manga.logic.MangaHistoryTable;
import cn.elvetro.manga.logic.DownloadInfoDao;
import cn.elvetro.manga.logic.DownloadSync;
import cn.elvetro.manga.logic.StatReporter;
import cn.elvetro.manga.logic.MangaHistoryTable;
import cn.elvetro.manga.logic.ModeResolver;
import cn.elvetro.manga.logic.SettingsPrefs;
import cn.elvetro.manga.logic.ReadSyncManager;
import cn.elvetro.manga.logic.ReaderListeners;
import cn.elvetro.manga.logic.ReaderMenuItem;
import cn.elvetro.manga.logic.ReaderView;
import cn.elvetro.manga.logic.StatEvents;
import cn.elvetro.manga.logic.StringPair;
import cn.elvetro.manga.logic.UserSession;
import cn.elvetro.manga.md.dialog.ShareDialog;
import cn.elvetro.manga.md.image.ShareHelper;
import cn.elvetro.manga.md.image.ThreadUtils;
import cn.elvetro.manga.md.model.ChapterPayInfo;
import cn.elvetro.manga.md.model.ReadState;
import cn.elvetro.manga.md.model.json.KeyValue;
import cn.elvetro.manga.md.model.json.KeyValuePair;
import cn.elvetro.manga.md.widget.PayForChapterView;
import cn.elvetro.manga.util.BaseAsyncTask;
import cn.elvetro.manga.util.DisplayUtil;
import cn.elvetro.manga.util.FileUtils;
import cn.elvetro.manga.util.ImagePathUtil;
import cn.elvetro.manga.util.ShareIntentHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as the listener for the reader view's page, zoom, swipe and slot callbacks, for the network
 * prompt, for the recommendation view and for the menu command ids handled in onPageChanged. All
 * of those callbacks change the same position and mode fields.
 */
public class ActivityBukaReader extends BukaBaseActivity implements
		ReaderListeners.PageListener,
		NetworkDialogHelper.NetworkCallback,
		RecomAfterReadView.RecomAfterReadListener,
		PageEvents.PageEventListener {
	/**
	 * Replaced as a whole by reloadChapter whenever the chapter, mode or quality changes.
	 * applyReadMode sets its remove_border option and loadPage posts slot requests to it, so both
	 * assume it exists after the first reload.
	 */
	private PageStoreLoader imageLoader = null;

	private Dialog brightnessDialog = null;
	private Toast toast = null;
	/**
	 * Current layout mode id. 90 and 91 are placeholders that applyReadMode resolves to a concrete
	 * mode. Mode 1 pages by clip with readDirection 2. Modes 2, 4 and 5 are treated as scrolling
	 * list modes by reportCurrentPage and the pay-view scrolling helpers.
	 */
	private int readMode = 0;
	/**
	 * Upper 16 bits of the stored history read mode (see restoreState). A value of 9 remaps modes
	 * 5 and 2 in applyReadMode.
	 */
	private int recomReadMode = 0;

	private ViewBukaReader readerView = null;
	private ReaderMenuFull readerToolbar = null;
	private ViewRegionTips2 regionTips = null;
	private ViewReadInfo readInfoView = null;
	private RecomAfterReadView recomView = null;
	private ViewGroup rootView = null;
	private ViewBukaReaderLoading loadingView = null;

	private String mangaTitle;
	private String chapterTitle;
	private int mangaId;
	private int chapterId;

	/**
	 * Position within the chapter. pageId and clipId are packed as pageId << 16 | clipId for
	 * history, favorites and sync, so each must fit in 16 bits. pageCount is taken from
	 * onZoomChanged.
	 */
	private int pageCount;
	private int pageId;
	private int clipId;

	private OrientationListener orientationListener = null;
	private int requestedOrientation = 0;
	/**
	 * True holds the screen in portrait (modes 3, 5, 6 and 9 after applyReadMode). False allows
	 * landscape and, if enabled, sensor-driven reverse landscape. requestedOrientation remembers
	 * the last landscape variant, so OrientationListener calls setRequestedOrientation only on a
	 * change.
	 */
	private boolean isOrientationLocked = true;

	/**
	 * 1 requests strip slots and 2 requests image slots in loadPage. applyReadMode sets it, using
	 * 2 only for read mode 1.
	 */
	private int readDirection;
	private boolean volumeKeyPaging = false;
	private boolean autoRotateEnabled = true;
	private boolean networkTipShown = false;
	/**
	 * Minimum network type the loader may use, compared in isNetworkAllowed and onPageFlip. It
	 * comes from the netcond extra, or from the mobile network preference when that extra is -1.
	 * networkTipShown allows only one prompt at a time, until a NetworkCallback answer clears it.
	 */
	private int netCondition = 0;

	/**
	 * resumeTime is the elapsedRealtime of the last resume, or 0 while paused; onPause adds the
	 * gap to readDuration in milliseconds. waitTime is set once from startTime when the loading
	 * view first hides. reportReadDuration then sets it to -1, so it is not measured again.
	 */
	private long resumeTime = 0;
	private long readDuration = 0;
	private long startTime = 0;
	private long waitTime = 0;
	/**
	 * loadCount counts ProgressListener calls over the whole activity. The first call's source
	 * type and load time are kept, and firstLoadTime is reported as fit.
	 */
	private int loadCount = 0;
	private int firstLoadType = 0;
	private long firstLoadTime = 0;

	/**
	 * Distinct chapter ids read since the last report, stored as strings in first-read order and
	 * joined into the chaps field. onResume puts the current chapter back when a report has
	 * emptied the list.
	 */
	private ArrayList<String> readChapters = new ArrayList<String>();

	private boolean isFavorite = false;
	private int refType;
	private String refParam;
	private boolean recomAfterReading = true;

	private int lastReportedPage = 0;
	private boolean hasRecomShown = false;
	private boolean recomReported = false;
	/**
	 * Keys of the form chapter_page added by onZoomChanged. The set drops repeats, so its size
	 * counts distinct pages for the exit prompt and the pics field.
	 */
	private HashSet<String> readPageKeys = new HashSet<>();

	private ImageLoadListener readerLoadListener = new ImageLoadListener();
	private LoadStatusListener loadStatusListener = new LoadStatusListener();

	private PowerManager.WakeLock wakeLock = null;
	private Handler wakeLockHandler = new Handler();
	private WakeLockReleaser wakeLockReleaser = new WakeLockReleaser();

	private boolean recomReportedOnce = false;
	/**
	 * Chapter id from the history row. The after-read recommendation loads only while this chapter
	 * is being read.
	 */
	private int lastUpChapterId = 0;

	/**
	 * Chapters whose ids fall in the inclusive range from startUnlockableCid to endUnlockableCid
	 * are marked unlockable on their pay view. Both bounds default to 0 when the extras are
	 * absent. waitDays is copied into each pay info.
	 */
	private int startUnlockableCid;
	private int endUnlockableCid;
	private int waitDays;

	private ReadLogger readLogger;
	private BookmarkDao bookmarkManager;

	/**
	 * readQuality is 1 for speed priority and 0 for quality priority (see showQualityDialog).
	 * readQualityCode holds its ImageSampler scale bits and becomes the version of every page key.
	 * qualityFromPref stays true until the user picks a quality in the dialog; only then is the
	 * automatic downgrade in updateReadQuality skipped.
	 */
	private int readQuality = 1;
	private int readQualityCode = 1;
	private boolean qualityFromPref = true;

	private GridDialog shareMenu;
	private ImageOptionsDialog bookmarkMenu;

	/**
	 * State of one snapshot, filled by takeSnapshot and SnapshotTask and wiped by
	 * clearSnapshotState. shareSnapshot treats both byte arrays being null as meaning encoding has
	 * not finished.
	 */
	private String snapshotPath;
	private String snapshotPageInfo;
	private String snapshotShareText;
	private String snapshotWeixinDesc;
	private String snapshotShareUrl;
	private Bitmap snapshotBitmap;
	private byte[] snapshotBytes;
	private byte[] snapshotThumbBytes;
	private boolean snapshotFailed;
	private SnapshotTask snapshotTask;

	private int recomModeSet;
	private String logoUrl;
	private String logoDir;
	private int lastUpdateCid;
	private String lastUpdateTime;
	private int recomCtrlType;
	private String recomCtrlParam;
	private String shareUrl;
	private String shareDetailUrl;
	private int favoriteRefer;
	private String favoriteReferParam;

	private boolean commentClosed;
	private String commentTips = "";

	/**
	 * Created on first use by scheduleDelayedReport and reused afterwards. onResume and onDestroy
	 * remove any pending post.
	 */
	private Handler reportHandler;
	private Runnable reportRunnable;

	/**
	 * Created on first need in onEventLoadIndexResult and reused. While either view reports
	 * isPaying, the back key is held.
	 */
	private PayForChapterView headerPayView;
	private PayForChapterView footerPayView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		setSwipeEnabled(true);
		setTranslucentStatusBar(false);
		setContentView(R.layout.act_buka_reader);

		// All view wiring and the first chapter load happen here, after setContentView has
		// inflated the views it looks up. The activity finishes when no history row can be
		// restored.
		readIntentExtras();
	}

	@Override
	protected void onDestroy() {
		// Order matters. The progress and read reports use readChapters, readPageKeys and the
		// position fields, and releaseResources later nulls readChapters, readLogger and the
		// views, so these calls must stay ahead of it.
		reportProgressOnLeave();
		cancelDelayedReport();
		reportReadDuration();
		releaseWakeLock();
		// Clears the whole temp directory, not only the last snapshot file.
		deleteSnapshotFile();
		releaseResources();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		if(readInfoView != null){
			readInfoView.setBatteryListening(false);
		}

		if (orientationListener != null){
			orientationListener.disable();
		}
		releaseWakeLock();

		// Closes the current reading interval; e.g. resumed at 10000 ms and paused at 70000 ms
		// adds 60000 ms. Zeroing resumeTime also stops recordPageRead from taking the wake lock
		// again.
		if (resumeTime > 0){
			readDuration += SystemClock.elapsedRealtime() - resumeTime;
			resumeTime = 0;
		}

		// If the activity stays paused for five minutes, the delayed runnable sends the read
		// report; onResume cancels it.
		scheduleDelayedReport();
		StatReporter.onActivityStopped(this);
		super.onPause();
		// The history is flushed and synced off the main thread. The ReadLogger write methods it
		// reaches are synchronized.
		new Thread(new Runnable(){
			public void run()
			{
				syncReadLog();
			}
		}).start();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Settings are re-read on every resume, since the settings screen and system settings may
		// have changed them while the reader was hidden.
		updateOrientationListener();
		updateClipInfo();
		updateVolumeKeySetting();
		updateDoubleTapSetting();

		cancelDelayedReport();

		resumeTime = SystemClock.elapsedRealtime();

		// reportReadDuration empties readChapters, so the current chapter is added back to start
		// the next report.
		if (readChapters.size() == 0){
			readChapters.add(String.valueOf(chapterId));
		}

		//清空截图相关
		clearSnapshotState();

		StatReporter.onActivityStarted(this);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		if (android.os.Build.MANUFACTURER.equals("Boyue")){
			hideSystemUi();
		}else{
			applySystemUiVisibility(hasFocus);
		}
	}

	public void hideSystemUi(){
		if (Build.VERSION.SDK_INT >= 11)
			getWindow().getDecorView().setSystemUiVisibility(8);
	}

	@Override
	public void onBackPressed() {
		// isMenuShowing hides a visible toolbar menu or region tip, so a back press with an
		// overlay open only closes that overlay.
		if (isMenuShowing())
			return;

		//如果正在支付，提示请耐心等待
		if((headerPayView != null && headerPayView.isPaying())
				|| (footerPayView != null && footerPayView.isPaying())){
			// The paying notice is built once and reused. onChapterUnlocked dismisses it when a
			// chapter is unlocked.
			if(backPressDialog == null){
				AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppTheme_Dialog);
				builder.setMessage(R.string.paying_tips);
				builder.setCancelable(true);
				builder.setPositiveButton(R.string.btnOk, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

				backPressDialog = builder.show();
			} else{
				backPressDialog.show();
			}

			return;
		}


		// Readers who have not favorited the manga get a prompt after 10 distinct pages, or once
		// readDuration reaches 180000 ms (3 minutes). readDuration holds only the intervals closed
		// by onPause since the last report.
		if (shouldShowExitDialog()){
			showExitDialog();
			return;
		}
		super.onBackPressed();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The menu key toggles the toolbar only after loading has finished, and in that case the
		// key is consumed.
		if(keyCode == KeyEvent.KEYCODE_MENU && loadingView != null && !loadingView.isLoading()
				&& readerToolbar != null){
			if (readerToolbar.isMenuVisible()){
				readerToolbar.hideMenu();
			}else{
				readerToolbar.showMenu();
			}

			return true;
		}

		return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN){
			// && binds tighter than ||, so page-down and page-up always turn pages, while the
			// volume keys do so only with the VolumeKey setting. The key is consumed even when the
			// press only closed an open menu.
			if (volumeKeyPaging && keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
					|| keyCode == KeyEvent.KEYCODE_PAGE_DOWN ){
				if (!isMenuShowing()){
					scrollNext();
				}
				return true;
			}else if (volumeKeyPaging && keyCode == KeyEvent.KEYCODE_VOLUME_UP
					|| keyCode == KeyEvent.KEYCODE_PAGE_UP ){
				if (!isMenuShowing()){
					scrollPrevious();
				}
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	public void applySystemUiVisibility(boolean hasFocus){
		// Nothing changes while the toolbar menu is up. Immersive sticky mode is used on KitKat
		// and later when the window has focus and the setting is on; in every other case the plain
		// fullscreen window flag is set.
		if (!readerToolbar.isMenuVisible()){
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT
					&& hasFocus
					&& SettingsPrefs.getInstance().isUseImmersiveMode(this)) {
				getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
						| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
						| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_FULLSCREEN
						| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
			}
			else{
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
		}
	}

	@Override
	public void setRequestedOrientation(int requestedOrientation) {
		super.setRequestedOrientation(requestedOrientation);

		// Every orientation request, including those from applyReadMode and OrientationListener,
		// refreshes the toolbar and region button here. That needs readerToolbar to exist, and
		// recomView too when recomAfterReading is on.
		applyOrientation( requestedOrientation);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1 comes from the bookmark list started by openBookmarkList, and 2 from the
		// read settings started by openReadSettings.
		if (requestCode == 1) {
			onChapterResult(resultCode, data);
		} else if (requestCode == 2) {
			onSettingResult(resultCode, data);
		}
	}

	@Override
	public void onRetry() {
		networkTipShown = false;
	}

	@Override
	public void onLayoutUpdated() {
		// After a layout update the current reader view may have lost its footer, so the
		// recommendation footer is attached again if it was showing. reportRecomShown sends its
		// stat only once.
		if(recomView != null && footerShown){
			recomView.refreshOrLoad();
			if(readerView != null)
				readerView.getCurrentReaderView().setFooterView(recomView);
			reportRecomShown();
		}
	}

// ----------------------------------------------------------
	// for ReaderListeners.PageListener
	@Override
	public void onPageSelected(final int pid) {
		// In mode 1 the selected index is a clip, so it goes in as a clip of page 0. Other modes
		// select a page and keep the current clip.
		if(readMode == 1){
			loadPage(readDirection, chapterId, 0, pid);
		}else{
			loadPage(readDirection, chapterId, pid, clipId);
		}
	}

	@Override
	public void onAllowed(int type, int param, int condition) {
		// Once the user allows the network, the new minimum type is stored and the current page is
		// requested again.
		networkTipShown = false;
		this.netCondition = condition;
		reportCurrentPage();
	}

	public void openNetworkTest() {
		Intent activity = new Intent(this, ActivityNetConnectTest.class);
		activity.putExtra("extra_mid", mangaId);
		activity.putExtra("extra_cid", chapterId);
		startActivity(activity);
	}

	@Override
	public void onDenied(int type, int param) {
		networkTipShown = false;
	}

	@Override
	public void onPageFlip(int pageType, int arg) {
		// Type 0 means a page is showing: the first time the loading view hides, the delay since
		// startTime is stored as waitTime. Type 2 is ignored. Other types check the network,
		// showing a toast when there is none, or the network dialog (once, until answered) when
		// the type is below netCondition.
		if (pageType == 0){
			if (loadingView != null){
				if(loadingView.hideDelayed()){
					if(waitTime == 0 && startTime != 0){
						waitTime = SystemClock.elapsedRealtime() - startTime;
					}
				}
			}
		} else if (pageType != 2) {
			int netType = NetworkState.getInstance().getNetworkType();

			if (netType == 0){ // no network
				if(toast != null){
					toast.setText(R.string.networkdisconn);
					toast.show();
				}
			}else if(networkTipShown == false && netType < netCondition){
				networkTipShown = true;
				NetworkDialogHelper.checkNetworkAndRun(this,
						NetworkDialogHelper.TYPE_WIFI,
						0,
						false,
						this);
			}
		}
	}

	@Override
	public void onZoomChanged(int page, int clipPage, int clipCount, int chapter){
		// Returns early until the info view and toolbar exist, so early callbacks change no
		// position fields.
		if(readInfoView == null || readerToolbar == null)
			return;

		// A chapter change updates the title and records the chapter for the read report.
		if(chapterId != chapter){
			chapterId = chapter;
			chapterTitle = chapterTitleOf(chapter);
			recordChapter(chapter);
		}

		addReadPage(chapter, page);

		// The recommendation loads once, when the reader passes the middle of the chapter noted as
		// latest. E.g. clipCount 20 needs page 11 or more, since 20 / 2 = 10 and the test is
		// strictly greater.
		if(recomAfterReading && lastUpChapterId == chapterId && page > clipCount / 2 && !recomReportedOnce){
			recomReportedOnce = true;
			recomView.loadRecom();
		}

		pageId = page;
		clipId = clipPage;
		pageCount = clipCount;
		readerToolbar.setPageCount(pageCount);
		// The toolbar and info text show the clip number in mode 1 and the page number otherwise,
		// one-based; e.g. clipId 4 of 20 shows 5/20.
		int pageNum = readMode == 1 ? clipId : pageId;
		readerToolbar.setPage(pageNum);
		readInfoView.updatePageText(pageNum + 1, pageCount, chapterTitle);
		readerToolbar.setMangaInfo(formatPageTitle(pageNum + 1, pageCount));
		readInfoView.updateNetworkStatus();
	}

	@Override
	public void onPageCount(int pageCount) {
		// Uses the same waitTime rule as onPageFlip. The flip help appears only when hideDelayed
		// returns true.
		if (loadingView != null && loadingView.hideDelayed()){
			if(waitTime == 0 && startTime != 0){
				waitTime = SystemClock.elapsedRealtime() - startTime;
			}

			if(readerView != null){
				readerView.showFlipInfo(rootView);
			}
		}
	}

	@Override
	public void onRegionChanged(int readMode, int flags, int width, int height) {
		// Any region change schedules a history save 500 ms later, so quick successive changes end
		// in one write.
		toggleReadTiming(true);
	}

	@Override
	public boolean canSwipe(int x, int y) {
		// Every path of this method returns true, and a touch is turned into a tap action here.
		if (isMenuShowing())
			return true;

		// A tap strictly between the menu button's left and right edges and below its top opens
		// the menu; no bottom bound is checked. Other taps go by region: normal opens the menu,
		// hidden turns back and primary turns forward.
		Rect rcMenuBtn = readInfoView.getMenuBtnRect();
		if(x > rcMenuBtn.left && x < rcMenuBtn.right
				&& y > (rcMenuBtn.top) && readerToolbar != null){
			readerToolbar.showMenu();
			return true;
		}

		int n = regionTips.resolveTipType(x, y);
		if (n == ViewRegionTips2.TIP_NORMAL){
			if(readerToolbar != null) readerToolbar.showMenu();
		} else if(n == ViewRegionTips2.TIP_HIDDEN){
			scrollPrevious();
		} else if(n == ViewRegionTips2.TIP_PRIMARY){
			scrollNext();
		}

		return true;
	}

	@Override
	public void onBackClicked() {
		finishReader();
	}

	@Override
	public void onSlotChanged(int readMode) {
		// In mode 0 the recommendation footer is added 500 ms later, unless a pay footer is
		// pending or the footer is already showing. The flags are checked inside the runnable,
		// since a pay event may arrive during the delay.
		if(recomAfterReading && readMode == 0){
			ThreadUtils.runOnMainThreadDelayed(new Runnable() {
				@Override
				public void run() {
					if(recomView != null && !footerPending && !footerShown){
						footerShown = true;
						recomView.refreshOrLoad();
						if(readerView != null)
							readerView.getCurrentReaderView().setFooterView(recomView);
						reportRecomShown();
					}
				}
			}, 500);

		}
	}
//----------------------------------------------------------
	// menu commands
	@Override
	public void onPageChanged(int command) {
		// Command ids come from the toolbar, the share grid and the bookmark options: 100 to 103
		// leave, switch region, reload and test the network; 200 to 204 are toolbar actions; 300
		// and 310 to 314 are share grid items; 400 and 401 are bookmark options; 500 opens the
		// quality dialog. Unknown ids do nothing.
		switch(command){
			case 100:
				finishReader();
				break;
			case 101:
				toggleRegionMode();
				break;
			case 102:
				reloadChapter(true);
				break;
			case 103:
				openNetworkTest();
				break;
			case 200:
				takeSnapshot();
				break;
			case 201:
				showBookmarkMenu();
				break;
			case 202:
				if(brightnessDialog != null && !brightnessDialog.isShowing())
					brightnessDialog.show();
				break;
			case 203:
				toggleOrientationLock();
				break;
			case 204:
				openReadSettings();
				break;
			case 300:
				showSnapshotPage();
				break;
			case 310:
			case 311:
			case 312:
			case 313:
			case 314:
				onShareMenuItem(command);
				break;
			case 400:
				addBookmark();
				break;
			case 401:
				openBookmarkList();
				break;
			case 500:
				showQualityDialog();
				break;
			default:
				break;
		}
	}

	@Override
	public void onFavoriteClicked(boolean doFavor) {
		// By the branches below, doFavor true removes the favorite and false adds it. isFavorite
		// is set first, so syncReadLog, progress uploads and the exit prompt see the new state.
		isFavorite = !doFavor;
		if(doFavor){
			if(DownloadSync.removeItemAndSync(this, mangaId, true)){
				if (recomView != null){
					recomView.setTextFavorite(false);
				}
				Toast.makeText(this, getString(R.string.detailRemoveFavTips), Toast.LENGTH_SHORT).show();
			}

			StatEvents.reportFavorite(mangaId, 2, favoriteRefer, favoriteReferParam);
		}else{
			addFavorite();
		}
	}

	@Override
	public void onRateClicked() {
		ActivityMangaComment.start(this,
				mangaId,
				mangaTitle,
				commentClosed,
				commentTips);
	}

	@Override
	public void onShareClicked() {
		ShareDialog shareDialog = new ShareDialog(this, 42, Integer.toString(mangaId));
		shareDialog.setShareContent(mangaTitle, "", shareDetailUrl, logoUrl);
		shareDialog.show();
	}

	private boolean isFirstPage() {
		// Switcher views answer from hasPrevious or hasNext. Other views compare the index, using
		// clipId in mode 1 and pageId otherwise; e.g. with pageCount 20, index 19 is the last
		// page.
		if(readerView != null && readerView.getCurrentReaderView() instanceof BaseMangaSwitcher){
			return !((BaseMangaSwitcher)readerView.getCurrentReaderView()).hasPrevious();
		}else{
			if (readMode == 1){
				return clipId == 0;
			}else{
				return pageId == 0;
			}
		}
	}

	private boolean isLastPage() {
		if(readerView != null && readerView.getCurrentReaderView() instanceof BaseMangaSwitcher){
			return !((BaseMangaSwitcher)readerView.getCurrentReaderView()).hasNext();
		}else{
			if (readMode == 1){
				return clipId == pageCount - 1;
			}else{
				return pageId == pageCount - 1;
			}
		}
	}

	private void scrollPrevious() {
		if(readerView != null)
			readerView.pagePrevious();
	}

	private void scrollNext() {
		if(readerView != null)
			readerView.pageNext();
	}

	/**
	 * Called by updateChapterHeader after a pay header is removed, to move back when the reader
	 * sits on the first page.
	 */
	private void scrollPreviousPage(){
		if(readerView == null)
			return;

		// list modes (2, 4, 5) scroll by themselves
		if(readMode == 2 ||
				readMode == 4 ||
				readMode == 5){
			readerView.flushPendingPage();
		}else{
			scrollPrevious();
		}
	}

	private void scrollNextPage(){
		if(readerView == null)
			return;

		if(readMode == 2 ||
				readMode == 4 ||
				readMode == 5){
			readerView.flushPendingPage();
		}else{
			scrollNext();
		}
	}

	private void finishReader() {
		finish();
	}

	private void reportRecomShown(){
		// recomReported limits the recommendation-shown stat to one per activity; reloadChapter
		// does not reset it.
		if(!recomReported){
			StatEvents.reportRecomAfterReadShow(mangaId, recomView.getRecomCtrlType(), recomView.getRecomCtrlParam());
			recomReported = true;
		}
	}

	private AlertDialog backPressDialog;

	/**
	 * headerShown and footerPending mark pay views attached above or below the current chapter,
	 * and footerShown marks the recommendation footer. resetHeaderFooter clears all three on each
	 * reload.
	 */
	private boolean footerShown = false;
	private boolean headerShown = false;
	private boolean footerPending = false;

//---------------------------------------------------------- orientation lock/unlock
	private void toggleOrientationLock() {
		// The placeholder modes 90 and 91 make applyReadMode pick the saved portrait or landscape
		// mode during the reload at the end. The default read mode preference is stored as well.
		isOrientationLocked = !isOrientationLocked;
		if (isOrientationLocked){
			readMode = 90;
			SettingsPrefs.getInstance().setDefReadMode(this,"2");
		}
		else{
			readMode = 91;
			SettingsPrefs.getInstance().setDefReadMode(this,"3");
		}

		setReadModeRemote(readMode);
		// false saves history at once instead of after the 500 ms delay.
		toggleReadTiming(false);
		updateOrientationListener();
		reloadChapter(true);
	}

	private void applyOrientation(int orientation) {
		// Runs on every setRequestedOrientation call. It sets toolbar item 203's rotate text and
		// the toolbar and recommendation view orientations from the lock flag, not from the
		// requested value, then refreshes the region button.
		if (isOrientationLocked){
			readerToolbar.setOrientation(Configuration.ORIENTATION_LANDSCAPE);
			readerToolbar.setItemText(203, R.string.readMenuRotateLand);
			if(recomAfterReading){
				recomView.setScreenOrientation(Configuration.ORIENTATION_PORTRAIT);
			}
		}else{
			readerToolbar.setOrientation(Configuration.ORIENTATION_PORTRAIT);
			readerToolbar.setItemText(203, R.string.readMenuRotatePort);
			if(recomAfterReading){
				recomView.setScreenOrientation(Configuration.ORIENTATION_LANDSCAPE);
			}
		}

		updateRegionButton();
	}

	public class OrientationListener extends OrientationEventListener {
		public OrientationListener(Context context, int rate) {
			super(context, rate);
		}

		@Override
		public void onOrientationChanged(int orientation) {
			// ORIENTATION_UNKNOWN is reported when the device is near flat.
			if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN){
				return;
			}
			// Angles from 31 to 149 request reverse landscape and angles from 241 to 329 request
			// landscape; e.g. 90 gives reverse landscape and 270 gives landscape. Angles outside
			// these ranges leave the orientation alone, and a request is made only when the target
			// differs from requestedOrientation.
			if (orientation > 30 && orientation < 150) {
				if (requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
					requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
					setRequestedOrientation(requestedOrientation);
				}
			} else if (orientation < 330 && orientation > 240) {
				if (requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
					requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
					setRequestedOrientation(requestedOrientation);
				}
			}
		}
	}

	private void toggleRegionMode() {
		// The tap-region layout can only be switched in portrait; in landscape the tips are simply
		// shown again.
		if(isOrientationLocked){
			boolean regionPort = SettingsPrefs.getInstance().isRegionPotr(this);

			regionPort = !regionPort;

			SettingsPrefs.getInstance().setRegionPotr(this,regionPort);

			updateRegionButton();

			showRegionHelp(this, regionPort);
		}

		if(regionTips != null)
			regionTips.show();
	}

	/**
	 * The help on the portrait regions just chosen, shown by toggleRegionMode here and in the
	 * local reader.
	 */
	static void showRegionHelp(Context context, boolean regionPort) {
		String help = null;
		if(regionPort)
			help = context.getString(R.string.readMenuRegionSetTips2);
		else
			help = context.getString(R.string.readMenuRegionSetTips);

		Dialog dialog = new Dialog(context, R.style.dialogNoFrame);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);

		TextView tvHelp = new TextView(context);

		tvHelp.setBackgroundResource(R.drawable.dialog_bg);
		tvHelp.setTextColor(0xFFFFFFFF);
		tvHelp.setPadding(35, 35, 35, 35);
		tvHelp.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		tvHelp.setText(Html.fromHtml(help));

		dialog.setContentView(tvHelp);
		WindowManager.LayoutParams dialogParam = dialog.getWindow().getAttributes();
		dialogParam.dimAmount = 0.2f;
		// Moves the dialog up by a quarter of the screen height; e.g. a 1920 px screen takes 480
		// off y.
		dialogParam.y -= (int)(DisplayUtil.getScreenHeight(context) * 0.25);
		dialog.getWindow().setAttributes(dialogParam);
		dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		dialog.show();
	}

	private void updateRegionButton() {
		// Portrait uses tip type 1 or 2, depending on the region preference. Landscape uses type 3
		// for modes 7 and 8 and type 0 otherwise.
		if(isOrientationLocked){// portrait mode
			if (readerToolbar != null && regionTips != null) {
				if(SettingsPrefs.getInstance().isRegionPotr(this)){
					regionTips.setType(1);
					readerToolbar.setRegionBtn(R.string.readMenuRegion);
				}else{
					regionTips.setType(2);
					readerToolbar.setRegionBtn(R.string.readMenuRegion2);
				}
			}
		}else{ // landscape mode
			this.regionTips.setType(readMode == 7 || readMode == 8 ? 3 : 0);
			readerToolbar.setRegionBtn(R.string.readMenuRegionTips);
		}
	}

//----------------------------------------------------------  landscape auto rotate
	private void updateOrientationListener() {
		boolean enable = false;
		// Sensor rotation is on only when the orientation is unlocked, on API 8 or later, and with
		// the reverse landscape setting enabled. Otherwise the listener stops and an unlocked
		// screen is fixed to normal landscape.
		if (isOrientationLocked == false && Build.VERSION.SDK_INT >= 8) {
			enable = SettingsPrefs.getInstance().isReverseLandscape(this);
		}
		autoRotateEnabled = enable;
		if (autoRotateEnabled) {
			if (orientationListener == null)
				orientationListener = new OrientationListener(this, 3);
			orientationListener.enable();
		} else {
			if (orientationListener != null) {
				orientationListener.disable();
			}
			requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			if(isOrientationLocked == false){
				setRequestedOrientation(requestedOrientation);
			}
		}
	}

//---------------------------------------------------------- bookmark functions
	private void openBookmarkList() {
		Intent activity = new Intent(this, ActivityBookmark.class);
		activity.putExtra("mid", mangaId);
		activity.putExtra("title", mangaTitle);
		activity.putExtra("fromreader", true);
		// Request code 1 sends the chosen bookmark to onChapterResult.
		startActivityForResult(activity, 1);
	}

	private void setupBookmarkMenu() {
		bookmarkMenu = new ImageOptionsDialog(this);
		// With the activity as option listener, ids 400 and 401 reach onPageChanged.
		bookmarkMenu.setOptionListener(this);

		bookmarkMenu.addOption(400, R.string.readMenuAddBookmark, R.drawable.icon_rm_addbookmark);
		bookmarkMenu.addOption(401, R.string.readMenuOpenBookmark, R.drawable.icon_rm_open_bookmark);
	}

	private void showBookmarkMenu() {
		if(bookmarkMenu != null)
			bookmarkMenu.show();
	}

//----------------------------------------------------------
	private void openReadSettings() {
		Intent activity = new Intent(this, ActivitySettingRead.class);
		activity.putExtra("readmode", readMode);
		activity.putExtra("recomreadmode", recomReadMode);
		// Request code 2 leads to onSettingResult, which reads newreadmode back on result 100.
		startActivityForResult(activity, 2);
	}

//---------------------------------------------------------- snapshot
	private void setupShareMenu() {
		Intent newShareInent = ShareIntentHelper.newShareIntent();

		shareMenu = new GridDialog(this);
		shareMenu.setItemListener(this);

		List<ReaderMenuItem> defaultItems = new ArrayList<ReaderMenuItem>();
		defaultItems.add(new ReaderMenuItem(300, R.string.readMenuSave, R.drawable.icon_rm_save));
		// Share items appear only when a share URL was passed in. In that case 310 and 311 are
		// always added, while 313, 314 and 312 are added only when resolveShareActivity finds the
		// matching activity for the share intent.
		if(!TextUtils.isEmpty(shareUrl)){
			defaultItems.add(new ReaderMenuItem(310, R.string.readMenuShareSina, R.drawable.icon_share_sina_weibo));

			//是否安装微信
			String weixinPkgname = "com.tencent.mm";
			String weixinShareImageActivity = "com.tencent.mm.ui.tools.ShareImgUI";
			String wxClass = ShareIntentHelper.resolveShareActivity(this, newShareInent,weixinPkgname,weixinShareImageActivity);
			if(TextUtils.isEmpty(wxClass) == false){
				defaultItems.add(new ReaderMenuItem(313, R.string.readMenuShareWeixin, R.drawable.icon_share_weixin));
			}
			String weixinShareTimelineActivity = "com.tencent.mm.ui.tools.ShareToTimeLineUI";
			wxClass = ShareIntentHelper.resolveShareActivity(this, newShareInent,weixinPkgname,weixinShareTimelineActivity);
			if(TextUtils.isEmpty(wxClass) == false){
				defaultItems.add(new ReaderMenuItem(314, R.string.readMenuShareWeixinTimeline, R.drawable.icon_share_weixin_timeline));
			}

			defaultItems.add(new ReaderMenuItem(311, R.string.readMenuShareQQ, R.drawable.icon_share_qq));
			String facebookPkgname = "com.facebook.katana";
			String facebookShareActivity = "com.facebook.composer.shareintent.ImplicitShareIntentHandler";
			String fbClass = ShareIntentHelper.resolveShareActivity(this, newShareInent,facebookPkgname,facebookShareActivity);
			if(TextUtils.isEmpty(fbClass) == false)
				defaultItems.add(new ReaderMenuItem(312, R.string.readMenuShareFacebook, R.drawable.icon_share_facebook));
		}
		shareMenu.addItems(defaultItems);

		// Closing the grid drops the encoded snapshot and cancels any encoding still running.
		shareMenu.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				clearSnapshotState();
			}
		});
	}
	/**
	 * Share type chosen before encoding finished, or 0 for none. SnapshotTask carries it out when
	 * encoding is done.
	 */
	private int pendingShareType = 0;
	private void takeSnapshot() {
		if(shareMenu != null)
			shareMenu.show();

		if(readerView != null){
			// The drawing cache is copied with createBitmap before caching is turned off, because
			// the cached bitmap belongs to the view.
			readerView.setDrawingCacheEnabled(true);
			readerView.buildDrawingCache();
			Bitmap cachedBitmap = readerView.getDrawingCache();
			if (cachedBitmap != null){
				snapshotBitmap = Bitmap.createBitmap(cachedBitmap);
			}
			readerView.setDrawingCacheEnabled(false);
		}

		SimpleDateFormat formatter = new SimpleDateFormat ("yyyy_MM_dd_HH_mm_ss");
		String date = formatter.format(new Date()).toString() + ".png";
		snapshotPath = AppPaths.getTempDir() + date;
		snapshotPageInfo = getString(R.string.snapshotPageInfo, mangaTitle, chapterTitle, pageId + 1);

		snapshotShareText = getString(R.string.snapshotShareTail);
		if(!TextUtils.isEmpty(shareUrl)){
			// The share link carries the manga and chapter ids as extra query parameters; e.g.
			// mangaId 12 and chapterId 3 append &mid=12&cid=3.
			snapshotShareUrl = shareUrl + "&mid=" + mangaId + "&cid=" + chapterId;
			snapshotShareText = getString(R.string.snapshotExtraText, mangaTitle, chapterTitle, snapshotShareUrl);
		}

		snapshotWeixinDesc = getString(R.string.snapshotWeixindesp, mangaTitle, chapterTitle);

		//添加水印并保存至临时目录
		snapshotFailed = !ImageWatermark.saveWatermarkedImage(this, snapshotPageInfo, snapshotBitmap, snapshotPath);

		// Encoding starts only when the watermarked file was written. On failure onShareMenuItem
		// shows the failure toast.
		if(!snapshotFailed){
			snapshotTask = new SnapshotTask();
			snapshotTask.execute(new Void[0]);
		}
	}

	private void showSnapshotPage() {
		if(readerView != null)
			readerView.saveCurrentImage(mangaTitle, chapterTitle, pageId);
	}

	private class SnapshotTask extends BaseAsyncTask {

		/**
		 * Runs in the background. It re-reads the watermarked file, so the shared image includes
		 * the watermark, and encodes it in full and as a 150 x 150 thumbnail. If decoding fails,
		 * both byte arrays stay null.
		 */
		protected Void loadSnapshot(Void... arg0) {
			snapshotBitmap = BitmapFactory.decodeFile(snapshotPath);
			if (snapshotBitmap != null){
				snapshotBytes = ShareHelper.compressBitmap(snapshotBitmap, false, false, false);
				Bitmap thumbBmp = Bitmap.createScaledBitmap(snapshotBitmap, 150, 150, true);
				snapshotThumbBytes = ShareHelper.compressBitmap(thumbBmp, false, true, false);
			}
			return null;
		}

		/**
		 * Runs on the main thread and carries out a share that was chosen while encoding was still
		 * running.
		 */
		protected void finishSnapshot(Void result) {
			super.onPostExecute(result);
			if (pendingShareType != 0){
				shareSnapshot(pendingShareType);
				pendingShareType = 0;
			}
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return loadSnapshot((Void[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			finishSnapshot((Void) result);
		}
	}

	/**
	 * Internal share type ids; onShareMenuItem maps grid ids 310 to 314 onto them.
	 */
	private final int shareTypeQq = 11;
	private final int shareTypeSina = 12;
	private final int shareTypeWeixin = 13;
	private final int shareTypeWeixinTimeline = 14;
	private final int shareTypeFacebook = 15;
	private void onShareMenuItem(int menuId) {

		switch (menuId) {
			case 310:
				shareSnapshot(shareTypeSina);
				break;
			case 311:
				shareSnapshot(shareTypeQq);
				break;
			case 312:
				shareSnapshot(shareTypeFacebook);
				break;
			case 313:
				shareSnapshot(shareTypeWeixin);
				break;
			case 314:
				shareSnapshot(shareTypeWeixinTimeline);
				break;
			default:
				break;
		}

		// The share stat is sent whenever the watermark step succeeded; the toast covers the
		// failure case.
		if(snapshotFailed){
			Toast.makeText(ActivityBukaReader.this, getString(R.string.snapshotFail), Toast.LENGTH_SHORT).show();
		}else{
			StatEvents.reportShareManga(mangaId, chapterId, pageId, menuId);
		}
	}

	//截屏的分享
	private void shareSnapshot(int mode) {
		if(snapshotBytes == null && snapshotThumbBytes == null){
			// the snapshot is still being encoded; share once it is ready
			pendingShareType = mode;
		}else{
			// The QQ and both Weixin paths pass the temp file path, and the Weixin paths also pass
			// the thumbnail bytes. The Weibo path passes the full encoded bytes.
			switch(mode){
				case shareTypeQq:
					ShareHelper.shareToQQByType(this, "", snapshotShareText, "",
							snapshotPath, 5);
					break;
				case shareTypeSina:
					ShareHelper.shareToWeibo(this, null, snapshotShareText, null, snapshotBytes);
					break;
				case shareTypeWeixin:
					ShareHelper.shareToWeixin(this, "", snapshotWeixinDesc, snapshotShareUrl, snapshotPath, "", null, snapshotThumbBytes, 14, false);
					break;
				case shareTypeWeixinTimeline:
					ShareHelper.shareToWeixin(this, "", snapshotWeixinDesc, snapshotShareUrl, snapshotPath, "", null, snapshotThumbBytes, 14, true);
					break;
				case shareTypeFacebook:
					// The picture goes to the share screen setupShareMenu found for the 312 item.
					Intent facebookIntent = ShareIntentHelper.newShareIntent();
					facebookIntent.setClassName("com.facebook.katana", "com.facebook.composer.shareintent.ImplicitShareIntentHandler");
					// The file is exposed through the app's FileProvider authority, and the read
					// grant flag lets the receiving app open it.
					facebookIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, "cn.elvetro.manga.ui.provider", new File(snapshotPath)));
					facebookIntent.putExtra(Intent.EXTRA_TEXT, snapshotShareText);
					facebookIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					startActivity(facebookIntent);
					break;
				default:
					break;
			}
		}
	}

	private void deleteSnapshotFile() {
		FileUtils.clearDirectory(AppPaths.getTempDir());
	}

	private void clearSnapshotState() {
		// Called on every resume and when the share grid closes. Cancelling the task drops any
		// encoding still in progress.
		if (readerView != null) {
			readerView.destroyDrawingCache();
			readerView.setDrawingCacheEnabled(false);
		}
		snapshotBytes = null;
		snapshotThumbBytes = null;
		snapshotBitmap = null;
		snapshotPath = null;
		if(snapshotTask != null){
			snapshotTask.cancel(true);
			snapshotTask = null;
		}
	}
	// --------------------------------------------------------

	private void setReadModeRemote(final int newReadMode) {
		// Stores the mode on the manga's history row through ReadLogger; nothing is stored when
		// the logger or its database is missing.
		if (readLogger != null) {
			readLogger.saveReadRecord(newReadMode);
		}
	}

	private void toggleReadTiming(boolean delayed) {
		if (readLogger != null) {
			// delayed true puts the save off by 500 ms; false writes at once. Both paths also
			// report progress and take the wake lock through recordPageRead.
			if (delayed) {
				readLogger.scheduleSave();
			} else {
				readLogger.saveSession();
			}
		}
	}

	private void applyReadMode() {
		// 90 and 91 stand for the saved portrait and landscape read modes
		if (readMode == 90) {
			// A result of 0 means no saved mode, so a fallback is derived from recomReadMode.
			readMode = ModeResolver.getPreferredType(this);
			if (readMode == 0) {
				readMode = ModeResolver.fallbackForMode(this,recomReadMode);
			}
		}
		else if (readMode == 91) {
			readMode = ModeResolver.getModeType(this);
			if (readMode == 0) {
				readMode = ModeResolver.fallbackForDevice(this,recomReadMode);
			}
		}

		// A recommended mode of 9 turns mode 5 into 9 and mode 2 into 92.
		if(recomReadMode == 9 && readMode == 5){
			readMode = 9;
		}else if(recomReadMode == 9 && readMode == 2){
			readMode = 92;
		}

		// Modes 3, 5, 6 and 9 lock portrait. Any other mode, including 92, allows landscape and
		// requests the last landscape variant held in requestedOrientation.
		isOrientationLocked = readMode == 3
				|| readMode == 6
				|| readMode == 5
				|| readMode == 9;

		if (isOrientationLocked){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}else{
			setRequestedOrientation(requestedOrientation);
		}

		if (readMode == 1){
			readDirection = 2;
		}else{
			readDirection = 1;
		}

		// Border removal is requested only for modes 4 and 6. The option goes to the loader that
		// reloadChapter has just created.
		if (readMode != 4 && readMode != 6){
			imageLoader.putOption("remove_border","false");
		}else{
			imageLoader.putOption("remove_border","true");
		}
	}

	private void syncReadLog() {
		// Only favorites are flushed and synced; for other manga the history row keeps what the
		// last save wrote.
		if (isFavorite && readLogger != null){
			readLogger.flushSession();
		}
	}

	private void reportCurrentPage() {
		if(readerView == null)
			return;

		// Paging modes request the current slot again; list modes 2, 4 and 5 flush the reader's
		// pending page instead.
		if (readMode != 2 &&
				readMode != 4 &&
				readMode != 5) {
			loadPage(readDirection, chapterId, pageId, clipId);
		} else {
			readerView.flushPendingPage();
		}
	}

	private void updateReadQuality() {
		readQuality = getSavedReadQuality();
		if(qualityFromPref){
			int netType = NetworkState.getInstance().getNetworkType();
			// fall back to speed priority on slower networks when automatic quality is on
			if(readQuality == 0 && netType < 5 && SettingsPrefs.getInstance().isAutoPicQuality(this)){
				readQuality = 1;
			}
		}
		// Recomputed even when the quality is unchanged, so the slot version always matches
		// readQuality.
		readQualityCode = ImageSampler.getScaleBits(this, readQuality);
	}

	private int getSavedReadQuality() {
		return SettingsPrefs.getInstance().getReadQuality(this);
	}

	private void showQualityDialog() {
		DialogRadioList radioList = new DialogRadioList(this);
		radioList.show();
		radioList.setCallback(new QualityOptionListener());
		radioList.setTitle(getString(R.string.onlinePicQuality));
		StringPair item0 = new StringPair(getString(R.string.speedPriority), getString(R.string.speedPriorityDesc));
		StringPair item1 = new StringPair(getString(R.string.qualityPriority), getString(R.string.qualityPriorityDesc));

		List<StringPair> items = new ArrayList<StringPair>();
		items.add(item0);
		items.add(item1);

		radioList.setItems(items);
		// Row 0 is speed priority (quality 1) and row 1 is quality priority (quality 0); the
		// current value preselects the row.
		radioList.selectItem(readQuality == 1 ? 0
				: 1);
	}

	private class QualityOptionListener implements DialogRadioList.RadioListListener{

		@Override
		public void onDismissed() {
		}

		@Override
		public void onCancelClicked() {
		}

		@Override
		public void onConfirmed(int index) {
			if(index == 0)
			{
				// The chapter reloads only when the quality actually changed, since a reload
				// rebuilds the loader. Picking in the dialog also turns off the automatic
				// downgrade for the rest of this activity.
				if(setReadQuality(1, false)){
					saveReadQualityPref(1);
					reloadChapter(true);
				}
			}else if(index == 1)
			{
				if(setReadQuality(0, false)){
					saveReadQualityPref(0);
					reloadChapter(true);
				}
			}
		}
	}

	private boolean setReadQuality(int quality, boolean fromPref){
		boolean changed  = false;
		// A manual choice clears qualityFromPref before the comparison, so the automatic downgrade
		// is turned off even when the value stays the same.
		if(!fromPref){
			qualityFromPref = false;
		}

		if(readQuality != quality){
			readQuality = quality;
			readQualityCode = ImageSampler.getScaleBits(this, quality);
			changed = true;
		}

		return changed;
	}

	private void saveReadQualityPref(int quality){
		SettingsPrefs.getInstance().setReadQuality(this,quality);
	}

	private void addBookmark() {
		boolean bookmarkAdded = false;

		// Mode 1 looks up a bookmark by clip and stores both page and clip; other modes look up by
		// page and store clip -1. An existing bookmark counts as success, so the toast shows
		// either way; a failed add shows nothing.
		if (readMode == 1) {
			if (bookmarkManager.getBookmark(mangaId, chapterId, clipId) != null) {
				bookmarkAdded = true;
			} else {
				bookmarkAdded = bookmarkManager.addBookmark(mangaId, chapterId, pageId, clipId,
						mangaTitle, chapterTitle);
			}
		} else {
			if (bookmarkManager.getBookmarkByPage(mangaId, chapterId, pageId) != null) {
				bookmarkAdded = true;
			} else {
				bookmarkAdded = bookmarkManager.addBookmark(mangaId, chapterId, pageId, -1, mangaTitle,
						chapterTitle);
			}
		}

		if (bookmarkAdded) {
			Toast toast = Toast.makeText(this, R.string.addBookMarkTips, Toast.LENGTH_LONG);
			toast.show();
		}
	}

//----------------------------------------------------------
	private void addFavorite(){
		isFavorite = true;
		int itemId = mangaId;
		String itemTitle = mangaTitle;

		int indexNow = chapterId;
		String indexName = chapterTitle;
		// The page goes in the high 16 bits and the clip in the low 16; e.g. pageId 3 and clipId 2
		// give 196610.
		int readPage = pageId << 16 | clipId;

		String imageUrl = ImagePathUtil.defaultIfEmpty(logoDir,logoUrl);
		int lastUp = lastUpdateCid;
		String lastUpName = lastUpdateTime;

		if(DownloadSync.saveItem(this,itemId,itemTitle,indexNow,
				indexName,readPage,imageUrl,lastUp,lastUpName,
				null,null,recomModeSet,0,true)){
			if (recomView != null){
				recomView.setTextFavorite(true);
			}
			Toast.makeText(this, getString(R.string.detailFavTips), Toast.LENGTH_SHORT).show();
		}

		StatEvents.reportFavorite(mangaId, 1, favoriteRefer, favoriteReferParam);
	}

	private void onChapterResult(int resultCode, Intent data) {
		// Only result 100 with a nonzero mid and cid moves the reader. pid and clipId default to
		// 0, so a missing position opens the start of the chapter.
		if (resultCode != 100 || data == null)
			return;

		int resultMid = data.getIntExtra("mid", 0);
		int resultCid = data.getIntExtra("cid", 0);
		if (resultMid == 0 || resultCid == 0)
			return;

		pageId = data.getIntExtra("pid", 0);
		clipId = data.getIntExtra("clipId", 0);
		chapterId = resultCid;
		chapterTitle = chapterTitleOf(chapterId);

		reloadChapter(true);
	}

	private void onSettingResult(int resultCode, Intent data) {
		// Preferences are applied again for every result code. A missing newreadmode yields mode
		// 0.
		updateClipInfo();
		updateVolumeKeySetting();
		updateDoubleTapSetting();
		updateOrientationListener();
		if (resultCode != 100)
			return;

		if (data != null) {
			readMode = data.getIntExtra("newreadmode", 0);
			setReadModeRemote(readMode);
		}

		reloadChapter(true);
	}

	private void updateClipInfo() {
		if (readInfoView != null) {
			// The clipinfo preference, on by default, shows the time and battery. The clock uses
			// 24-hour format when the system setting reads 24, and keeps its current format when
			// the setting is unset.
			boolean showing = PreferenceManager.getDefaultSharedPreferences(this)
					.getBoolean("clipinfo", true);
			if (showing) {
				String time12_24 = Settings.System.getString(getContentResolver(),
						Settings.System.TIME_12_24);
				if (time12_24 != null) {
					readInfoView.setTimeType(time12_24.equals("24"));
				}
				readInfoView.updateTime();
				readInfoView.setBatteryListening(true);
				readInfoView.setInfoVisible(true);
			} else {
				readInfoView.setInfoVisible(false);
			}
		}
	}

	private void updateVolumeKeySetting() {
		volumeKeyPaging = PreferenceManager.getDefaultSharedPreferences(this)
				.getBoolean("VolumeKey", false);
		// With volume paging on, the volume keys' stream is set to music; otherwise it is ring.
		setVolumeControlStream(volumeKeyPaging ? AudioManager.STREAM_MUSIC
				: AudioManager.STREAM_RING);
	}

	private void updateDoubleTapSetting() {
		boolean newVal = PreferenceManager.getDefaultSharedPreferences(this)
				.getBoolean("dtToEnlarge", true);
		if (readerView != null) {
			readerView.setDoubleTapToEnlarge(newVal);
		}
	}

	private void reloadChapter(boolean reportLog) {
		// The header and footer flags are cleared first, so pay views and the recommendation
		// footer can be attached again for the new load.
		resetHeaderFooter();

		// Quality is refreshed before the loader is built, because loadPage puts readQualityCode
		// into every slot key.
		updateReadQuality();
		readerToolbar.setReadQuality(readQuality);

		if (imageLoader != null) {
			imageLoader.release();
			imageLoader.reset();
			imageLoader = null;
		}

		imageLoader = new PageStoreLoader();
		imageLoader.setListener(readerLoadListener);
		imageLoader.setProgressListener(loadStatusListener);
		// Must run after the new PageStoreLoader is created, because applyReadMode sets the
		// remove_border option on imageLoader. Settings put on the old loader would be lost.
		applyReadMode();

		// Needs loadingView, readerView and readerToolbar, which readIntentExtras creates before
		// its first call here.
		loadingView.show();
		if (recomCtrlType > 0
				&& !TextUtils.isEmpty(recomCtrlParam)) {
			StatEvents.reportReaderLoading(mangaId, recomCtrlType, recomCtrlParam, 1);
		}

		readerView.setElveTroImageLoader(imageLoader);
		// reportLog is false only for the first load from readIntentExtras.
		readerView.setReadModeAndReset(readMode,reportLog);
		loadPage(readDirection,chapterId, pageId, clipId);
	}

	private void resetHeaderFooter(){
		footerShown = false;
		footerPending = false;
		headerShown = false;
		ReaderView currentView = readerView.getCurrentReaderView();
		if(currentView != null){
			currentView.setFooterView(null);
			currentView.setHeaderView(null);
		}
	}

	private void addReadPage(int cid, int page) {
		// E.g. chapter 65541, page 3 gives the key 65541_3. The pair is counted, not the page
		// alone, so the same page number in two chapters is kept twice.
		String cidText = String.format("%d_%d", cid, page);
		readPageKeys.add(cidText);
	}

	private void recordChapter(int cid) {
		boolean chapterExists = false;
		String text = String.valueOf(cid);
		// The linear scan keeps readChapters free of duplicates and in first-read order.
		for (String n : readChapters) {
			if (n.equals(text)) {
				chapterExists = true;
				break;
			}
		}
		if (!chapterExists){
			readChapters.add(text);
		}
	}

	private void reportProgress(int startIndex, int startPage, int curIndex, int curPage) {
		if (isFavorite &&
				UserSession.getInstance().isLoggedIn()) {

			// recordPageRead passes clipId as curIndex and pageId as curPage, so the distance is
			// counted in clips in mode 1 and in pages otherwise.
			int index = readMode == 1 ? curIndex : curPage;

			// only upload after moving at least five pages
			if (lastReportedPage - index < 5
					&& index - lastReportedPage < 5){
				return;
			}

			// E.g. with lastReportedPage 0, index 4 returns early while index 5 uploads and
			// becomes the new reference; moving back five also uploads. The uploaded value packs
			// curPage << 16 | curIndex.
			lastReportedPage = index;
			int data = curPage << 16 | curIndex;
			ReadSyncManager.getInstance().uploadRecord(UserSession.getInstance().getUserInfo().getUserId(),
					mangaId, chapterId, data, 1);
		}
	}

	private void reportProgressOnLeave() {
		if (isFavorite &&
				UserSession.getInstance().isLoggedIn()) {

			// On leave the record is queued with enqueueRecord instead of uploaded with
			// uploadRecord, and the five-page rule does not apply.
			int data = pageId << 16 | clipId;
			ReadSyncManager.getInstance().enqueueRecord(UserSession.getInstance().getUserInfo().getUserId(),
					mangaId, chapterId, data, 1);
		}
	}

	private void cancelDelayedReport() {
		if (reportHandler != null && reportRunnable != null){
			reportHandler.removeCallbacks(reportRunnable);
		}
	}

	private void scheduleDelayedReport() {
		if(reportHandler == null){
			reportHandler = new Handler();
			reportRunnable = new Runnable(){
				public void run()
				{
					reportReadDuration();
				}
			};
		}
		// 300000 ms is five minutes; each pause posts the same runnable again.
		reportHandler.postDelayed(reportRunnable, 300000);
	}

	private void loadPage(int direction, int cid, int page, int clip) {
		// Direction 1 builds a strip slot with the page as offset. Direction 2 builds an image
		// slot with the page as group and the clip as offset, mapping clip 0xFFFF to 0. Both get
		// the manga id in chapterId, the chapter id in chapterNo and readQualityCode as version;
		// any other direction requests nothing.
		if (direction == 1) {
			StripPageProvider.StripPageSlot key = new StripPageProvider.StripPageSlot();
			key.index = 1;
			key.chapterId = mangaId;
			key.chapterNo = cid;
			key.offset = page;
			key.version = readQualityCode;
			imageLoader.requestPage(key);
		} else if (direction == 2) {
			ImagePageProvider.PageSlot key = new ImagePageProvider.PageSlot();
			key.index = 2;
			key.chapterId = mangaId;
			key.chapterNo = cid;
			key.offset = clip == 0xFFFF ? 0 : clip;
			key.group = page;
			key.version = readQualityCode;
			imageLoader.requestPage(key);
		}
	}

	private boolean shouldShowExitDialog() {
		return isFavorite == false
				&& (readPageKeys.size() >= 10 || readDuration >= 3 * 60 * 1000);
	}

	private void showExitDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.TipsTitle);
		builder.setMessage(R.string.add_to_favorite_tips);
		// Both buttons leave the reader; only the positive one adds the favorite first.
		builder.setPositiveButton(R.string.add_to_favorite, (dialog, whichButton) -> {
			addFavorite();
			finishReader();
		});
		builder.setNegativeButton(R.string.btnCancel, (dialog, whichButton) -> finishReader());
		builder.show();
	}

	private String formatPageTitle(int pageNum, int pageTotal) {
		// Portrait shows the chapter title and page; landscape also puts the manga title in front.
		if (isOrientationLocked) {
			return String.format("%s %d/%d", chapterTitle, pageNum, pageTotal);
		} else {
			return String.format("%s %s %d/%d", mangaTitle, chapterTitle, pageNum, pageTotal);
		}
	}

	private boolean isMenuShowing(){
		// It calls hideMenu, and hideIfVisible only when that returns false, so a true result
		// normally means an overlay was just asked to close. Callers then swallow the input.
		return (readerToolbar != null && readerToolbar.hideMenu()) ||
				(regionTips != null && regionTips.hideIfVisible());
	}

	private String chapterTitleOf(int cid){
		// The high 16 bits select the title format and the low 16 bits give the number; e.g. cid
		// 65541 (0x10005) is type 1, number 5, and uses the diNhua string. Types other than 1 and
		// 2 use danBenN.
		int chapterType = (cid >> 16) & 0xFFFF;
		int chapterNo = cid & 0xFFFF;
		String title = "";
		if(chapterType == 1){
			title = String.format(getString(R.string.diNhua), chapterNo);
		}else if(chapterType == 2){
			title = String.format(getString(R.string.diNjuan), chapterNo);
		}else{
			title = String.format(getString(R.string.danBenN), chapterNo);
		}
		return title;
	}

	private class ImageLoadListener implements PageStoreLoader.PageListener {
		@Override
		public void onError(int slotType, int code, String slotName) {
		}

		@Override
		public void onPageReady(PageStore.PageRef pageRef, final int type,
								final int data1, final int data2) {
			// Loader callbacks are moved to the UI thread before they touch the reader view.
			// readerView is null after releaseResources, so late callbacks do nothing.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (readerView != null) {
						// This type value restarts the chapter at page 0, clip 0. Any other value
						// goes to the reader as the current page, together with the progress pair.
						if (type == 2147483645) {
							loadPage(readDirection, chapterId, 0, 0);
						} else {
							readerView.updatePageProgress(data1, data2);
							readerView.setCurrentPage(type);
							readerView.flushPendingPage();
						}
					}
				}
			});
		}

		@Override
		public boolean isNetworkAllowed() {
			// Network types below netCondition keep the loader off the network.
			return NetworkState.getInstance().getNetworkType() >= netCondition;
		}
	}

	private void updateChapterHeader(int cid){
		// Called after chapter cid is unlocked. A positive comparison removes the shown header pay
		// view and turns back when on the first page. Zero or negative removes a pending footer
		// and turns forward when on the last page.
		int diff = UnitFormatter.compareEncoded(chapterId, cid);
		if(diff > 0 && headerShown){
			headerShown = false;

			if(readerView != null){
				readerView.getCurrentReaderView().setHeaderView(null);
			}
			if(headerPayView != null){
				headerPayView.reset();
			}
			if(isFirstPage()){
				scrollPreviousPage();
			}
		}else if(diff <= 0 && footerPending){
			footerPending = false;
			if(readerView != null){
				readerView.getCurrentReaderView().setFooterView(null);
			}
			if(footerPayView != null){
				footerPayView.reset();
			}
			if(isLastPage()){
				scrollNextPage();
			}
		}
	}

	private class LoadStatusListener implements ProgressListener {
		@Override
		public void onProgress(final int sourceType, long loadTime) {
			// Counts every load over the activity's life, not per chapter. When the first two
			// loads both report source type 2, the loading view shows the SecondLoading1 text on
			// the UI thread.
			++loadCount;
			if (loadCount == 1) {
				firstLoadType = sourceType;
				firstLoadTime = loadTime;
			} else if (loadCount == 2 && firstLoadType == 2
					&& sourceType == 2) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (loadingView != null) {
							loadingView.setErrorInfo(getString(R.string.SecondLoading1));
						}
					}
				});
			}
		}
	}

	/**
	 * Owns the reader's history database handle. Writes take effect only while chapterDb is
	 * non-null, and closeSession cancels any pending delayed save before releasing the handle.
	 */
	class ReadLogger {
		private MangaHistoryTable chapterDb;

		private Handler handler = new Handler();
		private Runnable saveTask = new Runnable() {
			@Override
			public void run() {
				saveSession();
			}
		};

		/**
		 * Every save also reports progress and, while the reader is resumed, re-arms the wake lock
		 * (onPause zeroes resumeTime before its save thread starts). It always returns true, so
		 * the callers' early return depends only on chapterDb.
		 */
		private boolean recordPageRead(){
			reportProgress(mangaId, chapterId, clipId, pageId);
			if (resumeTime > 0)
				acquireWakeLock();
			return true;
		}

		/**
		 * Synchronized with the other writers, because syncReadLog reaches flushSession from a
		 * separate thread.
		 */
		public synchronized void saveReadRecord(final int newReadMode){
			if (chapterDb != null) {
				DownloadSync.setPackedField(chapterDb, true, mangaId, newReadMode);
			}
		}

		/**
		 * On init failure chapterDb stays null, which turns every later save into a no-op;
		 * restoreState treats that as a failed start.
		 */
		public boolean openSession() {
			chapterDb = new MangaHistoryTable();
			if (!chapterDb.init(ActivityBukaReader.this)) {
				chapterDb = null;
			}
			return chapterDb != null;
		}

		public synchronized void closeSession() {
			if (handler != null && saveTask != null) {
				handler.removeCallbacks(saveTask);
			}
			if (chapterDb != null) {
				chapterDb.release();
				chapterDb = null;
			}
		}

		public void scheduleSave() {
			if (!recordPageRead() || chapterDb == null){
				return;
			}

			// Removing the earlier post first keeps only the last request of a burst; e.g.
			// requests at 0, 200 and 400 ms give one save at about 900 ms.
			handler.removeCallbacks(saveTask);
			handler.postDelayed(saveTask, 500);
		}

		public synchronized void saveSession() {
			if (!recordPageRead() || chapterDb == null){
				return;
			}

			// Uses the same packed layout as addFavorite, and is written together with the
			// recommendation mode set from the extras.
			int readPage = pageId << 16 | clipId;

			chapterDb.updateHistoryChapterWithMode(mangaId, chapterId, readPage, chapterTitle, recomModeSet);
		}

		public synchronized void flushSession() {
			saveSession();

			// The item is synced after the save, so it carries the latest position.
			if (chapterDb != null) {
				DownloadSync.syncItemById(mangaId, chapterDb, 0);
			}
		}
	}

	private void acquireWakeLock() {
		// Takes the lock only when it is not held, records the time and schedules WakeLockReleaser
		// five minutes later. A save while the lock is held changes nothing, so the lock lapses
		// five minutes after it was taken until the next save takes it again.
		if (wakeLock != null && !wakeLock.isHeld()){
			wakeLock.acquire();
			if (wakeLockReleaser != null && wakeLockHandler != null){
				wakeLockReleaser.lastAcquireTime = SystemClock.elapsedRealtime();
				wakeLockHandler.postDelayed(wakeLockReleaser, 300000L);
			}
		}
	}

	private void releaseWakeLock() {
		if (wakeLock != null && wakeLock.isHeld()){
			wakeLock.release();
			if (wakeLockHandler != null)
				wakeLockHandler.removeCallbacks(wakeLockReleaser);
		}
	}

	private void readIntentExtras() {
		Bundle extras = getIntent().getExtras();
		// When restoreState fails, the activity finishes and all of the setup below is skipped,
		// leaving the views and remaining fields null.
		if (!restoreState(extras)) {
			finishReader();
		} else {
			logoUrl = extras.getString("manga_logo_url");
			logoDir = extras.getString("manga_logo_dir");
			lastUpdateCid = extras.getInt("manga_lastup_cid");
			lastUpdateTime = extras.getString("manga_lastup_timeex");
			recomModeSet = extras.getInt("manga_recomodeset");
			favoriteRefer = extras.getInt("favorite_refer");
			favoriteReferParam = extras.getString("favorite_referparam");
			commentClosed = extras.getBoolean("comment_closed");
			if(extras.containsKey("comment_tips")){
				commentTips = extras.getString("comment_tips");
			}

			// A download info entry for this chapter sets hasRecomShown, which the read report
			// sends as dl.
			if(DownloadInfoDao.getInstance().ensureReady(this)){
				if (DownloadInfoDao.getInstance().queryItem(mangaId, chapterId) != null) {
					hasRecomShown = true;
				}
				DownloadInfoDao.getInstance().flush();
			}

			refType = extras.getInt("ref", 0);
			refParam = extras.getString("ref_param");
			recomAfterReading = extras.getBoolean("recomAfterReading", true);
			startUnlockableCid = extras.getInt("start_unlockable_cid", 0);
			endUnlockableCid = extras.getInt("end_unlockable_cid", 0);
			waitDays = extras.getInt("wait_days", 0);

			//register EventBus
			EventBus.getDefault().register(this);

			recomCtrlType = extras.getInt("recomctrltype", 0);
			recomCtrlParam = extras.getString("recomctrlparam");

			loadingView = ((ViewBukaReaderLoading)findViewById(R.id.viewLoading));
			loadingView.setMid(mangaId);
			loadingView.setLoadingInfo(recomCtrlType,
					extras.getString("recomwords"),
					recomCtrlParam,
					extras.getString("recomenter"));
			loadingView.setDelay(extras.getInt("recomdelay", 0));
			loadingView.setCommandListener(this);

			rootView = ((ViewGroup)findViewById(R.id.rootReaderView));

			readerToolbar = ReaderMenuFull.create(this);
			readerToolbar.setICommandListener(this);
			// The toolbar is inserted at child index 3 of the root, which places it among the
			// layout's other children in drawing order.
			rootView.addView(readerToolbar, 3);

			readInfoView = ((ViewReadInfo) findViewById(R.id.readInfo));
			readInfoView.setMenuBtnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(readerToolbar != null)
						readerToolbar.showMenu();
				}
			});

			if(recomAfterReading){
				recomView = new RecomAfterReadView(this);
				recomView.bind(mangaId, mangaTitle, commentClosed, commentTips);
				recomView.setIRecomAfterReadingListener(this);
			}

			brightnessDialog = ViewBrightnessControl.showBrightnessDialog(this);
			setupShareMenu();
			setupBookmarkMenu();

			bookmarkManager = new BookmarkDao();
			bookmarkManager.open(this);

			readerView = ((ViewBukaReader) findViewById(R.id.viewBukaReader));
			readerView.setReaderCallback(this);

			regionTips = (ViewRegionTips2) findViewById(R.id.viewRegionTips);

			// keep screen on
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			// The wake lock is only created here; it is taken later through recordPageRead.
			wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "BUKAVIEW");

			// startTime is the starting point for waitTime.
			startTime = SystemClock.elapsedRealtime();

			// Runs last, because it uses the loading view, toolbar, reader view and listeners set
			// up above. It passes reportLog false, unlike later reloads.
			reloadChapter(false);
		}
	}

	private boolean restoreState(Bundle bundle) {
		boolean success = false;

		if (bundle != null) {
			mangaId = bundle.getInt("mid", 0);

			// Startup needs a nonzero mid, a history table that opens and a row for that manga;
			// otherwise it returns false.
			if (mangaId != 0) {
				MangaHistoryTable tempDb = new MangaHistoryTable();
				if (tempDb.init(this)) {
					// 获取历史漫画数据及保存的浏览页面
					MangaHistoryTable.HistoryItem item = tempDb.queryByMid(mangaId);
					if (item != null) {
						chapterId = item.latestChapterId;
						// The row's clipId field packs page and clip; e.g. 196610 gives pageId 3
						// and clipId 2.
						clipId = item.clipId & 0xFFFF;
						pageId = (item.clipId >> 16) & 0xFFFF;

						mangaTitle = item.mangaName;
						chapterTitle = chapterTitleOf(chapterId);
						lastUpChapterId = item.lastUpChapterId;

						int readMode = item.readMode;

						this.readMode = ModeResolver.resolveType(
								readMode,
								this,
								bundle.getInt("Orientation", -1));

						// The stored mode keeps a recommended mode in its high 16 bits; e.g.
						// 589829 (0x90005) gives recomReadMode 9. The whole value goes to
						// ModeResolver.resolveType with the Orientation extra, which is -1 when
						// absent.
						recomReadMode = readMode >> 16 & 0xFFFF;

						isFavorite = DownloadSync.hasItem(tempDb, mangaId);

						tempDb.release();

						netCondition = bundle.getInt("netcond", -1);
						if(netCondition == -1){
							netCondition = SettingsPrefs.getInstance().getMobNetworkOnLine(this);
						}

						toast = Toast.makeText(this, "", Toast.LENGTH_LONG);

						readLogger = new ReadLogger();
						// Success also depends on ReadLogger opening its own history table.
						if (readLogger.openSession()) {
							updateReadQuality();
							shareUrl = bundle.getString("share_url");
							shareDetailUrl = bundle.getString("share_detail_url");
							success = true;
						}
					}
				}

			}
		}

		return success;
	}

	private void releaseResources() {
		//unregister EventBus
		EventBus.getDefault().unregister(this);

		if (readerView != null) {
			readerView.setOnTouchListener(null);
			readerView.release();
		}

		if (imageLoader != null) {
			imageLoader.setListener(null);
			imageLoader.reset();
			imageLoader = null;
		}

		if (bookmarkManager != null) {
			bookmarkManager.closeDb();
		}

		releaseWakeLock();

		readChapters.clear();
		if (readLogger != null) {
			readLogger.closeSession();
		}

		loadingView = null;
		readerView = null;
		readerToolbar = null;
		regionTips = null;
		readInfoView = null;
		recomView = null;
		brightnessDialog = null;
		bookmarkManager = null;
		readerLoadListener = null;
		toast = null;
		wakeLock = null;
		// The releaser is removed before its handler is dropped, so a queued release cannot run
		// later.
		if (wakeLockHandler != null && wakeLockReleaser != null)
			wakeLockHandler.removeCallbacks(wakeLockReleaser);
		wakeLockHandler = null;
		wakeLockReleaser = null;
		readChapters = null;
		reportHandler = null;
		reportRunnable = null;
		readLogger = null;
		if (orientationListener != null) {
			orientationListener.disable();
			orientationListener = null;
		}
		if(headerPayView != null){
			headerPayView.reset();
		}
		if(footerPayView != null){
			footerPayView.reset();
		}
	}

	class WakeLockReleaser implements Runnable {
		public long lastAcquireTime;

		public WakeLockReleaser() {
			lastAcquireTime = SystemClock.elapsedRealtime();
		}

		@Override
		public void run() {
			if (wakeLock != null) {
				// double check to release
				long currentTime = SystemClock.elapsedRealtime();
				// Releases only when more than 300000 ms have passed since the last acquire; e.g.
				// acquired at 1000 and run at 301500, the gap is 300500 and the lock is released.
				// An earlier run, or a current time before lastAcquireTime, posts itself again for
				// another five minutes.
				if ((lastAcquireTime <= currentTime) && (currentTime - lastAcquireTime > 300000L)) {
					if (wakeLock.isHeld())
						wakeLock.release();
				} else {
					wakeLockHandler.postDelayed(this, 300000L);
				}
			}
		}
	}

	private void reportReadDuration() {
		if (mangaId == 0)
			return;

		// Converts readDuration from milliseconds to whole seconds in place; e.g. 65400 becomes
		// 65, and under 1000 ms nothing is sent.
		readDuration /= 1000;

		if (readDuration < 1)
			return;

		StringBuffer buffer = new StringBuffer();
		// Chapters are joined with commas and no trailing separator; e.g. 65541 and 65542 give
		// 65541,65542.
		for (int i = 0; i < readChapters.size(); ++i) {
			buffer.append(readChapters.get(i));
			if (i < readChapters.size() - 1){
				buffer.append(",");
			}
		}

		List<KeyValue> body = new ArrayList<KeyValue>();
		body.add(new KeyValuePair("mid",Integer.toString(mangaId)));
		body.add(new KeyValuePair("cost",Long.toString(readDuration)));
		body.add(new KeyValuePair("chaps",buffer.toString()));
		body.add(new KeyValuePair("pics", String.valueOf(readPageKeys.size())));
		body.add(new KeyValuePair("ty","buka"));
		body.add(new KeyValuePair("rm",Integer.toString(readMode)));
		body.add(new KeyValuePair("wt",Long.toString(waitTime)));
		body.add(new KeyValuePair("rq",Integer.toString(readQuality)));
		body.add(new KeyValuePair("fit",Long.toString(firstLoadTime)));
		body.add(new KeyValuePair("fav",String.valueOf(isFavorite)));
		body.add(new KeyValuePair("dl",String.valueOf(hasRecomShown)));
		body.add(new KeyValuePair("ref",Integer.toString(refType)));
		if(!TextUtils.isEmpty(refParam)){
			body.add(new KeyValuePair("ref_param",refParam));
		}
		StatReporter.getInstance().recordLegacy("read", body, 0);

		// The counters restart after a report: resumeTime becomes now, duration and chapters are
		// cleared, and waitTime -1 blocks a new wait measurement. readPageKeys is kept, so pics
		// stays cumulative.
		resumeTime = SystemClock.elapsedRealtime();
		readDuration = 0;
		readChapters.clear();
		waitTime = -1;
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventLoadIndexResult(ReadState readState) {
		// Only type 2 states for this manga are handled (index holds the type, total the manga
		// and state the chapter). A positive comparison puts a pay view
		// above the current chapter as a header. A negative one puts it below as a footer. Each is
		// added at most once until resetHeaderFooter or updateChapterHeader clears the flag.
		if(readState != null && mangaId == readState.total && readState.index == 2){
			int diff = UnitFormatter.compareEncoded(chapterId, readState.state);
			ChapterPayInfo payInfo = new ChapterPayInfo(readState.extras);
			payInfo.mangaId = mangaId;
			payInfo.chapterId = readState.state;
			payInfo.mangaName = mangaTitle;
			payInfo.showAutoPay = true;
			payInfo.waitDays = waitDays;
			// The bounds are inclusive; e.g. with start 10 and end 20, chapter 15 is marked
			// unlockable.
			if(payInfo.chapterId >= startUnlockableCid && payInfo.chapterId <= endUnlockableCid)
				payInfo.unlockable = true;

			// A zero comparison adds nothing. Adding a footer also clears footerShown, so
			// onSlotChanged and onLayoutUpdated will not attach the recommendation footer in its
			// place.
			if(diff > 0 && !headerShown){
				headerShown = true;
				if(headerPayView == null){
					headerPayView = new PayForChapterView(this, false, false);
					headerPayView.setPayForChapterListener(new PayListener());
				}
				headerPayView.bindChapter(payInfo, true);
				readerView.getCurrentReaderView().setHeaderView(headerPayView);
			}else if(diff < 0 && !footerPending){
				footerPending = true;
				footerShown = false;
				if(footerPayView == null){
					footerPayView = new PayForChapterView(this, false, true);
					footerPayView.setPayForChapterListener(new PayListener());
				}
				footerPayView.bindChapter(payInfo, true);
				readerView.getCurrentReaderView().setFooterView(footerPayView);
			}
		}
	}

	private class PayListener implements PayForChapterView.PayForChapterListener{

		@Override
		public void onPayStart() {
		}

		@Override
		public void onPayResult(int toWhere) {
			// toWhere 0 sets RESULT_OK with has_new_paid_chapter in the result data.
			if(toWhere == 0)
			{
				Intent data = new Intent();
				data.putExtra("has_new_paid_chapter", true);
				setResult(RESULT_OK, data);
			}
		}

		@Override
		public void onChapterUnlocked(int cid) {
			// Removes the pay view for the unlocked chapter and closes the paying notice opened by
			// onBackPressed.
			updateChapterHeader(cid);
			if(backPressDialog != null && backPressDialog.isShowing()){
				backPressDialog.dismiss();
			}
		}

		@Override
		public void onRechargeResult(int result) {
		}
	}


}
