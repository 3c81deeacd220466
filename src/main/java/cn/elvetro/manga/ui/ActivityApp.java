/*
 * Shows the detail page of one downloadable app and drives its download, install and launch
 * through a single action button. onCreate reads the app id from the intent and runs LoadAppTask.
 * On success, bindAppData fills the views and derives the apk path. The activity then binds to
 * ServiceMain, registers itself as a DownloadCallback and aligns the button with the manager's
 * state. buttonState is the shared state: setButtonState writes it, onButtonClick picks an action
 * from it, and refreshButton recomputes it from install status and the apk on disk. Download
 * callbacks ignore other apps' URLs and post view changes through runOnUiThread.
 */
package cn.elvetro.manga.ui;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.elvetro.manga.logic.ApiClient;
import cn.elvetro.manga.logic.AppDetailResponse;
import cn.elvetro.manga.logic.AppInfo;
import cn.elvetro.manga.logic.ApkDownloadListener;
import cn.elvetro.manga.logic.AppPaths;
import cn.elvetro.manga.logic.CacheCleaner;
import cn.elvetro.manga.logic.ReferConstants;
import cn.elvetro.manga.logic.ShakeManager;
import cn.elvetro.manga.logic.StatEvents;
import cn.elvetro.manga.logic.NetworkState;
import cn.elvetro.manga.md.image.ImageFetcher;
import cn.elvetro.manga.md.widget.ObliqueBottomView;
import cn.elvetro.manga.md.widget.TopBar;
import cn.elvetro.manga.service.DownloadContracts.DownloadCallback;
import cn.elvetro.manga.service.DownloadContracts.DownloadManager;
import cn.elvetro.manga.service.DownloadContracts.ServiceProvider;
import cn.elvetro.manga.service.ServiceMain;
import cn.elvetro.manga.util.BaseAsyncTask;
import cn.elvetro.manga.util.DisplayUtil;
import cn.elvetro.manga.util.FileSizeFormatter;
import cn.elvetro.manga.util.FileUtils;
import cn.elvetro.manga.util.Md5Util;
import cn.elvetro.manga.util.PackageUtils;

public class ActivityApp extends BukaTranslucentActivity
        implements View.OnClickListener, TopBar.OnTopBarClickListener,
        DownloadCallback, ViewDownloadStatusBox.RetryListener,
        ViewNetListBase.HeaderGradientListener {

    /**
     * The extras set here are read back by readIntent and reportClick. ref also decides the shake
     * record in startDownload.
     */
    public static void open(Context context, int appId, boolean autoDownload, int ref, String refParam) {
        Intent intent = new Intent(context, ActivityApp.class);
        intent.putExtra("appid", appId);
        intent.putExtra("autodownload", autoDownload);
        intent.putExtra("ref", ref);
        intent.putExtra("ref_param", refParam);
        context.startActivity(intent);
    }

    private TopBar topBar;

    private View topShadow;

    private ObliqueBottomView posterView;
    private ImageView logoView;
    private TextView nameView;
    private TextView sizeView;

    private TextView recommendView;

    private Button actionButton;
    private ProgressBar progressBar;

    private TextView descView;
    private ImageView descSwitcher;

    private TextView commentTipsView;
    private ViewMangaCommentList commentList;

    private ViewDownloadStatusBox statusBox;

    private ViewAppPreViewHScrollView previewScroll;

    private LoadAppTask loadTask;
    private AppServiceConnection serviceConnection;
    /**
     * Null until the service connects, and startDownload and syncDownloadState do nothing while it
     * is null.
     */
    private DownloadManager downloadHandle;

    private AppDetailResponse appInfo;

    private int appId;
    private int mangaId;

    private boolean downloading = false;
    /**
     * Empty until bindAppData derives it from the download URL. refreshButton, openApk and the
     * manager calls all check this file.
     */
    private String apkPath = "";

    /**
     * These hold the last byte counts shown, and a failed download reuses them to redraw a stopped
     * progress line.
     */
    private int totalProgress = 0;
    private int doneProgress = 0;

    /**
     * Button codes used here: 0 launch, 1 download, 2 downloading with stop, 3 resume, 4 hidden, 5
     * install the downloaded apk, 6 stopping, 7 update. Clicks in states 4 and 6 do nothing.
     */
    private int buttonState = 1;

    /**
     * Starts as 220 dip and is converted to pixels in setupPage, then reduced by the top inset.
     * onHeaderScroll uses it as the scroll distance over which the top bar becomes opaque.
     */
    private int descMaxHeight = 220;
    /**
     * Set by a stop click and cleared by onDownloadStart. onDownloadProgress returns its negation
     * to the download manager.
     */
    private boolean stopping = false;
    private boolean autoDownload = false;
    private boolean descExpanded = false;

    /**
     * Builds the text stored in the download record's json field from the loaded app's fields.
     */
    private String toJsonString(AppDetailResponse info) {
        return String.format("{\"appid\":%d,\"name\":\"%s\",\"logo\":\"%s\",\"downurl\":\"%s\",\"bootparam\":\"%s\",\"size\":%d}",
                info.appId, info.name, info.logo, info.downloadUrl, info.bootParam, info.size);
    }

    /**
     * Animates the description's layout height in pixels from one value to the other, and on each
     * frame writes the new height into its layout params.
     */
    private void animateDescHeight(int from, int to) {
        ValueAnimator animator = ValueAnimator.ofInt(from, to);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                ViewGroup.LayoutParams params = descView.getLayoutParams();
                params.height = ((Integer) animation.getAnimatedValue()).intValue();
                descView.setLayoutParams(params);
            }
        });

        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                descView.setEnabled(true);
                ViewGroup.LayoutParams params = descView.getLayoutParams();
                // -2 is WRAP_CONTENT, so once the animation ends the view measures itself again
                // and only maxLines limits it.
                params.height = -2;
                descView.setLayoutParams(params);
                descView.setMaxLines(descExpanded ? Integer.MAX_VALUE : 2);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationStart(Animator animation) {
                // A disabled view gets no clicks, so the description can't be toggled again while
                // it is animating.
                descView.setEnabled(false);
            }
        });
        animator.start();
    }

    /**
     * targetState only picks the label: 0 downloading, 1 stopped, 2 stopping. Both counts are
     * bytes and are saved for a later redraw.
     */
    private void showProgress(int valueNow, int valueTotal, int targetState) {
        totalProgress = valueTotal;
        doneProgress = valueNow;

        if (buttonState != targetState) {
        }

        // releasePage nulls progressBar, and an update posted earlier may still run afterwards.
        if (progressBar != null) {
            progressBar.setMax(valueTotal);
            progressBar.setProgress(valueNow);
        }

        if (sizeView != null) {
            int stateTextRes = R.string.appDownladingProgText;
            if (targetState == 1) {
                stateTextRes = R.string.appStopProgText;
            } else if (targetState == 2) {
                stateTextRes = R.string.appStoppingProgText;
            }
            String progressText = getString(R.string.appDownloadProgress, FileSizeFormatter.formatBytes(valueNow), FileSizeFormatter.formatBytes(valueTotal));
            sizeView.setText(Html.fromHtml(getString(stateTextRes, progressText)));
        }
    }

    /**
     * Copies the loaded info into the record that startDownload gives to ShakeManager for shake
     * referrals.
     */
    private AppInfo toDownloadRecord(AppDetailResponse info) {
        AppInfo record = new AppInfo();
        record.appId = info.appId;
        record.logoUrl = info.logo;
        record.title = info.name;
        record.size = info.size;
        record.downloadUrl = info.downloadUrl;
        record.bootParam = info.bootParam;
        record.json = toJsonString(info);
        return record;
    }

    /**
     * The state is stored only while the button exists. State 4 hides the button, and codes
     * missing from the switch keep the old text.
     */
    private void setButtonState(int state) {
        if (actionButton != null) {
            buttonState = state;
            if (state == 4) {
                actionButton.setVisibility(View.GONE);
            } else {
                actionButton.setVisibility(View.VISIBLE);
            }

            switch (state) {
                case 0:
                    actionButton.setText(R.string.appStart);
                    actionButton.setTextColor(getResources().getColor(R.color.text_embed));
                    break;
                case 1:
                    actionButton.setText(R.string.appInstall);
                    actionButton.setTextColor(getResources().getColor(R.color.text_title));
                    break;
                case 2:
                    actionButton.setText(R.string.appStop);
                    actionButton.setTextColor(getResources().getColor(R.color.text_title));
                    break;
                case 3:
                    actionButton.setText(R.string.appResume);
                    actionButton.setTextColor(getResources().getColor(R.color.text_title));
                    break;
                case 5:
                    actionButton.setText(R.string.appInstall);
                    actionButton.setTextColor(getResources().getColor(R.color.text_title));
                    break;
                case 6:
                    actionButton.setText(R.string.appStopping);
                    actionButton.setTextColor(getResources().getColor(R.color.text_title));
                    break;
                case 7:
                    actionButton.setText(R.string.appUpdate);
                    actionButton.setTextColor(getResources().getColor(R.color.text_title));
                    break;
            }
        }
    }

    /**
     * bootParam is used as the package name. A null result means no launchable package, which
     * refreshButton and onButtonClick take as not installed.
     */
    private Intent getLaunchIntent(String packageName) {
        Intent intent = getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        }
        return intent;
    }

    /**
     * action codes as used by callers: 1 download, 2 stop, 3 resume, 4 install, 5 launch, 6 page
     * open, 7 update. A missing ref_param is reported as "0".
     */
    private void reportClick(int action) {
        int refer = getIntent().getIntExtra("ref", 0);
        String refParam = "0";
        if (getIntent().hasExtra("ref_param")) {
            refParam = getIntent().getStringExtra("ref_param");
        }
        StatEvents.reportAppAction(appId, action, refer, ReferConstants.REF_APP_DETAIL, refParam);
    }

    private void readIntent(Intent intent) {
        appId = intent.getIntExtra("appid", 0);
        // comments of an app are kept under its id moved into a separate range
        mangaId = appId + 1000000;
        autoDownload = intent.getBooleanExtra("autodownload", false);
    }

    /**
     * Manager callbacks carry only a URL, so events for other downloads are told apart by
     * comparing it with the loaded app's URL.
     */
    private boolean isCurrentApp(String downloadUrl) {
        return appInfo != null && appInfo.downloadUrl != null && appInfo.downloadUrl.equals(downloadUrl);
    }

    /**
     * Installed with a newer versionCode on the server gives 5 if the apk is on disk, else 7.
     * Installed and current gives 0. Not installed gives 5 if the apk is on disk; otherwise the
     * current state, such as the initial 1 or a resume 3, is kept.
     */
    private void refreshButton() {
        if (appInfo != null) {
            if (getLaunchIntent(appInfo.bootParam) != null) {
                if (appInfo.versionCode != 0 && PackageUtils.isUpdateAvailable(this, appInfo.bootParam, appInfo.versionCode)) {
                    if (FileUtils.hasContent(apkPath)) {
                        setButtonState(5);
                    } else {
                        setButtonState(7);
                    }
                } else {
                    setButtonState(0);
                }
            } else if (FileUtils.hasContent(apkPath)) {
                setButtonState(5);
            }
        }
    }

    /**
     * readIntent must run before loadAppInfo because LoadAppTask reads appId. The cache cleaner is
     * paused while the page is open and restarted by releasePage.
     */
    private void setupPage() {
        descMaxHeight = DisplayUtil.dipToPx(descMaxHeight, this);
        readIntent(getIntent());
        findViews();
        loadAppInfo();
        CacheCleaner.getInstance().cancelClean();
    }

    private void findViews() {
        topBar = (TopBar) findViewById(R.id.topbar);
        topBar.setOnTopBarClickListener(this);
        topBar.getActView().setEnabled(false);

        commentList = (ViewMangaCommentList) findViewById(R.id.list_app_comment);
        commentList.initList(null);
        commentList.setHeaderGradientListener(this);

        topShadow = findViewById(R.id.rl_topbar_shadow);

        posterView = (ObliqueBottomView) findViewById(R.id.app_poster);
        logoView = (ImageView) findViewById(R.id.appLogo);
        nameView = (TextView) findViewById(R.id.appName);
        sizeView = (TextView) findViewById(R.id.appSize);

        recommendView = (TextView) findViewById(R.id.app_recom_msg);

        actionButton = (Button) findViewById(R.id.appBtn);
        actionButton.setOnClickListener(this);

        progressBar = (ProgressBar) findViewById(R.id.dlprog);

        descView = (TextView) findViewById(R.id.appDesc);
        descView.setOnClickListener(this);

        descSwitcher = (ImageView) findViewById(R.id.appDescSwitcher);
        commentTipsView = (TextView) findViewById(R.id.commentClosedTips);

        statusBox = (ViewDownloadStatusBox) findViewById(R.id.appDetailDownloadStatusBox);
        statusBox.reset();
        statusBox.setIDownloadStatusBoxBtn(this);

        previewScroll = (ViewAppPreViewHScrollView) findViewById(R.id.appPVscroll);
        previewScroll.initViews();
    }

    /**
     * Unbinding first removes this activity as a callback before the views it updates are nulled.
     */
    private void releasePage() {
        unbindDownloadService();
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        if (previewScroll != null) {
            previewScroll.removeContainer();
        }
        if (actionButton != null) {
            actionButton.setOnClickListener(null);
        }
        topBar = null;
        previewScroll = null;
        if (commentList != null) {
            commentList.release();
            commentList = null;
        }
        appInfo = null;
        progressBar = null;
        CacheCleaner.getInstance().startCleanIfDue(getApplicationContext());
    }

    /**
     * Cancels any load still in progress, so only the newest request fills the page.
     */
    private void loadAppInfo() {
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        loadTask = new LoadAppTask();
        loadTask.executeTask(new Void[0]);
    }

    /**
     * Does nothing until the app info has loaded. State 2 only raises the stopping flag and shows
     * state 6, and the flag reaches the manager on the next progress callback.
     */
    private void onButtonClick() {
        if (appInfo != null) {
            switch (buttonState) {
                case 0:
                    Intent intent = getLaunchIntent(appInfo.bootParam);
                    if (intent != null) {
                        startActivity(intent);
                        reportClick(5);
                        break;
                    }
                    break;
                case 1:
                    reportClick(1);
                    startDownload();
                    break;
                case 2:
                    stopping = true;
                    reportClick(2);
                    setButtonState(6);
                    break;
                case 3:
                    reportClick(3);
                    startDownload();
                    break;
                case 5:
                    reportClick(4);
                    openApk();
                    break;
                case 7:
                    reportClick(7);
                    startDownload();
                    break;
            }
        }
    }

    private void openApk() {
        if (appInfo != null && FileUtils.hasContent(apkPath)) {
            PackageUtils.installApk(this, apkPath);
        }
    }

    /**
     * Runs only when no download is active, the info is loaded and the service is bound. The
     * button switches to 2 at once, before onDownloadStart confirms it.
     */
    private void startDownload() {
        if (!downloading && appInfo != null && downloadHandle != null) {
            downloadHandle.download(appInfo.downloadUrl, apkPath, true, new ApkDownloadListener(this, appId, appInfo.name));
            setButtonState(2);

            if (getIntent().getIntExtra("ref", 0) == ReferConstants.REF_SHAKE) {
                ShakeManager.getInstance().addGameApp(this, toDownloadRecord(appInfo));
            }
        }
    }

    /**
     * Setting maxLines first lets the next layout measure the target height. The pre-draw listener
     * then animates from the old height to it, and lifts the line limit so the text isn't cut
     * short while the height changes.
     */
    private void toggleDesc() {
        descExpanded = !descExpanded;
        descView.setMaxLines(descExpanded ? Integer.MAX_VALUE : 2);
        descSwitcher.setImageResource(descExpanded ? R.drawable.detail_intr_close : R.drawable.detail_intr_expand);

        final int oldHeight = descView.getHeight();
        descView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                int newHeight = descView.getHeight();
                animateDescHeight(oldHeight, newHeight);
                descView.setMaxLines(Integer.MAX_VALUE);
                descView.getViewTreeObserver().removeOnPreDrawListener(this);
                // Returning false cancels this frame, so the new height is not drawn once before
                // the animation starts from the old one.
                return false;
            }
        });
    }

    /**
     * Does nothing if the page was released. apkPath is set before refreshButton because the
     * button state depends on that file.
     */
    private void bindAppData() {
        if (appInfo != null && previewScroll != null) {
            // The file name is the MD5 of the download URL, so the same URL always maps to the
            // same apk under the apps directory.
            apkPath = String.format("%s%s.apk", AppPaths.getAppsDir(), Md5Util.md5(appInfo.downloadUrl));
            refreshButton();

            logoView.setImageURI(Uri.parse(appInfo.logo));

            if (previewScroll != null && appInfo.thumbUrls != null && appInfo.thumbUrls.length > 0 &&
                    appInfo.picUrls != null && appInfo.picUrls.length > 0) {
                previewScroll.setImages(appInfo.thumbUrls, appInfo.picUrls);
            }

            if (appInfo.thumbUrls != null && appInfo.thumbUrls.length > 0) {
                posterView.setImageURI(Uri.parse(appInfo.thumbUrls[0]));
                loadHeaderColor(appInfo.thumbUrls[0]);
            }

            topBar.getActView().setEnabled(true);
            topBar.setTitle(appInfo.title);
            nameView.setText(appInfo.name);

            descView.setText(appInfo.intro);

            if (TextUtils.isEmpty(appInfo.infoMessage)) {
                recommendView.setVisibility(View.GONE);
            } else {
                recommendView.setText(appInfo.infoMessage);
                recommendView.setVisibility(View.VISIBLE);
            }

            // size is multiplied by 1024 before formatting as bytes, so it is held in units of
            // 1024 bytes. For example, 2048 becomes 2097152 bytes.
            SpannableStringBuilder sizeText = new SpannableStringBuilder(FileSizeFormatter.formatBytes(appInfo.size * 1024));
            if (!TextUtils.isEmpty(appInfo.versionName) && appInfo.versionCode != 0 &&
                    PackageUtils.isUpdateAvailable(this, appInfo.bootParam, appInfo.versionCode)) {
                sizeText.append(" ");
                sizeText.append(Html.fromHtml(getString(R.string.appVersion, appInfo.versionName)));
            }
            sizeView.setText(sizeText);

            // When comments are closed, the list is never given the id, so it is never loaded.
            if (appInfo.commentClosed) {
                commentTipsView.setVisibility(View.VISIBLE);
                if (!TextUtils.isEmpty(appInfo.commentTips)) {
                    commentTipsView.setText(appInfo.commentTips);
                }
            } else {
                commentList.setMangaId(mangaId);
                commentList.refresh();
            }
        }
    }

    private void showLoadError() {
        if (statusBox != null) {
            statusBox.showErrorRes(R.string.detailLoadErrText, R.string.listReBtnText, 0);
        }
        if (topBar != null) {
            topBar.getActView().setEnabled(false);
        }
    }

    /**
     * Flag 1 is Context.BIND_AUTO_CREATE. On a first bind, the state is synced in
     * onServiceConnected. On a reload, the existing connection is reused and the state is synced
     * at once.
     */
    private void bindDownloadService() {
        if (serviceConnection != null) {
            syncDownloadState();
        } else {
            Intent intent = new Intent(this, ServiceMain.class);
            serviceConnection = new AppServiceConnection();
            bindService(intent, serviceConnection, 1);
        }
    }

    /**
     * The callback is removed before unbinding, and the connection is dropped so a later bind
     * creates a new one.
     */
    private void unbindDownloadService() {
        if (serviceConnection != null) {
            serviceConnection.disconnect();
            unbindService(serviceConnection);
            serviceConnection = null;
        }
    }

    /**
     * An active download shows state 2 with its progress. Bytes already downloaded with no
     * complete apk at apkPath show state 3 with stopped progress. Otherwise the state from
     * refreshButton is kept, which is why state 5 can be tested below.
     */
    private void syncDownloadState() {
        if (downloadHandle != null && appInfo != null) {
            downloading = downloadHandle.isDownloading(appInfo.downloadUrl, apkPath);
            int downloadedBytes = downloadHandle.getDownloadedBytes(appInfo.downloadUrl, apkPath);

            if (downloading) {
                setButtonState(2);
                showProgress(downloadedBytes, appInfo.size * 1024, 0);
            } else if (downloadedBytes > 0 && !FileUtils.hasContent(apkPath)) {
                setButtonState(3);
                showProgress(downloadedBytes, appInfo.size * 1024, 1);
            }

            // autoDownload is used once. It installs a ready apk, and otherwise downloads only
            // on Wi-Fi (network level above 5).
            if (autoDownload) {
                autoDownload = false;
                if (buttonState == 5) {
                    reportClick(4);
                    openApk();
                } else if (NetworkState.getInstance().getNetworkType() > 5) {
                    reportClick(1);
                    startDownload();
                }
            }
        }
    }

    @Override
    public void onRetry(int statusType) {
        loadAppInfo();
    }

    @Override
    public void onInsetsChanged(int left, int top, int right, int bottom) {
        super.onInsetsChanged(left, top, right, bottom);
        // The top bar grows by the status bar inset, and its shadow is given the same params
        // object and so the same height.
        int barHeight = (int) (getResources().getDimension(R.dimen.topbar_height) + top);
        ViewGroup.LayoutParams params = topBar.getLayoutParams();
        params.height = barHeight;
        topBar.setLayoutParams(params);
        topBar.setTopSpace(top);
        topShadow.setLayoutParams(params);
        descMaxHeight -= top;
    }

    @Override
    public void onDownloadStart(final String downloadUrl) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isCurrentApp(downloadUrl)) {
                    downloading = true;
                    stopping = false;
                    setButtonState(2);
                }
            }
        });
    }

    @Override
    public void onDownloadFinished(final String downloadUrl, final int result) {
        if (isCurrentApp(downloadUrl)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    downloading = false;
                    if (result == 0) {
                        refreshButton();
                    } else {
                        setButtonState(3);
                        showProgress(doneProgress, totalProgress, 1);
                    }
                }
            });
        }
    }

    @Override
    public boolean onDownloadProgress(final String downloadUrl, final int doneBytes, final int totalBytes) {
        boolean shouldContinue = true;
        if (isCurrentApp(downloadUrl)) {
            if (doneBytes - doneProgress > 80000 || doneProgress == 0) {
                doneProgress = doneBytes;
                final int total = totalBytes;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showProgress(doneProgress, total, 0);
                    }
                });
            }
            shouldContinue = !stopping;
        }
        return shouldContinue;
    }

    @Override
    public void onHeaderScroll(boolean fullyVisible, int scrollY) {
        float alpha = 1.0F;
        if (topBar != null) {
            if (!fullyVisible && scrollY <= descMaxHeight) {
                alpha = 1.0F * scrollY / descMaxHeight;
            }
            topBar.setBackgroundAlpha(alpha);
        }
    }

    /**
     * Takes the bar color from the poster's vibrant palette color, falling back to primary_1, then
     * makes the bar fully transparent until the page scrolls.
     */
    public void loadHeaderColor(String imageUrl) {
        new ImageFetcher(imageUrl, new ImageFetcher.PaletteCallback() {
            @Override
            public void onPaletteReady(android.support.v7.graphics.Palette palette) {
                if (palette != null && topBar != null) {
                    topBar.setBackgroundColor(palette.getVibrantColor(getResources().getColor(R.color.primary_1)));
                    topBar.setBackgroundAlpha(0.0F);
                }
            }

            @Override
            public void onFailed() {
            }
        }).fetch();
    }

    @Override
    public void onUpClick() {
        finish();
    }

    @Override
    public void onActClick() {
        // Request code 100 is matched in onActivityResult to refresh the comments after a post.
        commentList.openPostComment(this, 100, appInfo.name);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result code of 8 from the comment screen reloads the list.
        if (requestCode == 100 && resultCode == 8 && commentList != null) {
            commentList.setMangaId(mangaId);
            commentList.refresh();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.appBtn:
                onButtonClick();
                break;
            case R.id.appDesc:
                toggleDesc();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSwipeEnabled(true);
        setTranslucentStatusBar(false);
        // Format 1 is PixelFormat.RGBA_8888.
        getWindow().setFormat(1);
        setContentView(R.layout.act_app);
        setupPage();
        // Action 6 records the page open with the referrer extras.
        reportClick(6);
    }

    @Override
    protected void onDestroy() {
        releasePage();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        int newAppId = intent.getIntExtra("appid", 0);
        if (newAppId != 0) {
            if (newAppId == appId) {
                readIntent(intent);
                syncDownloadState();
            } else {
                readIntent(intent);
                loadAppInfo();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!downloading) {
            refreshButton();
        }
    }

    /**
     * Connects this activity to ServiceMain's download manager and syncs the button once it is
     * reached. disconnect removes this activity as a callback.
     */
    class AppServiceConnection implements ServiceConnection {
        public void disconnect() {
            if (downloadHandle != null) {
                downloadHandle.removeCallback(ActivityApp.this);
            }
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceProvider provider = (ServiceProvider) service;
            if (provider != null) {
                downloadHandle = provider.getDownloadManager();
                downloadHandle.addCallback(ActivityApp.this);
                syncDownloadState();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            disconnect();
        }
    }

    /**
     * Fetches the app detail off the UI thread, then binds it on the UI thread.
     */
    class LoadAppTask extends BaseAsyncTask {
        protected AppDetailResponse loadInBackground(Void... params) {
            return new ApiClient().getAppInfo(appId);
        }

        protected void onLoaded(AppDetailResponse result) {
            statusBox.hide();
            // A null response or a nonzero code shows the retry box, and onRetry reloads.
            if (result == null || result.code != 0) {
                showLoadError();
            } else {
                appInfo = result;
                // Data is bound before the service because syncDownloadState needs appInfo and
                // apkPath.
                bindAppData();
                bindDownloadService();
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadInBackground((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onLoaded((AppDetailResponse) result);
        }

        @Override
        protected void onPreExecute() {
            statusBox.showDefaultLoading();
        }
    }
}
