/*
 * Shows the game center as a single-page RecyclerView list: requestData fetches one HomeData
 * payload, appendData flattens it through fillItems into the shared items list of banner,
 * two-cell, separator, header and download rows, and GameCenterAdapter picks a row layout from
 * each entry's class and section type. After the first successful load the fragment binds
 * ServiceMain and registers itself as a download callback. From then on it keeps each download
 * row's retryCount state (0 to 6), byte counts and completed flag in step with service callbacks
 * and user taps. Download callbacks walk items under its lock and push view changes through
 * runOnUiThread. The first row's scroll offset goes to a PositionListener, and visibility and
 * resume events feed a FragmentViewTracker and a reload after more than a day.
 */
package cn.elvetro.manga.md.fragment;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.elvetro.manga.util.DisplayUtil;
import cn.elvetro.manga.util.FileSizeFormatter;
import cn.elvetro.manga.util.MangaLauncher;
import cn.elvetro.manga.util.PackageUtils;
import cn.elvetro.manga.util.StatusBarUtils;
import cn.elvetro.manga.util.ViewUtils;
import cn.elvetro.manga.logic.ApiClient;
import cn.elvetro.manga.logic.ApkDownloadItem;
import cn.elvetro.manga.logic.AppInfo;
import cn.elvetro.manga.logic.LinkLauncher;
import cn.elvetro.manga.logic.SettingsPrefs;
import cn.elvetro.manga.logic.StatEvents;
import cn.elvetro.manga.md.model.j.BannerItem;
import cn.elvetro.manga.md.model.j.HomeData;
import cn.elvetro.manga.md.model.ResultHolder;
import cn.elvetro.manga.md.model.order.GameUpdateTipsEvent;
import cn.elvetro.manga.md.stat.GameCenterEvent;
import cn.elvetro.manga.md.widget.AutoScrollGallery;
import cn.elvetro.manga.service.DownloadContracts;
import cn.elvetro.manga.service.ServiceMain;
import cn.elvetro.manga.ui.ActivityApp;
import cn.elvetro.wbk.ui.R;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 游戏中心，多布局样式
 */
public class FragmentGameCenter extends FragmentRecyclerView implements ToggleListener, DownloadContracts.DownloadCallback {

    private GameCenterAdapter adapter = new GameCenterAdapter();
    /**
     * One listener instance serves every clickable row view; it tells rows apart by view id and
     * reads the row's data from the view's tag.
     */
    private ItemClickListener clickListener = new ItemClickListener();
    /**
     * Flat row model for the adapter, holding SectionItem, TextItem and download entries in
     * display order; appendData and the download callbacks take this list's lock before walking or
     * rebuilding it.
     */
    private List<Object> items = new ArrayList<Object>();

    private LinearLayoutManager layoutManager;
    /**
     * Vertical padding for header rows, 10dp converted to pixels in onCreate.
     */
    private int itemPadding;
    private PositionListener scrollListener;
    private PictureClickListener pictureClickListener = new PictureClickListener();
    /**
     * Set in onServiceConnected and null until the bind completes, so onDownloadStart drops calls
     * and refreshAppStates skips byte lookups until then.
     */
    private DownloadContracts.DownloadManager downloadService;
    /**
     * Keyed by appId, holds the downloadedBytes value at which that row's view was last refreshed;
     * 0, which is also what get returns for an absent key, means no refresh recorded yet.
     */
    private SparseIntArray lastClickTimes = new SparseIntArray();
    /**
     * Non-null from bindDownloadService until unbindDownloadService; appendData uses it to choose
     * between binding and refreshing states directly.
     */
    private DownloadServiceConnection serviceConnection;
    private FragmentViewTracker lifecycleHelper;
    /**
     * 24 hours in milliseconds (86,400,000); onResume reloads when more than this has passed since
     * the recorded resume time.
     */
    private long refreshInterval = 24 * 60 * 60 * 1000;
    /**
     * elapsedRealtime of the first resume or of the last reload triggered by onResume; 0 means not
     * yet recorded.
     */
    private long lastResumeTime = 0;
    /**
     * Last value passed to onParentVisibilityChanged, kept so onAttach can apply it to a tracker
     * that is created later.
     */
    private boolean refreshing = false;

    /**
     * The arguments tell the base class to allow swipe-to-refresh and which recommend child this
     * is; the scroll listener is set on the instance and is not part of the arguments Bundle.
     */
    public static FragmentGameCenter newInstance(int recommendType, PositionListener listener) {
        Bundle args = new Bundle();
        args.putBoolean("swipe_to_refresh", true);
        args.putInt("recommend_child_index", recommendType);
        FragmentGameCenter fragment = new FragmentGameCenter();
        fragment.setScrollListener(listener);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Uses the last visible adapter position, so it needs layoutManager, which exists only after
     * onViewCreated.
     */
    @Override
    protected int getPreloadCount() {
        return layoutManager.findLastVisibleItemPosition();
    }

    public void setScrollListener(PositionListener listener) {
        this.scrollListener = listener;
    }

    /**
     * Forwards the offset with a fixed first argument of 1; an offset of Integer.MAX_VALUE from
     * ScrollListener means row 0 is off screen.
     */
    private void dispatchScrollOffset(int offset) {
        if (scrollListener != null) {
            scrollListener.onScrollChanged(1, offset);
        }
    }

    /**
     * Row model for non-header sections: type 1 holds every banner, type 2 holds exactly two hot
     * items, type 4 is an empty separator.
     */
    private class SectionItem {
        public int sectionType;
        List<BannerItem> items = new ArrayList<>();
    }

    /**
     * Header row model for the hot and rank lists; isHot chooses the padding and the ctrl fields
     * feed the "more" link.
     */
    private class TextItem {
        public boolean isHot;
        public String title;
        public String text;
        public int ctrlType;
        public String ctrlParam;
    }

    /**
     * Null results and payloads whose code isn't 0 are ignored and the list stays as it was.
     * Otherwise items is rebuilt under the lock and redrawn. The first successful load binds the
     * download service, whose connection then refreshes app states; later loads call
     * refreshAppStates directly so the rebuilt download rows pick up their download state.
     */
    @Override
    protected void appendData(ResultHolder retData, boolean isLoadMore) {
        if (retData != null && retData.data != null) {
            final HomeData data = (HomeData) retData.data;
            //结果解析出错
            if (data.code != 0) {
                return;
            }
            synchronized (items) {
                fillItems(data);
            }
            adapter.notifyDataSetChanged();
            //更新下载状态
            if (serviceConnection == null) {
                bindDownloadService();
            } else {
                refreshAppStates();
            }
        }
    }

    /**
     * Marks the row with this URL as downloading (retryCount 1, completed cleared) and redraws it
     * if its holder is on screen. Calls before the service is bound or with a null URL are
     * dropped. The search runs inside runOnUiThread, stops at the first match, and isAdded covers
     * a fragment detached by the time the runnable runs.
     */
    @Override
    public void onDownloadStart(final String downloadUrl) {
        if (downloadService == null) {
            return;
        }
        if (downloadUrl == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!FragmentGameCenter.this.isAdded()) {
                    return;
                }
                synchronized (items) {
                    for (Object item : items) {
                        if (!(item instanceof ApkDownloadItem)) {
                            continue;
                        }
                        ApkDownloadItem apkItem = (ApkDownloadItem) item;
                        if (!apkItem.downloadUrl.equals(downloadUrl)) {
                            continue;
                        }
                        apkItem.retryCount = 1;
                        apkItem.completed = false;
                        //更新进度
                        int position = items.indexOf(item);
                        // findViewHolderForAdapterPosition returns null when the row isn't laid
                        // out; the model change then shows on the next bind.
                        AppViewHolder appViewHolder = (AppViewHolder) recyclerView.findViewHolderForAdapterPosition(position);
                        if (appViewHolder != null) {
                            updateAppProgress(apkItem, appViewHolder);
                        }
                        return;
                    }
                }
            }
        });

    }

    /**
     * State 0 moves the row to retryCount 5 and sets downloadedBytes to size so the bar shows
     * full; any other state moves it to 3, which the button shows as resume. Unlike
     * onDownloadStart this does not require downloadService to be set.
     */
    @Override
    public void onDownloadFinished(final String downloadUrl, final int state) {
        if (downloadUrl == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isAdded()) {
                    return;
                }
                synchronized (items) {
                    for (Object item : items) {
                        if (!(item instanceof ApkDownloadItem)) {
                            continue;
                        }
                        ApkDownloadItem apkItem = (ApkDownloadItem) item;
                        if (!apkItem.downloadUrl.equals(downloadUrl)) {
                            continue;
                        }
                        if (state == 0) {
                            apkItem.retryCount = 5;
                            apkItem.downloadedBytes = apkItem.size;
                        } else {
                            apkItem.retryCount = 3;
                        }
                        //更新进度
                        int position = items.indexOf(item);
                        AppViewHolder appViewHolder = (AppViewHolder) recyclerView.findViewHolderForAdapterPosition(position);
                        if (appViewHolder != null) {
                            updateAppProgress(apkItem, appViewHolder);
                        }
                        return;
                    }
                }
            }
        });
    }

    /**
     * Stores the flag and forwards it as the tracker's enabled state; the stored value covers
     * calls that arrive before onAttach creates the tracker.
     */
    @Override
    public void onParentVisibilityChanged(boolean isRefreshing) {
        refreshing = isRefreshing;
        if (lifecycleHelper != null) {
            lifecycleHelper.setEnabled(isRefreshing);
        }
    }

    /**
     * Finds the row by URL under the lock, then throttles view updates per appId: the first report
     * refreshes, after that only progress of more than 80,000 bytes does. With 100,000 stored, a
     * report of 150,000 returns true at once; a report of 190,000 stores 190,000 and posts an
     * update. An unmatched URL returns true.
     */
    @Override
    public boolean onDownloadProgress(final String downloadUrl, final int downloadedBytes, final int totalBytes) {
        ApkDownloadItem apkItem = null;
        synchronized (items) {
            for (Object item : items) {
                if (!(item instanceof ApkDownloadItem)) {
                    continue;
                }
                ApkDownloadItem obj = (ApkDownloadItem) item;
                if (!obj.downloadUrl.equals(downloadUrl)) {
                    continue;
                }
                apkItem = obj;
                break;
            }
        }
        if (apkItem != null) {
            //进度每增加80000字节才刷新一次界面
            int lastTime = lastClickTimes.get(apkItem.appId);
            if (lastTime != 0) {
                if (downloadedBytes - lastTime > 1000 * 80) {
                    lastClickTimes.put(apkItem.appId, downloadedBytes);
                } else {
                    return true;
                }
            } else {
                lastClickTimes.put(apkItem.appId, downloadedBytes);
            }
            // The posted runnable searches again under the lock because items can be rebuilt
            // between the check above and the run; it writes both byte counts, so size follows the
            // total the service reports.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isAdded()) {
                        return;
                    }
                    synchronized (items) {
                        for (Object item : items) {
                            if (!(item instanceof ApkDownloadItem)) {
                                continue;
                            }
                            ApkDownloadItem apkItem = (ApkDownloadItem) item;
                            if (!apkItem.downloadUrl.equals(downloadUrl)) {
                                continue;
                            }
                            apkItem.downloadedBytes = downloadedBytes;
                            apkItem.size = totalBytes;
                            //更新进度
                            int position = items.indexOf(item);
                            AppViewHolder appViewHolder = (AppViewHolder) recyclerView.findViewHolderForAdapterPosition(position);
                            if (appViewHolder != null) {
                                updateAppProgress(apkItem, appViewHolder);
                            }
                            return;
                        }
                    }
                }
            });

            // Returns false once completed is set, which handleAppAction does when the user taps
            // stop.
            return !apkItem.completed;
        }
        return true;
    }

    /**
     * Each row sets the tag this switch expects: a BannerItem on the two-row cells, a TextItem on
     * the "more" link, the download row on the app container, and the adapter position as an
     * Integer on the install button.
     */
    private class ItemClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Object tag = v.getTag();
            switch (v.getId()) {
                case R.id.item_first:
                case R.id.item_second: {
                    BannerItem info = (BannerItem) tag;
                    // Hot cells open their link through LinkLauncher and report a GameCenterEvent
                    // with first argument 2 and the banner's index.
                    LinkLauncher.launchWithBundle(getContext(), info.ctrlType, info.ctrlParam, 50, null, info.title, 0);
                    GameCenterEvent event = new GameCenterEvent(2, ((BannerItem) tag).index, info.ctrlType, info.ctrlParam, 0);
                    event.send();
                    break;
                }
                case R.id.tv_more:
                    TextItem textItem = (TextItem) tag;
                    LinkLauncher.launchWithBundle(getContext(), textItem.ctrlType, textItem.ctrlParam, 50, "", textItem.title, 0);
                    break;
                case R.id.rl_app:
                    AppInfo appInfo = (AppInfo) tag;
                    // Opens the app detail screen with the app id and a ref of 50, then reports a
                    // GameCenterEvent with first argument 3.
                    Intent intent = new Intent(getContext(), ActivityApp.class);
                    intent.putExtra("appid", appInfo.appId);
                    intent.putExtra("ref", 50);
                    startActivity(intent);
                    GameCenterEvent event = new GameCenterEvent(3, appInfo.index, 0, "", appInfo.appId);
                    event.send();
                    break;
                case R.id.app_install: {
                    // The install button carries its adapter position, so the click resolves both
                    // the model entry and the visible holder that owns the button.
                    int position = (int) tag;
                    AppViewHolder appViewHolder = (AppViewHolder) recyclerView.findViewHolderForAdapterPosition(position);
                    ApkDownloadItem apkItem = (ApkDownloadItem) items.get(position);
                    handleAppAction(appViewHolder.installButton, appViewHolder.progressBar, apkItem);
                    break;
                }
            }
        }
    }

    /**
     * Sends an app action report for appId; both numeric referral fields are fixed at 50 on this
     * screen.
     */
    private void reportAppEvent(int action, int appId) {
        StatEvents.reportAppAction(appId, action, 50, 50, "");
    }

    /**
     * Advances a download row's retryCount on an install tap, then redraws the button: 0 starts a
     * download and goes to 1; 1 sets completed, the flag onDownloadProgress returns against, and
     * goes to 2; 3 restarts and goes to 1; 4 installs and goes to 5; 5 launches if possible and
     * goes to 6, otherwise installs again; 6 launches. State 2 has no case, so taps while stopping
     * only redraw.
     */
    private void handleAppAction(Button installButton, ProgressBar progressBar, ApkDownloadItem apkItem) {
        switch (apkItem.retryCount) {
            case 0://未下载
                PackageUtils.startDownload(getContext(), apkItem, downloadService);
                apkItem.completed = false;
                apkItem.retryCount = 1;
                //上报开始下载事件
                reportAppEvent(1, apkItem.appId);
                break;
            case 1: //正在下载
                apkItem.completed = true;
                apkItem.retryCount = 2;
                //停止下载事件
                reportAppEvent(2, apkItem.appId);
                break;
            case 3://继续下载
                apkItem.completed = false;
                apkItem.retryCount = 1;
                PackageUtils.startDownload(getContext(), apkItem, downloadService);
                reportAppEvent(3, apkItem.appId);
                break;
            case 4: //下载完成
                //安装
                PackageUtils.installApk(getContext(), apkItem.filePath);
                apkItem.retryCount = 5;
                reportAppEvent(4, apkItem.appId);
                break;
            case 5://未安装
                // If bootParam resolves to a launch intent the row moves to 6 and the app starts;
                // otherwise the APK at filePath is offered for install again and the state stays
                // 5.
                if (PackageUtils.hasLaunchIntent(getContext(), apkItem.bootParam)) {
                    apkItem.retryCount = 6;
                    PackageUtils.launchApp(getContext(), apkItem.bootParam);
                    reportAppEvent(5, apkItem.appId);
                } else {
                    PackageUtils.installApk(getContext(), apkItem.filePath);
                }
                break;
            case 6://已安装
                PackageUtils.launchApp(getContext(), apkItem.bootParam);
                reportAppEvent(5, apkItem.appId);
                break;
        }
        updateAppButton(installButton, progressBar, apkItem);
    }

    @SuppressWarnings("deprecation")
    private void updateAppProgress(ApkDownloadItem apkItem, AppViewHolder holder) {
        if ((apkItem.retryCount == 0) || (apkItem.retryCount == 6)) {
            holder.size.setText(FileSizeFormatter.formatBytes(apkItem.size));
        } else {
            String text = getString(R.string.appDownloadProgress, FileSizeFormatter.formatBytes(apkItem.downloadedBytes), FileSizeFormatter.formatBytes(apkItem.size));
            holder.size.setText(Html.fromHtml(text));
        }
        updateAppButton(holder.installButton, holder.progressBar, apkItem);
    }

    @SuppressWarnings("deprecation")
    private void updateAppButton(Button installButton, ProgressBar progressBar, ApkDownloadItem apkItem) {
        if (apkItem.retryCount == 0) {
            progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.progress_app_undownload));
            progressBar.setMax(100);
            progressBar.setSecondaryProgress(100);
        } else {
            progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.progress_app_downloading));
            if (apkItem.size == apkItem.downloadedBytes) {
                progressBar.setMax(100);
                progressBar.setSecondaryProgress(100);
            } else {
                progressBar.setMax(apkItem.size);
                progressBar.setSecondaryProgress(apkItem.downloadedBytes);
            }
        }
        switch (apkItem.retryCount) {
            case 0: //未下载
                installButton.setText(R.string.appInstall);
                installButton.setTextColor(getResources().getColor(R.color.emphasizeBtnText));
                break;
            case 1: //正在下载
                installButton.setText(R.string.appStop);
                installButton.setTextColor(getResources().getColor(R.color.text_title));
                break;
            case 2: //停止中，不可点击
                installButton.setText(R.string.appStopping);
                installButton.setTextColor(getResources().getColor(R.color.text_title));
                break;
            case 3: //重试下载
                installButton.setText(R.string.appResume);
                installButton.setTextColor(getResources().getColor(R.color.text_title));
                break;
            case 4: //安装
                installButton.setText(R.string.appInstall);
                installButton.setTextColor(getResources().getColor(R.color.text_title));
                break;
            case 5: //未安装
                installButton.setText(R.string.appInstall);
                installButton.setTextColor(getResources().getColor(R.color.text_title));
                break;
            case 6: //打开
                installButton.setText(R.string.appStart);
                installButton.setTextColor(getResources().getColor(R.color.emphasizeBtnText));
                break;
        }
    }

    /**
     * Rebuilds items from scratch in display order: one banner section, an optional hot header and
     * hot items paired into two-cell sections, a separator, then an optional rank header and one
     * download row per ranked app. appendData calls it while holding the items lock.
     */
    private void fillItems(HomeData data) {
        items.clear();
        //banner图，第一个section
        if (data.banner != null && data.banner.length > 0) {
            SectionItem section = new SectionItem();
            section.sectionType = 1;
            Collections.addAll(section.items, data.banner);
            items.add(section);
        }
        //热门游戏，每个section有两个item
        if (data.hot != null && data.hot.items != null && data.hot.items.length >= 2) {
            // The header is added only for a non-empty title; the hot sections still appear
            // without it.
            if (!TextUtils.isEmpty(data.hot.title)) {
                TextItem textItem = new TextItem();
                textItem.isHot = true;
                textItem.title = data.hot.title;
                textItem.text = data.hot.text;
                textItem.ctrlType = data.hot.ctrlType;
                textItem.ctrlParam = data.hot.ctrlParam;
                items.add(textItem);
            }
            int sectionCount = data.hot.items.length / 2;
            for (int i = 0; i < sectionCount; i++) {
                int pos = i * 2;
                SectionItem section = new SectionItem();
                section.sectionType = 2;
                Collections.addAll(section.items, Arrays.copyOfRange(data.hot.items, pos, pos + 2));
                items.add(section);
            }
        }
        //分隔线
        {
            SectionItem section = new SectionItem();
            section.sectionType = 4;
            items.add(section);
        }
        //游戏下载列表
        if (data.rank != null) {
            if (!TextUtils.isEmpty(data.rank.title)) {
                TextItem textItem = new TextItem();
                textItem.isHot = false;
                textItem.title = data.rank.title;
                textItem.text = data.rank.text;
                textItem.ctrlType = data.rank.ctrlType;
                textItem.ctrlParam = data.rank.ctrlParam;
                items.add(textItem);
            }
            for (AppInfo app : data.rank.items) {
                // Each ranked AppInfo is wrapped in a new ApkDownloadItem, whose download state
                // refreshAppStates fills in after the load.
                ApkDownloadItem apkItem = new ApkDownloadItem(app);
                items.add(apkItem);
            }
        }
    }

    /**
     * Ignores page and fetches the whole game center in one call; hasMore false and count 1 make
     * it the only page. A null fetch returns null, which appendData skips.
     */
    @Override
    protected ResultHolder requestData(int page) {
        ResultHolder retData = null;
        ApiClient apiClient = new ApiClient();
        HomeData data = apiClient.getGameCenter();
        if (data != null) {
            retData = new ResultHolder();
            retData.code = data.code;
            retData.data = data;
            retData.hasMore = false;
            retData.count = 1;
        }
        return retData;
    }

    /**
     * Clears the game update tip, copies the last update time into the last open time, and posts a
     * sticky GameUpdateTipsEvent so both current subscribers and ones that register later receive
     * it. It changes preferences only and leaves the list untouched.
     */
    public void refresh() {
        SettingsPrefs.getInstance().setGameUpdateTips(getContext(), false);
        SettingsPrefs.getInstance().setGameLastOpenTime(getContext(), SettingsPrefs.getInstance().getGameLastUpdateTime(getContext()));
        EventBus.getDefault().postSticky(new GameUpdateTipsEvent());
    }

    @Override
    public boolean isSwipeEnabled() {
        return false;
    }

    /**
     * Jumps to the top, then, once the jump has been laid out, checks the first visible row: if it
     * is row 0 an offset of 0 is reported directly, otherwise a smooth scroll finishes the move
     * and ScrollListener reports offsets as it goes. reload then fetches the data again.
     */
    public void reloadList() {
        recyclerView.scrollToPosition(0);
        recyclerView.post(() -> {
            if (layoutManager.findFirstVisibleItemPosition() == 0) {
                dispatchScrollOffset(0);
            } else {
                recyclerView.smoothScrollToPosition(0);
            }
        });
        reload();
    }

    /**
     * Shared by every gallery; onBindViewHolder hands it the banner section's list, and a click's
     * position indexes that list to open the banner's link and report a GameCenterEvent with first
     * argument 1.
     */
    private class PictureClickListener implements AutoScrollGallery.OnPictureClickListener {

        private List<BannerItem> banners = new ArrayList<>();

        @Override
        public void onPictureClick(int position, String url) {
            if (banners != null) {
                BannerItem item = banners.get(position);
                MangaLauncher.startWithTypeRefer(getContext(), 50, item.ctrlType, item.ctrlParam);
                GameCenterEvent event = new GameCenterEvent(1, item.index, item.ctrlType, item.ctrlParam, 0);
                event.send();
            }
        }

        public void setPictureUrls(List<BannerItem> banners) {
            this.banners = banners;
        }
    }

    private class LineViewHolder extends RecyclerView.ViewHolder {
        public LineViewHolder(View view) {
            super(view);
        }
    }

    private class PictureViewHolder extends RecyclerView.ViewHolder {
        AutoScrollGallery gallery;

        public PictureViewHolder(View view) {
            super(view);
        }
    }

    /**
     * Views of one download row; installButton and progressBar are what updateAppProgress and
     * handleAppAction redraw.
     */
    private class AppViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout container;
        ImageView logo;
        TextView name;
        TextView size;
        Button installButton;
        ProgressBar progressBar;
        View divider;

        public AppViewHolder(View view) {
            super(view);
        }
    }

    /**
     * Holds the cell holders for item_first and item_second in that order, matching the two
     * BannerItems of a type 2 section.
     */
    private class TwoRowViewHolder extends RecyclerView.ViewHolder {
        List<AppItemHolder> itemHolders = new ArrayList<>();
        View rowView;

        public TwoRowViewHolder(View view) {
            super(view);
        }
    }

    /**
     * Not a RecyclerView.ViewHolder; it only caches one cell's views inside a two-cell row.
     */
    private class AppItemHolder {
        LinearLayout root;
        ImageView logo;
        TextView name;
        TextView summary;
    }

    private class TextViewHolder extends RecyclerView.ViewHolder {

        TextView title;
        TextView more;

        public TextViewHolder(View view) {
            super(view);
        }
    }

    /**
     * Reads items directly; view types 1, 2 and 4 equal the SectionItem sectionType values they
     * come from, while 3 and 5 come from the entry's class.
     */
    private class GameCenterAdapter extends RecyclerView.Adapter {

        private final int typeSection = 1;
        private final int typeTwoRow = 2;
        private final int typeApp = 3;
        private final int typeLine = 4;
        private final int typeText = 5;

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            RecyclerView.ViewHolder viewHolder = null;
            if (i == typeSection) {
                AutoScrollGallery gallery = new AutoScrollGallery(getContext());
                gallery.setOnPictureClickListener(pictureClickListener);
                PictureViewHolder pictureViewHolder = new PictureViewHolder(gallery);
                pictureViewHolder.gallery = gallery;
                viewHolder = pictureViewHolder;
            } else if (i == typeTwoRow) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                View view = inflater.inflate(R.layout.item_game_center_2row, viewGroup, false);
                TwoRowViewHolder rowHolder = new TwoRowViewHolder(view);
                View itemFirst = view.findViewById(R.id.item_first);
                View itemSecond = view.findViewById(R.id.item_second);
                rowHolder.itemHolders.add(createAppItem(itemFirst));
                rowHolder.itemHolders.add(createAppItem(itemSecond));
                rowHolder.rowView = view;
                viewHolder = rowHolder;
            } else if (i == typeApp) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                View view = inflater.inflate(R.layout.item_game_center_applist, viewGroup, false);
                AppViewHolder appViewHolder = new AppViewHolder(view);
                appViewHolder.container = (RelativeLayout) view.findViewById(R.id.rl_app);
                appViewHolder.logo = (ImageView) view.findViewById(R.id.app_logo);
                appViewHolder.name = (TextView) view.findViewById(R.id.app_name);
                appViewHolder.size = (TextView) view.findViewById(R.id.app_size);
                appViewHolder.installButton = (Button) view.findViewById(R.id.app_install);
                appViewHolder.progressBar = (ProgressBar) view.findViewById(R.id.app_download);
                appViewHolder.divider = view.findViewById(R.id.divider_line);
                viewHolder = appViewHolder;
            } else if (i == typeLine) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                View view = inflater.inflate(R.layout.item_game_center_line, viewGroup, false);
                LineViewHolder lineViewHolder = new LineViewHolder(view);
                viewHolder = lineViewHolder;
            } else if (i == typeText) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                View view = inflater.inflate(R.layout.item_game_center_text, viewGroup, false);
                TextViewHolder textViewHolder = new TextViewHolder(view);
                textViewHolder.title = (TextView) view.findViewById(R.id.tv_title);
                textViewHolder.more = (TextView) view.findViewById(R.id.tv_more);
                viewHolder = textViewHolder;
            }
            return viewHolder;
        }

        private AppItemHolder createAppItem(View view) {
            AppItemHolder appItemHolder = new AppItemHolder();
            appItemHolder.root = (LinearLayout) view;
            appItemHolder.logo = (ImageView) view.findViewById(R.id.item_logo);
            appItemHolder.name = (TextView) view.findViewById(R.id.tv_name);
            appItemHolder.summary = (TextView) view.findViewById(R.id.tv_summary);
            return appItemHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            int vType = viewHolder.getItemViewType();
            if (vType == typeSection) {
                PictureViewHolder pHolder = (PictureViewHolder) viewHolder;
                SectionItem section = (SectionItem) items.get(i);
                List<String> urls = new ArrayList<>();
                for (BannerItem item : section.items) {
                    urls.add(item.logoUrl);
                }
                pHolder.gallery.setData(urls);
                // Replaces the shared listener's list so click positions map to the same banners
                // as the gallery's URLs.
                pictureClickListener.setPictureUrls(section.items);
            } else if (vType == typeTwoRow) {
                TwoRowViewHolder rHolder = (TwoRowViewHolder) viewHolder;
                SectionItem section = (SectionItem) items.get(i);
                int holderCount = rHolder.itemHolders.size();
                // Reads the same index in the section for each of the two cell holders, relying on
                // fillItems putting exactly two items in each type 2 section.
                for (int j = 0; j < holderCount; j++) {
                    BannerItem info = section.items.get(j);
                    AppItemHolder holder = rHolder.itemHolders.get(j);
                    holder.name.setText(info.title);
                    if (!TextUtils.isEmpty(info.text)) {
                        holder.summary.setVisibility(View.VISIBLE);
                        holder.summary.setText(info.text);
                    } else {
                        holder.summary.setVisibility(View.GONE);
                    }
                    // An empty logo URL clears the image so a recycled cell doesn't keep the
                    // previous logo.
                    if (TextUtils.isEmpty(info.logoUrl)) {
                        holder.logo.setImageURI(null);
                    } else {
                        Uri uri = Uri.parse(info.logoUrl);
                        holder.logo.setImageURI(uri);
                    }
                    holder.root.setTag(info);
                    holder.root.setOnClickListener(clickListener);
                }
            } else if (vType == typeApp) {
                AppViewHolder appHolder = (AppViewHolder) viewHolder;
                ApkDownloadItem apkItem = (ApkDownloadItem) items.get(i);
                appHolder.name.setText(apkItem.title);
                if (TextUtils.isEmpty(apkItem.logoUrl)) {
                    appHolder.logo.setImageURI(null);
                } else {
                    Uri uri = Uri.parse(apkItem.logoUrl);
                    appHolder.logo.setImageURI(uri);
                }
                //支持几个状态：未下载，显示应用大小，点击直接下载
                //下载中，显示进度，点击停止下载
                //下载暂停，下载停止中，显示进度，不可点击
                //下载错误，重新下载
                //下载完成，未安装，安装
                //下载完成，已安装，打开
                if ((apkItem.retryCount == 0) || (apkItem.retryCount == 6)) {
                    appHolder.size.setText(FileSizeFormatter.formatBytes(apkItem.size));
                } else {
                    @SuppressWarnings("deprecation")
                    String text = getString(R.string.appDownloadProgress, FileSizeFormatter.formatBytes(apkItem.downloadedBytes), FileSizeFormatter.formatBytes(apkItem.size));
                    appHolder.size.setText(Html.fromHtml(text));
                }
                updateAppButton(appHolder.installButton, appHolder.progressBar, apkItem);
                // The divider is hidden only for the row at adapter position 0.
                if (i == 0) {
                    appHolder.divider.setVisibility(View.GONE);
                } else {
                    appHolder.divider.setVisibility(View.VISIBLE);
                }
                appHolder.container.setTag(apkItem);
                appHolder.container.setOnClickListener(clickListener);
                // ItemClickListener reads this position back; it is set on every bind so a
                // recycled button points at its current row.
                appHolder.installButton.setTag(i);
                appHolder.installButton.setOnClickListener(clickListener);
            } else if (vType == typeText) {
                TextViewHolder textViewHolder = (TextViewHolder) viewHolder;
                TextItem textItem = (TextItem) items.get(i);
                textViewHolder.title.setText(textItem.title);
                // The "more" link shows only when text, ctrlParam and a nonzero ctrlType are all
                // present, because its click launches with ctrlType and ctrlParam.
                if (!TextUtils.isEmpty(textItem.text) && !TextUtils.isEmpty(textItem.ctrlParam) && textItem.ctrlType != 0) {
                    textViewHolder.more.setVisibility(View.VISIBLE);
                    textViewHolder.more.setText(textItem.text);
                    textViewHolder.more.setTag(textItem);
                    textViewHolder.more.setOnClickListener(clickListener);
                } else {
                    textViewHolder.more.setVisibility(View.GONE);
                }
                // Hot headers get padding above and below, rank headers only above.
                if (textItem.isHot) {
                    viewHolder.itemView.setPadding(0, itemPadding, 0, itemPadding);
                } else {
                    viewHolder.itemView.setPadding(0, itemPadding, 0, 0);
                }
            }
        }

        @Override
        public int getItemViewType(int position) {
            Object obj = items.get(position);
            if (obj instanceof TextItem) {
                return typeText;
            } else if (obj instanceof AppInfo) {
                return typeApp;
            } else {
                SectionItem s = (SectionItem) obj;
                if (s.sectionType == 1) {
                    return typeSection;
                } else if (s.sectionType == 2) {
                    return typeTwoRow;
                } else if (s.sectionType == 4) {
                    return typeLine;
                }
                return 0;
            }
        }
    }

    /**
     * Recomputes each download row's retryCount with resolveDownloadStatus, then sets bytes:
     * states 4, 5 and 6 count as fully downloaded; other states ask the service for the bytes it
     * has when bound, otherwise keep the current value. Runs after the service connects and after
     * later loads, then redraws all rows.
     */
    private void refreshAppStates() {
        if (items.isEmpty()) {
            return;
        }
        for (Object object : items) {
            if (!(object instanceof ApkDownloadItem)) {
                continue;
            }
            ApkDownloadItem apkItem = (ApkDownloadItem) object;
            //计算每个app的状态，比如安装、安装中、安装失败、未安装、已安装
            apkItem.retryCount = PackageUtils.resolveDownloadStatus(getContext(), apkItem, downloadService);
            if ((apkItem.retryCount == 4) || (apkItem.retryCount == 5) || (apkItem.retryCount == 6)) {
                apkItem.downloadedBytes = apkItem.size;
            } else {
                if (downloadService != null) {
                    apkItem.downloadedBytes = downloadService.getDownloadedBytes(apkItem.downloadUrl, apkItem.filePath);
                }
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Binds ServiceMain with BIND_AUTO_CREATE at most once per connection; the binder arrives
     * later in onServiceConnected.
     */
    private void bindDownloadService() {
        if (serviceConnection == null) {
            Intent intent = new Intent(getContext(), ServiceMain.class);
            serviceConnection = new DownloadServiceConnection();
            getContext().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Removes the callback before unbinding and clears the connection, so a later appendData would
     * bind again.
     */
    private void unbindDownloadService() {
        if (serviceConnection != null) {
            serviceConnection.disconnectService();
            getContext().unbindService(serviceConnection);
            serviceConnection = null;
        }
    }

    /**
     * On connect it takes the download manager, registers the fragment for callbacks and refreshes
     * row states; on disconnect it only unregisters and leaves downloadService set.
     */
    class DownloadServiceConnection implements ServiceConnection {

        public void disconnectService() {
            if (downloadService != null) {
                downloadService.removeCallback(FragmentGameCenter.this);
            }
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            // The binder is cast to DownloadContracts.ServiceProvider, so the bound service has to
            // return that type.
            DownloadContracts.ServiceProvider binder = (DownloadContracts.ServiceProvider) iBinder;
            if (binder != null) {
                downloadService = binder.getDownloadManager();
                downloadService.addCallback(FragmentGameCenter.this);
                refreshAppStates();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            disconnectService();
        }
    }

    /**
     * The helper is created here. The refreshing flag carries over any state reported by
     * onParentVisibilityChanged before attach.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        lifecycleHelper = new FragmentViewTracker(this, "game_center");
        lifecycleHelper.setEnabled(refreshing);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Computed here because getContext needs the fragment to be attached.
        itemPadding = DisplayUtil.dipToPx(10.0f, getContext());
    }

    @Override
    public void onDestroy() {
        // Unbinds the download service, which also unregisters the callback, and removes the
        // scroll listener added in onViewCreated.
        super.onDestroy();
        if (serviceConnection != null) {
            this.unbindDownloadService();
        }
        recyclerView.removeOnScrollListener(recyclerScrollListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        lifecycleHelper.pause();
    }

    @Override
    public void onResume() {
        // Uses elapsedRealtime, so wall-clock changes don't affect it. The first resume only
        // records the time; later ones reload when more than refreshInterval has passed since the
        // recorded time. First resume at 0, a resume at 10 hours does nothing and keeps 0, a
        // resume at 25 hours reloads and records 25 hours.
        super.onResume();
        long now = SystemClock.elapsedRealtime();
        if (lastResumeTime == 0) {
            lastResumeTime = now;
        } else {
            long delta = Math.abs(now - lastResumeTime);
            if (delta > refreshInterval) {
                reload();
                lastResumeTime = now;
            }
        }
        lifecycleHelper.resume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Shifts the swipe-refresh spinner's start down by the toolbar plus status bar height, and
        // moves its end to that start plus the original end offset. Then it attaches the layout
        // manager, adapter and scroll listener; layoutManager exists only from here on.
        super.onViewCreated(view, savedInstanceState);
        //需要再加上状态栏的高度
        int statusBarHeight = StatusBarUtils.getStatusBarHeight(getContext());
        int baseHeight = getResources().getDimensionPixelOffset(R.dimen.toolbar_height) + statusBarHeight + refreshLayout.getProgressViewStartOffset();
        refreshLayout.setProgressViewOffset(false, baseHeight, baseHeight + refreshLayout.getProgressViewEndOffset());
        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(recyclerScrollListener);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        if (lifecycleHelper != null) {
            lifecycleHelper.setVisible(isVisibleToUser);
        }
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            refresh();
        }
        if (recyclerView != null) {
            ViewUtils.nudgeScroll(recyclerView);
        }
    }

    /**
     * 滚动监听
     */
    private ScrollListener recyclerScrollListener = new ScrollListener();

    /**
     * Reports how far row 0 has scrolled: while it is on screen the offset is minus its top, so a
     * top of -120 pixels gives 120; once it is gone the offset is Integer.MAX_VALUE. Each
     * onScrolled call dispatches a value, including horizontal or zero moves.
     */
    private class ScrollListener extends RecyclerView.OnScrollListener {
        private View firstView;
        private int offset;

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            if ((layoutManager.findFirstVisibleItemPosition() == 0) && ((firstView = layoutManager.findViewByPosition(0)) != null)) {
                offset = -firstView.getTop();
            } else {
                offset = Integer.MAX_VALUE;
            }
            dispatchScrollOffset(offset);
        }
    }

}
