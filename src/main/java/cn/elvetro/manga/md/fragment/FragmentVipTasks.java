/*
 * Shows a list of VIP reward tasks: each row is an app the user downloads, installs and runs for a
 * set play time, then claims VIP for. requestData fetches the mission list and appendData rebuilds
 * the task items and two index maps, then binds ServiceMain. Once connected, the download manager
 * and the timing scheduler report back through DownloadObserver and RegisterCallback, which look
 * up the row index and redraw it. Adapter position 0 is a header, so item index i sits at adapter
 * position i+1 everywhere. Row clicks drive the state machine in handleInstall and startTask, and
 * ReceiveVipTask claims the reward.
 */
package cn.elvetro.manga.md.fragment;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.elvetro.common.util.RequestSigner;
import cn.elvetro.manga.logic.ApiClient;
import cn.elvetro.manga.logic.AppPaths;
import cn.elvetro.manga.logic.BaseResponse;
import cn.elvetro.manga.logic.RegisterTaskCallback;
import cn.elvetro.manga.logic.StatEvents;
import cn.elvetro.manga.logic.UserSession;
import cn.elvetro.manga.md.db.vip_task.RegisterTask;
import cn.elvetro.manga.md.db.vip_task.RegisterTaskService;
import cn.elvetro.manga.md.model.ResultHolder;
import cn.elvetro.manga.md.model.task.TaskListResult;
import cn.elvetro.manga.service.DownloadContracts;
import cn.elvetro.manga.service.ServiceMain;
import cn.elvetro.manga.ui.ActivityApp;
import cn.elvetro.manga.util.BaseAsyncTask;
import cn.elvetro.manga.util.DurationFormatter;
import cn.elvetro.manga.util.FileSizeFormatter;
import cn.elvetro.manga.util.FileUtils;
import cn.elvetro.manga.util.LoginExpiredHandler;
import cn.elvetro.manga.util.Md5Util;
import cn.elvetro.manga.util.PackageUtils;
import cn.elvetro.wbk.ui.R;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FragmentVipTasks extends FragmentRecyclerView {
    public static final String TAG = FragmentVipTasks.class.getSimpleName();

    /**
     * Stays null until the service connects. Until then computeState reports 0 for every item and
     * startDownload does nothing.
     */
    private DownloadContracts.DownloadManager downloader;
    /**
     * Read from the "id" argument and sent to getMissions as the mission list id.
     */
    private int taskId;
    private String bannerUrl, completedText;
    private LinearLayoutManager layoutManager;
    /**
     * Task rows in display order. Index i is drawn at adapter position i+1 because of the header
     * row.
     */
    private List<TaskItem> items = new ArrayList<>();
    /**
     * Maps a task id to its index in items. It is rebuilt together with items and nameToPosition
     * in appendData, so the three always agree.
     */
    private SparseIntArray idToPosition = new SparseIntArray();
    /**
     * Maps a download URL to its index in items. Download callbacks identify the task only by URL,
     * so this map finds the row for them.
     */
    private Map<String, Integer> nameToPosition = new HashMap<>();
    private TaskAdapter adapter;
    private VipTasksListener listener;
    private ProgressDialog progressDialog;
    private RegisterTaskService registerTaskService;
    private RegisterCallback registerCallback = new RegisterCallback();
    private DownloadObserver downloadCallback = new DownloadObserver();
    private DownloadServiceConnection downloadConnection;
    /**
     * The timing and install-watch scheduler, set in onServiceConnected and handed to each
     * RegisterTaskCallback.
     */
    private DownloadContracts.SchedulerListener downloadService;

    /**
     * Derives a download/install state code from the outside world: 1 means downloading, 6 means
     * installed, 4 means a finished APK is on disk, 3 means a partial download exists, and 0 means
     * none of these. The order of checks decides ties. For example, an app that is installed while
     * its APK is also on disk gets 6, not 4. This method never returns 2 or 5; only clicks and
     * callbacks set those codes.
     */
    private int computeState(Context context, TaskItem item, DownloadContracts.DownloadManager downloader) {
        int state = 0;
        if (downloader != null && item != null) {
            String url = item.info.app.downUrl;
            String filePath = item.apkPath;

            String pkg = item.info.app.bootParam;
            if (downloader.isDownloading(url, filePath)) {// 正在下载
                state = 1;
            } else if (PackageUtils.hasLaunchIntent(context, pkg)) {// 应用已安装
                state = 6;
            } else if (FileUtils.hasContent(filePath)) {// 已下载到本地
                state = 4;
            } else if (downloader.getDownloadedBytes(url, filePath) != 0) {// 断点续传
                state = 3;
            }
        }

        return state;
    }

    /**
     * The opt values passed here are 1 for start download, 2 for pause, 3 for resume, 4 for
     * install and 5 for launch or start.
     */
    private void reportClick(int opt, int appId) {
        StatEvents.reportAppAction(appId, opt, 55, 55, "");
    }

    /**
     * Takes an adapter position, not an items index. If the row is off screen there is no holder,
     * and the update is skipped; the row is drawn from the item again by bind when it scrolls
     * back.
     */
    private void refreshHolder(int position, TaskItem item) {
        TaskHolder holder = (TaskHolder) recyclerView.findViewHolderForAdapterPosition(position);
        if (holder != null) {
            updateTaskView(holder, item);
        } else {
            Log.d("reader", "register task holer is null");
        }
    }

    /**
     * Both sizes are in kilobytes. While downloading, the secondary progress shows the bytes
     * received. For example, size 2048 with 512 downloaded gives max 2048 and secondary 512, a
     * quarter of the bar. When the two sizes are equal, it uses 100/100 for a full bar. States 4
     * and 5 both show the install label.
     */
    private void updateButtons(Button button, ProgressBar progress, TaskItem item) {
        if (item.state == 0) {// 未下载
            progress.setProgressDrawable(getResources().getDrawable(R.drawable.progress_app_undownload));
            progress.setMax(100);
            progress.setSecondaryProgress(100);
        } else {
            progress.setProgressDrawable(getResources().getDrawable(R.drawable.progress_app_downloading));
            if (item.info.app.size == item.downloadedSize) {
                progress.setMax(100);
                progress.setSecondaryProgress(100);
            } else {
                progress.setMax(item.info.app.size);
                progress.setSecondaryProgress(item.downloadedSize);
            }
        }

        switch (item.state) {
            case 0:// 未下载
                button.setText(R.string.appInstall);
                button.setTextColor(getResources().getColor(R.color.emphasizeBtnText));
                break;
            case 1:// 下载中
                button.setText(R.string.appStop);
                button.setTextColor(getResources().getColor(R.color.text_title));
                break;
            case 2:// 暂停中
                button.setText(R.string.appStopping);
                button.setTextColor(getResources().getColor(R.color.text_title));
                break;
            case 3:// 已暂停
                button.setText(R.string.appResume);
                button.setTextColor(getResources().getColor(R.color.text_title));
                break;
            case 4:// 已下载
                button.setText(R.string.appInstall);
                button.setTextColor(getResources().getColor(R.color.text_title));
                break;
            case 5:// 安装中
                button.setText(R.string.appInstall);
                button.setTextColor(getResources().getColor(R.color.text_title));
                break;
            case 6:// 已安装
                button.setText(R.string.appStart);
                button.setTextColor(getResources().getColor(R.color.emphasizeBtnText));
                break;
        }
    }

    /**
     * Advances the download/install state on an install-button click. 0 starts a download and goes
     * to 1. 1 only sets paused and goes to 2; no downloader call is made, and the paused flag is
     * handed back through onDownloadProgress's return value. 3 resumes and goes to 1. 4 launches
     * the installer and goes to 5. 5 launches the app if it is now installed, otherwise it reopens
     * the installer. 6 starts the timed task. A click in state 2 changes nothing. Every click then
     * redraws the buttons and persists the task on its first use.
     */
    private void handleInstall(TaskHolder holder, TaskItem item) {
        switch (item.state) {
            case 0:// 未下载
                startDownload(getContext(), item, downloader);
                item.paused = false;
                item.state = 1;
                reportClick(1, item.info.app.appId);
                break;
            case 1:// 下载中
                item.paused = true;
                item.state = 2;
                reportClick(2, item.info.app.appId);
                break;
            case 3:// 已暂停
                item.paused = false;
                item.state = 1;
                startDownload(getContext(), item, downloader);
                reportClick(3, item.info.app.appId);
                break;
            case 4:// 已下载
                PackageUtils.installApk(getContext(), item.apkPath);
                item.state = 5;
                // On API levels below 24 the scheduler is asked to watch for the package being
                // installed, passing the required play time in milliseconds. Tasks already at
                // stage 4 or higher skip this.
                if (item.stage < 4 && Build.VERSION.SDK_INT < 24) {
                    downloadService.watchInstall(item.info.id, item.info.app.bootParam, item.info.playtime * 1000);
                }
                reportClick(4, item.info.app.appId);
                break;
            case 5:// 安装中
                if (PackageUtils.hasLaunchIntent(getContext(), item.info.app.bootParam)) {
                    item.state = 6;
                    PackageUtils.launchApp(getContext(), item.info.app.bootParam);
                    reportClick(5, item.info.app.appId);
                } else {
                    PackageUtils.installApk(getContext(), item.apkPath);
                }
                break;
            case 6:// 已安装
                startTask(holder, item);
                break;
        }

        updateButtons(holder.install, holder.progress, item);
        saveTask(item, false);
    }

    /**
     * Creates the local record if the item has none. The record is filled from the server model
     * and saved only while its appId is still unset, or when force is true. So ordinary clicks
     * write it once, and a successful claim overwrites it.
     */
    private void saveTask(TaskItem item, boolean force) {
        if (item.registerTask == null) {
            item.registerTask = new RegisterTask();
        }

        if (item.registerTask.getAppId() == null || force) {
            item.info.fillTask(item.registerTask);
            registerTaskService.save(item.registerTask);
        }
    }

    private void refreshDownload(int position, TaskItem item) {
        TaskHolder holder = (TaskHolder) recyclerView.findViewHolderForAdapterPosition(position);
        if (holder != null) {
            updateDownloadView(holder, item);
        } else {
            Log.d("reader", "download task holer is null");
        }
    }

    /**
     * Returns silently without a downloader, for task id 0, or for an empty URL. The APK goes to
     * the item's md5-named path, and the RegisterTaskCallback is given the task model and the
     * scheduler.
     */
    private void startDownload(Context context, TaskItem item, DownloadContracts.DownloadManager downloader) {
        if (downloader == null) {
            return;
        }
        if (item.info.id == 0) {
            return;
        }
        if (TextUtils.isEmpty(item.info.app.downUrl)) {
            return;
        }
        downloader.download(item.info.app.downUrl, item.apkPath, true, new RegisterTaskCallback(context, item.info, downloadService));
    }

    /**
     * Launches the app and records a task start through beginTask, keeping the returned record on
     * the item. Below stage 4, it also moves the item to stage 3 and starts timing. The timeout is
     * normally the full play time, but it drops to 60 s if the stored record already covers at
     * least the play time minus 60 s. For example, with playtime 300 and a recorded span of 250000
     * ms, which is at least 240000, the timeout is 60000.
     */
    private void startTask(TaskHolder holder, TaskItem item) {
        PackageUtils.launchApp(getContext(), item.info.app.bootParam);
        RegisterTask task = registerTaskService.beginTask(item.info.id);
        item.registerTask = task;

        if (item.stage < 4) {
            final int gameTime = item.info.playtime * 1000;
            int timeout = gameTime;

            if (task.getEndTime() != null && task.getStartTime() != null && task.getEndTime().getTime() - task.getStartTime().getTime() >= item.info.playtime * 1000 - 60 * 1000) {
                timeout = 60 * 1000;
            }
            item.stage = 3;
            downloadService.startTiming(item.info.id, item.info.app.bootParam, timeout);
            updateTaskView(holder, item);
        }

        reportClick(5, item.info.app.appId);
    }

    /**
     * This class reads only "id". The other four arguments are not read here.
     */
    public static FragmentVipTasks newInstance(int id) {
        Bundle args = new Bundle();

        args.putInt("id", id);
        args.putBoolean("swipe_to_refresh", true);
        args.putInt("loading_type", 2);
        args.putBoolean("show_error_box", true);
        args.putBoolean("show_empty_view", true);

        FragmentVipTasks fragment = new FragmentVipTasks();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Rebuilds every item's state, size and stage from the downloader, the file system and stored
     * records, then redraws the whole list. Finished or installed apps count as fully downloaded.
     * Otherwise the size is the downloader's byte count divided by 1024. Stage 5 means claimed, 4
     * means the recorded span reached the play time (for example, playtime 120 and a span of
     * 130000 ms), 2 means installed, and 1 is everything else. A stage of 3 is not kept.
     */
    private void refresh() {
        for (TaskItem item : items) {
            item.state = computeState(getContext(), item, downloader);
            if (item.state == 4 || item.state == 5 || item.state == 6) {
                item.downloadedSize = item.info.app.size;
            } else if (downloader != null) {
                item.downloadedSize = downloader.getDownloadedBytes(item.info.app.downUrl, item.apkPath) / 1024;
            }

            if (item.info.completed) {
                item.stage = 5;
            } else if (item.registerTask != null && item.registerTask.getEndTime() != null &&
                    item.registerTask.getStartTime() != null &&
                    item.registerTask.getEndTime().getTime() - item.registerTask.getStartTime().getTime() >= item.info.playtime * 1000) {
                item.stage = 4;
            } else if (item.state == 6) {
                item.stage = 2;
            } else {
                item.stage = 1;
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The listener is set only when the host implements VipTasksListener; otherwise the
        // callbacks to it are skipped.
        if (context instanceof VipTasksListener) {
            listener = (VipTasksListener) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        registerTaskService = new RegisterTaskService();

        Bundle args = getArguments();
        if (args != null) {
            taskId = args.getInt("id", 0);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Removes the service listeners and unbinds before dismissing the dialog. The dialog
        // reference is then dropped, so a later showProgress would build a new one.
        unbindDownloadService();
        hideProgress();
        progressDialog = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        refresh();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The layout manager is kept because getPreloadCount reads its last visible position.
        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        adapter = new TaskAdapter();
        recyclerView.setAdapter(adapter);
        recyclerView.setBackgroundColor(getResources().getColor(R.color.transparent));
    }

    /**
     * Sets the tip text and the get-VIP button for the item's stage. Only stages 2 (launch) and 4
     * (claim) enable the button, which matches the two stages onClickGetVip acts on. Stage 3 shows
     * the elapsed play time, converted from milliseconds to seconds.
     */
    private void updateTaskView(TaskHolder holder, TaskItem item) {
        switch (item.stage) {
            case 1:// 未开始
                holder.taskTips.setText(getString(R.string.task_ready, item.info.vip));
                holder.taskTips.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_gift_disable), null, null, null);
                holder.getVip.setEnabled(false);
                holder.getVip.setText(R.string.receive);
                holder.getVip.setBackgroundResource(R.drawable.bg_round_corner_disable_24dp);
                break;
            case 2:// 已安装，可启动
                holder.taskTips.setText(getString(R.string.task_ready, item.info.vip));
                holder.taskTips.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_gift_disable), null, null, null);
                holder.getVip.setEnabled(true);
                holder.getVip.setText(R.string.appStart);
                holder.getVip.setBackgroundResource(R.drawable.bg_round_corner_enable_24dp);
                break;
            case 3:// 游戏中
                holder.taskTips.setText(getString(R.string.task_ready, item.info.vip));
                holder.taskTips.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_gift_disable), null, null, null);
                holder.getVip.setEnabled(false);
                holder.getVip.setText(DurationFormatter.formatDuration(getContext(), (int) (item.elapsed / 1000)));
                holder.getVip.setBackgroundResource(R.drawable.bg_round_corner_disable_24dp);
                break;
            case 4:// 游戏已完成
                holder.taskTips.setText(getString(R.string.task_success, item.info.vip));
                holder.taskTips.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_gift_enable), null, null, null);
                holder.getVip.setEnabled(true);
                holder.getVip.setText(R.string.receive);
                holder.getVip.setBackgroundResource(R.drawable.bg_round_corner_enable_24dp);
                break;
            case 5:// 已领取
                holder.taskTips.setText(getString(R.string.task_completed, item.info.vip));
                holder.taskTips.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_gift_enable), null, null, null);
                holder.getVip.setEnabled(false);
                holder.getVip.setText(R.string.received);
                holder.getVip.setBackgroundResource(R.drawable.bg_round_corner_disable_24dp);
                break;
        }
    }

    /**
     * States 0 and 6 show only the total size. The other states show "downloaded of total" through
     * an HTML-formatted string resource. Both numbers are in kilobytes.
     */
    private void updateDownloadView(TaskHolder holder, TaskItem item) {
        if (item.state == 0 || item.state == 6) {
            holder.size.setText(FileSizeFormatter.formatKilobytes(item.info.app.size));
        } else {
            String text = getString(R.string.appDownloadProgress,
                    FileSizeFormatter.formatKilobytes(item.downloadedSize),
                    FileSizeFormatter.formatKilobytes(item.info.app.size));
            holder.size.setText(Html.fromHtml(text));
        }

        updateButtons(holder.install, holder.progress, item);
    }

    private void bindDownloadService() {
        // The connection is created before bindService, and this check stops a second bind while
        // it exists.
        if (downloadConnection == null) {
            Intent intent = new Intent(getContext(), ServiceMain.class);
            downloadConnection = new DownloadServiceConnection();
            getContext().bindService(intent, downloadConnection, Context.BIND_AUTO_CREATE);
        }
    }

    private void unbindDownloadService() {
        if (downloadConnection != null) {
            // The listeners are removed first, so that no callback reaches this fragment after it
            // unbinds.
            downloadConnection.unbindListeners();
            getContext().unbindService(downloadConnection);
        }
    }

    private void showProgress() {
        if (progressDialog == null) {
            // Creates an indeterminate, non-cancelable dialog once, and later calls reuse it.
            progressDialog = ProgressDialog.show(getContext(),
                    null,
                    getString(R.string.receiving_vip),
                    true,
                    false);
        } else {
            progressDialog.show();
        }
    }

    private void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * onTaskCompleted runs after each successful list load, with the banner URL. onVipChanged runs
     * after a successful claim.
     */
    public interface VipTasksListener {
        void onTaskCompleted(String bannerUrl);

        void onVipChanged();
    }

    /**
     * Pairs the server task model with local progress. state uses the download codes 0–6 and stage
     * uses the task codes 1–5, as commented in updateButtons and updateTaskView.
     */
    private class TaskItem {
        public cn.elvetro.manga.md.model.task.TaskItem info;
        public RegisterTask registerTask;
        String apkPath;// 本地apk目录
        int downloadedSize;// 已下载大小
        int state; // 状态
        boolean paused;
        long elapsed;// 已完成时间
        int stage;

        TaskItem(cn.elvetro.manga.md.model.task.TaskItem info, RegisterTask task) {
            this.info = info;
            registerTask = task;
            // The file name is the md5 of the download URL, so the same URL always maps to the
            // same APK file under the apps directory.
            apkPath = String.format("%s%s.apk", AppPaths.getAppsDir(), Md5Util.md5(info.app.downUrl));
            state = 0;
            downloadedSize = 0;
            paused = false;
            elapsed = 0;
            stage = 1;
        }
    }

    /**
     * Receives download-manager events and maps the URL to a row through nameToPosition. UI
     * changes are posted to the main thread.
     */
    private class DownloadObserver implements DownloadContracts.DownloadCallback {
        private SparseIntArray sizeByTask = new SparseIntArray();

        @Override
        public void onDownloadStart(final String url) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Integer position = nameToPosition.get(url);
                    if (position != null) {
                        TaskItem item = items.get(position);
                        item.state = 1;
                        item.paused = false;

                        if (isAdded()) {
                            // The +1 turns the items index into the adapter position past the
                            // header.
                            refreshDownload(position + 1, item);
                        }
                    }
                }
            });
        }

        @Override
        public void onDownloadFinished(final String url, final int result) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Integer position = nameToPosition.get(url);
                    if (position != null) {
                        TaskItem item = items.get(position);
                        // A result of 0 jumps straight to state 5 with the full size, so the next
                        // install click launches the app or reopens the installer. Any other
                        // result leaves the download resumable as state 3.
                        if (result == 0) {
                            item.state = 5;
                            item.downloadedSize = item.info.app.size;
                        } else {
                            item.state = 3;
                        }

                        if (isAdded()) {
                            refreshDownload(position + 1, item);
                        }

                        // After a successful download on API levels below 24, the task is
                        // persisted and the scheduler watches for installation, just as a manual
                        // install click does.
                        if (result == 0 && item.stage < 4 && Build.VERSION.SDK_INT < 24) {
                            saveTask(item, false);
                            downloadService.watchInstall(item.info.id, item.info.app.bootParam, item.info.playtime * 1000);
                        }
                    }
                }
            });
        }

        @Override
        public boolean onDownloadProgress(final String url, final int downloaded, final int total) {
            TaskItem item = null;
            synchronized (items) {
                Integer position = nameToPosition.get(url);
                if (position != null) {
                    item = items.get(position);
                }
            }
            if (item != null) {
                final int lastSize = sizeByTask.get(item.info.id);
                // 每下载约 200KB 才刷新一次界面
                if (lastSize <= 0 || Math.abs(downloaded - lastSize) >= 200 * 1024) {
                    sizeByTask.put(item.info.id, downloaded);
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Integer position = nameToPosition.get(url);
                            if (position != null) {
                                TaskItem item = items.get(position);
                                item.downloadedSize = downloaded / 1024;
                                // The reported total replaces the server's size, converted to
                                // kilobytes like downloadedSize.
                                item.info.app.size = total / 1024;
                                if (isAdded()) {
                                    refreshDownload(position + 1, item);
                                }
                            }
                        }
                    });

                    return !item.paused;
                }
            }

            return true;
        }
    }

    /**
     * Receives play-timing events from the scheduler, keyed by task id. Start and progress put the
     * item at stage 3 with the elapsed time. A result of 0 moves it to stage 4, and any other
     * result moves it back to stage 2 so it can be relaunched.
     */
    private class RegisterCallback implements DownloadContracts.ProgressListener {
        private void updateRegisterState(final int id, final long elapsed, final int state, final boolean resetTask) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Ids from other lists return -1 and are ignored.
                    int position = idToPosition.get(id, -1);
                    if (position >= 0) {
                        TaskItem item = items.get(position);
                        item.elapsed = elapsed;
                        item.stage = state;
                        refreshHolder(position + 1, item);

                        // After a start or a successful result, the stored record is reloaded so
                        // that refresh can measure its start and end times.
                        if (resetTask) {
                            item.registerTask = registerTaskService.getTask(item.info.id);
                        }
                    }
                }
            });
        }

        @Override
        public void onRegisterProgress(int id, long elapsed, long downloadedSize) {
            updateRegisterState(id, elapsed, 3, false);
        }

        @Override
        public void onRegisterResult(int id, long elapsed, int result) {
            updateRegisterState(id, 0, result == 0 ? 4 : 2, result == 0);
        }

        @Override
        public void onRegisterStart(int id, long elapsed) {
            updateRegisterState(id, elapsed, 3, true);
        }
    }

    class DownloadServiceConnection implements ServiceConnection {
        /**
         * Used both on disconnect and from unbindDownloadService. Each removal runs only if that
         * side was connected.
         */
        public void unbindListeners() {
            if (downloadService != null) {
                downloadService.removeListener(registerCallback);
            }
            if (downloader != null) {
                downloader.removeCallback(downloadCallback);
            }
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to ServiceProvider, which supplies the scheduler and the download
            // manager. Both callbacks are registered before refresh, so the states read there can
            // be updated by events that follow.
            DownloadContracts.ServiceProvider provider = (DownloadContracts.ServiceProvider) service;
            if (provider != null) {
                downloadService = provider.getScheduler();
                downloadService.addListener(registerCallback);
                downloader = provider.getDownloadManager();
                downloader.addCallback(downloadCallback);

                refresh();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            unbindListeners();
        }
    }

    /**
     * Lets the adapter bind the header and task rows through one bind(position) call. The base
     * version does nothing.
     */
    private class BaseTaskHolder extends RecyclerView.ViewHolder {
        public BaseTaskHolder(View itemView) {
            super(itemView);
        }

        public void bind(int position) {
        }
    }

    class HeaderHolder extends BaseTaskHolder {
        @BindView(R.id.banner)
        SimpleDraweeView banner;
        @BindView(R.id.completed_num)
        TextView completedNum;

        public HeaderHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }

        @Override
        public void bind(int position) {
            // Both values come from the last successful appendData.
            banner.setImageURI(bannerUrl);
            completedNum.setText(completedText);
        }
    }

    class TaskHolder extends BaseTaskHolder {
        @BindView(R.id.layout)
        View layout;
        @BindView(R.id.logo)
        SimpleDraweeView logo;
        @BindView(R.id.name)
        TextView name;
        @BindView(R.id.text)
        TextView text;
        @BindView(R.id.size)
        TextView size;
        @BindView(R.id.progress)
        ProgressBar progress;
        @BindView(R.id.install)
        Button install;
        @BindView(R.id.task_tips)
        TextView taskTips;
        @BindView(R.id.get_vip)
        Button getVip;

        TaskHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }

        @Override
        public void bind(int position) {
            // The adapter position is one past the items index because of the header.
            TaskItem item = items.get(position - 1);

            // The adapter position is stored in the tags; the click handlers below subtract 1 to
            // reach the items index.
            layout.setTag(position);

            logo.setImageURI(item.info.app.logo);
            name.setText(item.info.app.name);
            text.setText(item.info.app.text);
            size.setText(FileSizeFormatter.formatKilobytes(item.info.app.size));

            updateTaskView(this, item);
            updateDownloadView(this, item);

            install.setTag(position);
            getVip.setTag(position);
        }

        @OnClick(R.id.install)
        void onClickInstall(Button btn) {
            int position = (int) btn.getTag() - 1;
            TaskItem item = items.get(position);
            handleInstall(this, item);
        }

        @OnClick(R.id.get_vip)
        void onClickGetVip(Button btn) {
            // The tag value is kept as an adapter position, because ReceiveVipTask passes it on to
            // refreshHolder.
            int position = (int) btn.getTag();
            TaskItem item = items.get(position - 1);

            if (item.stage == 2) {
                startTask(this, item);
                saveTask(item, false);
            } else if (item.stage == 4) {
                new ReceiveVipTask(position, item).executeTask(new Void[0]);
            }
        }

        @OnClick(R.id.layout)
        void onClickLayout(View v) {
            int position = (int) v.getTag() - 1;
            TaskItem item = items.get(position);
            ActivityApp.open(getContext(), item.info.app.appId, false, 55, null);
        }
    }

    /**
     * Adds one header row (type 1, at position 0) before the task rows (type 2).
     */
    private class TaskAdapter extends RecyclerView.Adapter<BaseTaskHolder> {
        @Override
        public int getItemCount() {
            return items.size() + 1;
        }

        @Override
        public BaseTaskHolder onCreateViewHolder(ViewGroup parent, int type) {
            if (type == 1) {
                return new HeaderHolder(LayoutInflater.from(getContext()).inflate(R.layout.item_vip_task_header, parent, false));
            }

            return new TaskHolder(LayoutInflater.from(getContext()).inflate(R.layout.item_vip_task_app, parent, false));
        }

        @Override
        public void onBindViewHolder(BaseTaskHolder holder, int position) {
            holder.bind(position);
        }

        @Override
        public int getItemViewType(int position) {
            return position == 0 ? 1 : 2;
        }
    }

    /**
     * Claims the VIP reward for one finished task. The user id, token and request signature are
     * taken when the task is built. The request is sent in doInBackground, and the result is
     * handled in onReceived through onPostExecute.
     */
    private class ReceiveVipTask extends BaseAsyncTask {
        private TaskItem taskItem;
        private int position;
        private int userId;
        private String sessionKey;
        private String signature;

        public ReceiveVipTask(int position, TaskItem taskItem) {
            userId = UserSession.getInstance().getUserInfo().getUserId();
            sessionKey = UserSession.getInstance().getUserInfo().getToken();
            this.position = position;
            this.taskItem = taskItem;
            signature = RequestSigner.buildSignature(getContext(), userId, sessionKey, taskItem.info.id);
        }

        protected BaseResponse requestReceive(Void... params) {
            ApiClient client = new ApiClient();

            return client.completeMission(userId, sessionKey, taskItem.info.id, signature);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            showProgress();
        }

        protected void onReceived(BaseResponse result) {
            // super refers to BaseAsyncTask's onPostExecute, so this call does not re-enter the
            // override below.
            super.onPostExecute(result);

            hideProgress();

            // On code 0, the item is marked claimed at stage 5 and the record is saved with force,
            // so the completed flag is written over the earlier record. A failure shows the
            // server's message, or a default text if the result or its message is missing.
            if (result != null && result.code == 0) {
                taskItem.info.completed = true;
                taskItem.stage = 5;
                saveTask(taskItem, true);
                if (listener != null) {
                    listener.onVipChanged();
                }

                if (isAdded()) {
                    refreshHolder(position, taskItem);
                    Toast.makeText(getContext(),
                            getString(R.string.receive_vip_success_tips, taskItem.info.vip),
                            Toast.LENGTH_LONG).show();
                }
            } else if (isAdded()) {
                String msg;
                if (result == null || TextUtils.isEmpty(result.message)) {
                    msg = getString(R.string.receive_vip_failed_tips);
                } else {
                    msg = result.message;
                }

                Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
            }

            // This runs for both success and failure, including a null result.
            LoginExpiredHandler.handleErrorResult(getContext(), result);
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return requestReceive((Void[]) objects);
        }

        @Override
        protected void onPostExecute(Object object) {
            onReceived((BaseResponse) object);
        }
    }

    @Override
    protected int getPreloadCount() {
        return layoutManager.findLastVisibleItemPosition();
    }

    /**
     * Runs only for a non-null result with code 0 and data. The three collections are cleared and
     * refilled under the items lock. Server tasks whose app is already launchable but has no local
     * record are skipped. The position counter counts only kept items, so the maps match the items
     * indices.
     */
    @Override
    protected void appendData(ResultHolder holder, boolean refreshing) {
        if (holder != null && holder.code == 0 && holder.data != null) {
            TaskListResult result = (TaskListResult) holder.data;
            bannerUrl = result.banner;
            completedText = result.completedNum;

            synchronized (items) {
            items.clear();
            idToPosition.clear();
            nameToPosition.clear();

            if (result.items != null) {
                int position = 0;
                for (cn.elvetro.manga.md.model.task.TaskItem item : result.items) {
                    RegisterTask task = registerTaskService.getTask(item.id);
                    if (PackageUtils.hasLaunchIntent(getContext(), item.app.bootParam) && task == null) {
                        continue;
                    }

                    items.add(new TaskItem(item, task));
                    idToPosition.put(item.id, position);
                    nameToPosition.put(item.app.downUrl, position);
                    position++;
                }

                // On a refresh, locally stored tasks with an appId that the server list lacks are
                // appended, rebuilt from their stored record.
                if (refreshing) {
                    for (RegisterTask task : registerTaskService.getAllTasks()) {
                        if (task.getAppId() == null) {
                            continue;
                        }

                        if (idToPosition.get(task.getId(), -1) == -1) {
                            cn.elvetro.manga.md.model.task.TaskItem item = new cn.elvetro.manga.md.model.task.TaskItem(task);
                            items.add(new TaskItem(item, registerTaskService.getTask(item.id)));
                            idToPosition.put(item.id, position);
                            nameToPosition.put(item.app.downUrl, position);
                            position++;
                        }
                    }
                }
            }
            }

            adapter.notifyDataSetChanged();
            // The first load binds the service, and refresh then runs in onServiceConnected. Later
            // loads refresh directly.
            if (downloadConnection == null) {
                bindDownloadService();
            } else {
                refresh();
            }

            if (listener != null) {
                listener.onTaskCompleted(bannerUrl);
            }

            LoginExpiredHandler.handleErrorResult(getContext(), result);
        }
    }

    @Override
    protected ResultHolder requestData(int page) {
        // The page number is not used: the whole list is fetched at once and hasMore is false.
        int userId = UserSession.getInstance().getUserInfo().getUserId();
        String sessionKey = UserSession.getInstance().getUserInfo().getToken();
        ApiClient client = new ApiClient();
        ResultHolder holder = null;

        TaskListResult taskList = client.getMissions(userId, sessionKey, taskId);
        // With no response, null is returned. count stays at its default when the list has no
        // items array.
        if (taskList != null) {
            holder = new ResultHolder();
            holder.code = taskList.code;//返回结果
            holder.hasMore = false;
            holder.data = taskList;
            if (taskList.items != null) {
                holder.count = taskList.items.length;
            }
        }

        return holder;
    }
}
