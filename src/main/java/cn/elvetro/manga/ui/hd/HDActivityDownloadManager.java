/*
 * Shows, in a window sized to part of the screen, the download tasks of one manga, whose id comes
 * from the launching intent, and lets the user pause, resume, open or delete chapters. Binding to
 * ServiceMain yields a BookshelfManager: PageProgressListener is registered on it for live
 * progress and state changes, and loadTasks feeds ServiceListener, which fills items and then
 * refreshes the buttons and list. Every service callback is filtered by mangaId and moved onto the
 * UI thread before it touches items or views. Resuming goes through NetworkDialogHelper, whose
 * answer comes back through onAllowed or onDenied. Edit mode switches the adapter to the deletable
 * rows, collects chapter ids in selectedIds and deletes their files through CacheCleanTask before
 * reloading everything from the service.
 */
package cn.elvetro.manga.ui.hd;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.elvetro.manga.cache.BookLibrary;
import cn.elvetro.manga.logic.AppPaths;
import cn.elvetro.manga.logic.MangaHistoryTable;
import cn.elvetro.manga.logic.DownloadInfoDao;
import cn.elvetro.manga.logic.MangaHistoryTable;
import cn.elvetro.manga.logic.ReferConstants;
import cn.elvetro.manga.service.DownloadContracts;
import cn.elvetro.manga.service.ServiceMain;
import cn.elvetro.manga.ui.ActivityBukaReader;
import cn.elvetro.manga.ui.NetworkDialogHelper;
import cn.elvetro.manga.ui.R;
import cn.elvetro.manga.util.CacheCleanTask;
import cn.elvetro.manga.util.DisplayUtil;
import cn.elvetro.manga.util.FileSizeFormatter;
import cn.elvetro.manga.util.FileUtils;
import cn.elvetro.manga.util.IntentUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;

public class HDActivityDownloadManager extends BukaHDBaseActivity implements NetworkDialogHelper.NetworkCallback, View.OnClickListener {
    /**
     * orientation is the last configuration orientation seen and starts at 0, so the first
     * onConfigurationChanged that reports a real orientation always resizes the window; mangaId is
     * read in initViews and is compared against every album id the service reports.
     */
    private int orientation, mangaId;
    private ListView listView;
    private DownloadAdapter adapter;
    private ServiceConn connection;
    private Button ctrlBtn, delBtn, editBtn, backBtn, selAllBtn;
    private TextView titleView, tipsView;
    /**
     * Set in onServiceConnected and cleared by ServiceConn.release, so it is null before binding
     * completes and after unbinding.
     */
    private DownloadContracts.BookshelfManager downloadService = null;
    /**
     * The single listener registered with the service; release sets it to null, and after that
     * onServiceConnected no longer connects.
     */
    private PageProgressListener progressListener = new PageProgressListener();
    /**
     * Every task the service reported for this manga, in the order ServiceListener.onTaskUpdate
     * received them; these are the rows shown outside edit mode.
     */
    private ArrayList<DownloadItem> items = new ArrayList<DownloadItem>();
    /**
     * Filled by collectSelectable with the rows that may be deleted (status 3, 4 or 5); in edit
     * mode this is the adapter's only source, and selectAll copies all of its chapter ids.
     */
    private ArrayList<DownloadItem> selectedItems = new ArrayList<DownloadItem>();
    /**
     * Chapter ids the user has checked in edit mode; deleteSelected and the delete-button state
     * work only from this set.
     */
    private HashSet<Integer> selectedIds = new HashSet<>();
    private boolean editMode = false;
    private int state = 2; // 下载中(0),暂停(1),全部完成(2),暂停中(3)
    /**
     * False between onPause and onResume; while false, updateProgress still stores the numbers but
     * skips redrawing the row.
     */
    private boolean visible = true;

    /**
     * One chapter task as the service reports it. It is an inner class because setStatus needs the
     * activity's resources to look up the status text.
     */
    public class DownloadItem {
        public int albumId, chapterId, index;
        public long total, completed;
        public String basePath, title, subTitle;
        private int status;
        /**
         * Always written together with status by setStatus, so the text shown on the row matches
         * the code.
         */
        private String statusText;
        private int resType;

        /**
         * total and completed arrive as int and are widened into the long fields that progress
         * callbacks later overwrite.
         */
        public DownloadItem(int albumid, int chapterid, int index, int total,
                            int completed, int status, String basePath,
                            String cpTitle, String cpSubTitle, int resType) {
            this.albumId = albumid;
            this.chapterId = chapterid;
            this.index = index;
            this.total = total;
            this.completed = completed;
            setStatus(status);
            this.basePath = basePath;
            this.title = cpTitle;
            this.subTitle = cpSubTitle;
            this.resType = resType;
        }

        /**
         * Maps a status code to its display text: 1 waiting, 2 downloading, 3 complete, 4 paused,
         * 5 error, 100 pausing. The default label sits on case 5, so an unknown code such as 7
         * keeps status 7 but shows the error text.
         */
        public void setStatus(int status) {
            this.status = status;
            Resources res = getResources();
            switch (status) {
                default:
                case 5: {
                    this.statusText = res.getString(R.string.dlMarError);
                }
                    break;
                case 1: {
                    this.statusText = res.getString(R.string.dlMarWaiting);
                }
                    break;
                case 2: {
                    this.statusText = res.getString(R.string.dlMarDownloading);
                }
                    break;
                case 3: {
                    this.statusText = res.getString(R.string.dlMarComplete);
                }
                    break;
                case 4: {
                    this.statusText = res.getString(R.string.dlMarPaused);
                }
                    break;
                case 100: {
                    this.statusText = res.getString(R.string.dlMarPausing);
                }
                    break;
            }
        }
    }

    /**
     * Redraws one row in place without rebuilding the list. It finds the row through the id
     * getView gave it (the chapter id) and returns when no such view is on screen;
     * notifyDataSetChanged draws that row correctly later.
     */
    private void updateItemView(DownloadItem item) {
        ViewGroup v = (ViewGroup) this.findViewById(item.chapterId);
        if (v == null) {
            return;
        }

        // 更新状态和进度
        TextView progTxt = (TextView) v.findViewById(R.id.dItemProgText);
        if (progTxt != null) {
            // Types 0 and 1 count in units, e.g. completed 3 of total 10 shows "3/10 " plus the
            // status text; other types show byte sizes, and a complete item (status 3) shows only
            // its total size.
            if (item.resType == 0
                    || item.resType == 1) {
                progTxt.setText(String.format("%d/%d %s", item.completed, item.total, item.statusText));
            } else {
                if (item.status == 3) {
                    progTxt.setText(String.format("%s %s", FileSizeFormatter.formatBytes(item.total), item.statusText));
                } else {
                    progTxt.setText(String.format("%s/%s %s", FileSizeFormatter
                                    .formatBytes(item.completed), FileSizeFormatter.formatBytes(item.total),
                            item.statusText));
                }
            }

            // 更新进度条
            ProgressBar bar = (ProgressBar) v.findViewById(R.id.dItemProg);
            if (bar != null) {
                bar.setMax((int) item.total);
                // A finished item fills the primary bar; an unfinished one shows its progress only
                // as secondary progress, e.g. total 10 and completed 4 gives secondary 4 and
                // primary 0.
                if (item.total == item.completed) {
                    bar.setSecondaryProgress(0);
                    bar.setProgress((int) item.completed);
                } else {
                    bar.setSecondaryProgress((int) item.completed);
                    bar.setProgress(0);
                }
            }
        }
    }

    /**
     * Switches only the button bar between the edit and normal layouts; toggleEditMode flips the
     * editMode field before calling this. Tag 0 on selAllBtn tells onClick that the next tap
     * selects everything.
     */
    private void setEditMode(boolean val) {
        if (val) {
            delBtn.setVisibility(View.VISIBLE);
            delBtn.setEnabled(false);
            titleView.setVisibility(View.GONE);
            backBtn.setVisibility(View.VISIBLE);
            selAllBtn.setVisibility(View.VISIBLE);
            selAllBtn.setTag(0);
            selAllBtn.setText(R.string.hd_sel_all_btn_text);
            ctrlBtn.setVisibility(View.GONE);
        } else {
            selAllBtn.setVisibility(View.GONE);
            delBtn.setVisibility(View.GONE);
            titleView.setVisibility(View.VISIBLE);
            backBtn.setVisibility(View.GONE);
            // The control button stays hidden in state 2, where there is nothing to pause or
            // resume.
            if (state != 2) {
                ctrlBtn.setVisibility(View.VISIBLE);
            }
            selectedItems.clear();
            selectedIds.clear();
        }
    }

    /**
     * Records the chapter in the reading history, then starts the reader with the manga id; the
     * reader is started only if the history table opens. With no history row, a new one is
     * inserted at page 0; when the saved latest chapter differs, that chapter becomes the latest,
     * again at page 0.
     */
    private void openReader(int chapterid, int status, String title, String path) {
        // 打开漫画
        MangaHistoryTable cpDb = new MangaHistoryTable();
        if (cpDb.init(this)) {
            MangaHistoryTable.HistoryItem historyItem = cpDb.queryByMid(mangaId);
            if (historyItem == null) {
                int page = 0;
                String text = "";
                int volid = 0;
                int from = 0;
                int layout = 0;
                int type = 0;
                cpDb.insertHistory(mangaId, path, chapterid, title, page, text, volid,
                        Integer.toString(layout), from, type);
            } else if (chapterid != historyItem.latestChapterId) {
                cpDb.updateHistoryChapter(mangaId, chapterid, 0, title);
            }
            cpDb.release();

            Intent intent = new Intent(HDActivityDownloadManager.this, ActivityBukaReader.class);
            // NEW_TASK together with CLEAR_TOP starts the reader in its task and removes any
            // activities above an existing instance of it.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            Bundle extras = new Bundle();
            extras.putBoolean("recomAfterReading", false);
            extras.putInt("Orientation", orientation);
            extras.putInt("mid", mangaId);
            extras.putInt("ref", ReferConstants.REF_DOWNLOAD_MANAGER);
            intent.putExtras(extras);
            startActivity(intent);
        }
    }

    /**
     * Reads the manga id and name from the intent, sizes the window, wires every button to onClick
     * and binds the service. The list stays empty until onServiceConnected calls reloadItems.
     */
    private void initViews() {
        mangaId = getIntent().getIntExtra("extra_mangaid", 0);
        if (mangaId == 0) {
            finish();
        }

        String mangaName = getIntent().getStringExtra("extra_manganame");
        if (mangaName == null) {
            mangaName = "";
        }

        adjustWindowSize();

        listView = (ListView) findViewById(R.id.list);
        adapter = new DownloadAdapter();
        listView.setAdapter(adapter);

        editBtn = (Button) findViewById(R.id.editBtn);
        ctrlBtn = (Button) findViewById(R.id.ctrlBtn);
        delBtn = (Button) findViewById(R.id.delBtn);
        selAllBtn = (Button) findViewById(R.id.selAllBtn);
        backBtn = (Button) findViewById(R.id.backBtn);
        titleView = (TextView) findViewById(R.id.title);
        titleView.setText(mangaName);

        editBtn.setOnClickListener(this);
        ctrlBtn.setOnClickListener(this);
        delBtn.setOnClickListener(this);
        selAllBtn.setOnClickListener(this);
        backBtn.setOnClickListener(this);

        tipsView = (TextView) findViewById(R.id.tips);
        Intent intent = new Intent(this, ServiceMain.class);
        connection = new ServiceConn();
        // BIND_AUTO_CREATE creates the service if it is not running; connection is kept so that
        // releaseViews can unbind the same object.
        bindService(intent, connection, BIND_AUTO_CREATE);
    }

    /**
     * Linear search by chapter id that returns the first match, or null when the service reports a
     * chapter that was not loaded into items.
     */
    private DownloadItem findItem(int chapterid) {
        if (items != null) {
            for (DownloadItem item : items) {
                if (item.chapterId == chapterid) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * Removes the progress listener before unbinding so the service stops calling into an activity
     * that is being destroyed, then drops the view and adapter references.
     */
    private void releaseViews() {
        if (connection != null) {
            connection.release();
            unbindService(connection);
        }
        connection = null;

        items.clear();
        selectedItems.clear();
        if (listView != null) {
            listView.setAdapter(null);
            listView = null;
        }
        editBtn = null;
        ctrlBtn = null;
        delBtn = null;
        selAllBtn = null;
        backBtn = null;
        adapter = null;
        titleView = null;
    }

    /**
     * Height is 70% of the short screen side and width is 4/3 of that, swapped in portrait. For
     * example, on a 1080x1920 screen h = 756 and w = 1008; portrait gives a 756-wide, 1008-tall
     * window and landscape gives 1008 wide by 756 tall.
     */
    private void adjustWindowSize() {
        final boolean isPortrait = getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
        final int h = (int) (Math.min(DisplayUtil.getScreenHeight(this), DisplayUtil.getScreenWidth(this)) * 0.7);
        final int w = (int) (h * 4.0 / 3.0);
        WindowManager.LayoutParams wl;
        wl = this.getWindow().getAttributes();
        wl.height = isPortrait ? w : h;
        wl.width = isPortrait ? h : w;
        getWindow().setAttributes(wl);
    }

    /**
     * Records the overall state and relabels the control button: 0 pause all, 1 resume all, 3
     * pausing. State 2 or any other value hides the button, and edit mode always hides it.
     */
    private void updateCtrlButton(int newState) {
        state = newState;
        if (ctrlBtn != null) {
            if (newState == 0) {
                ctrlBtn.setText(R.string.dlMarPauseAll);
                ctrlBtn.setVisibility(!editMode ? View.VISIBLE : View.GONE);
            } else if (newState == 1) {
                ctrlBtn.setText(R.string.dlMarResumeAll);
                ctrlBtn.setVisibility(!editMode ? View.VISIBLE : View.GONE);
            } else if (newState == 3) {
                ctrlBtn.setText(R.string.dlMarPausing);
                ctrlBtn.setVisibility(!editMode ? View.VISIBLE : View.GONE);
            } else {
                ctrlBtn.setVisibility(View.GONE);
            }
        }
    }

    private void refreshAdapter() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The chapter counts as present if any one of three places exists: the single download file,
     * the picture directory, or the path stored in the book library record. They are checked in
     * that order.
     */
    private boolean isDownloaded(int chapterId) {
        if (new File(AppPaths.getDownloadFile(mangaId, chapterId)).exists()) {
            return true;
        }

        if (new File(AppPaths.getDownloadPicDir(mangaId, chapterId)).exists()) {
            return true;
        }

        DownloadInfoDao.DownloadInfo downloadInfo = BookLibrary.getInstance()
                .findByKey(mangaId, chapterId);
        if (downloadInfo != null) {
            if (new File(downloadInfo.relaPath).exists()) {
                return true;
            }
        }

        return false;
    }

    // 检查网络后继续下载单个章节
    private void showChapterMenu(int chapterid) {
        NetworkDialogHelper.checkNetworkAndRun(this, NetworkDialogHelper.TYPE_MOBILE,
                chapterid, false, this);
    }

    /**
     * Entering edit mode needs at least one deletable row; if there is none, an alert is shown and
     * the mode stays unchanged. Leaving clears both selections. The adapter is refreshed after the
     * flip so that getCount and getView read from the new source.
     */
    private void toggleEditMode() {
        if (items == null) {
            return;
        }

        if (editMode == false) {
            final boolean ok = collectSelectable();
            if (!ok) {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
                dialogBuilder.setMessage(getResources().getString(R.string.dlMarEditErr));
                dialogBuilder.setCancelable(false);
                dialogBuilder.setPositiveButton(getResources().getString(R.string.btnOk),
                        new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
							}
                        });
                dialogBuilder.show();
                return;
            }
        } else {
            selectedItems.clear();
            selectedIds.clear();
        }

        editMode = !editMode;
        refreshAdapter();
        setEditMode(editMode);
    }

    /**
     * Enables delete once anything is checked and turns select-all into "cancel selection" when
     * every deletable row is checked; e.g. 3 deletable rows with 3 ids checked gives tag 1, so the
     * next tap clears.
     */
    private void updateSelectAll() {
        delBtn.setEnabled(selectedIds.size() > 0);
        if (selectedIds.size() == selectedItems.size()) {
            selAllBtn.setTag(1);
            selAllBtn.setText(R.string.hd_cancel_sel_btn_text);
        } else {
            selAllBtn.setTag(0);
            selAllBtn.setText(R.string.hd_sel_all_btn_text);
        }
    }

    private void clearSelection() {
        selectedIds.clear();
        updateSelectAll();
        refreshAdapter();
    }

    /**
     * Only complete (3), error (5) and paused (4) tasks are offered for deletion, so waiting,
     * downloading and pausing chapters cannot be selected. Returns false when none qualify.
     */
    private boolean collectSelectable() {
        if (items == null) {
            return false;
        }

        selectedItems.clear();
        selectedIds.clear();
        for (DownloadItem item : items) {
            if (item.status == 3
                    || item.status == 5
                    || item.status == 4) {
                selectedItems.add(item);
            }
        }
        return selectedItems.size() > 0;
    }

    /**
     * Deletion happens only after the positive button; cancelling leaves the selection and edit
     * mode as they are.
     */
    private void confirmDelete() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setMessage(getString(R.string.dlMarDelTips));
        dialogBuilder.setCancelable(false);
        dialogBuilder.setPositiveButton(getString(R.string.btnOk), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                deleteSelected();
            }
        });
        dialogBuilder.setNegativeButton(getString(R.string.btnCancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        dialogBuilder.show();
    }

    /**
     * For each checked chapter, collects the download file, its ".tmp" sibling and the picture
     * directory when they exist, plus the library record's path, which is added without an
     * existence check.
     */
    private void deleteSelected() {
        // 先收集要删除的文件列表, 包括目录
        LinkedList<String> cleanFiles = new LinkedList<String>();
        for (int id : selectedIds) {
            String epub = AppPaths.getDownloadFile(mangaId, id);
            if (new File(epub).exists()) {
                cleanFiles.add(epub);
            }

            String tmptoo = epub + ".tmp";
            if (new File(tmptoo).exists()) {
                cleanFiles.add(tmptoo);
            }

            String picDir = AppPaths.getDownloadPicDir(mangaId, id);
            if (new File(picDir).exists()) {
                cleanFiles.add(picDir);
            }

            DownloadInfoDao.DownloadInfo info = BookLibrary.getInstance()
                    .findByKey(mangaId, id);
            if (info != null) {
                cleanFiles.add(info.relaPath);
            }
        }

        // CacheCleanTask takes a String array, so the list is copied in order.
        String[] willDeleted = new String[cleanFiles.size()];
        for (int i = 0; i < cleanFiles.size(); ++i) {
            willDeleted[i] = cleanFiles.get(i);
        }

        // 执行删除
        final ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.DeletingFiles));
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.setIndeterminate(false);
        progress.setMax(100);
        progress.setProgress(0);
        progress.setCancelable(false);
        progress.setCanceledOnTouchOutside(false);
        progress.show();

        final CacheCleanTask cleanTask = new CacheCleanTask(willDeleted,
                new CacheCleanTask.CleanListener() {
                    @Override
                    public void onTotalCounted(int n) {
                        progress.setMax(n);
                    }

                    @Override
                    public void onProgress(int n) {
                        progress.setProgress(n);
                    }

                    @Override
                    public void onDeleting(String path, boolean isFile) {
                        if (isFile || path.endsWith(".buka")
                                || path.endsWith(".buka.tmp")) {
                            // 删除的是文件或以“.buka”结尾的文件时, 从service里移除对应章节
                            int chapterid = parseChapterId(path);
                            if (chapterid > -1) {
                                if (downloadService != null) {
                                    downloadService.removeTask(mangaId,
                                            chapterid);
                                }
                            }
                        }
                    }

                    @Override
                    public void onComplete(boolean cancelled, ArrayList dirs) {
                        progress.dismiss();
                        if (listView == null) {
                            return;
                        }

                        // 从service里删除并从界面列表删除, 包括目录的删除
                        if (downloadService != null) {
                            for (int id : selectedIds) {
                                downloadService.removeTask(mangaId, id);
                                // 删除本地下载记录
                                BookLibrary.getInstance().removeByKey(mangaId, id);
                            }
                        }

                        // When the manga's download directory holds nothing but chaporder.dat, no
                        // chapter is left, so the whole directory is removed.
                        File dir = new File(AppPaths.getDownloadDirById(mangaId));
                        if (dir.exists()) {
                            File[] members = dir.listFiles();
                            if (members != null) {
                                if (members.length == 1) {
                                    if (members[0].getName().equals("chaporder.dat")) {
                                        FileUtils
                                                .deleteTreeQuietly(AppPaths.getDownloadDirById(mangaId));
                                    }
                                }
                            }
                        }

                        // Leaving edit mode clears selectedIds, so it must come after the loop
                        // above that uses them; reloadItems then rebuilds the list from the
                        // service.
                        if (editMode) {
                            toggleEditMode();
                        }
                        reloadItems();
                    }
                });
        cleanTask.executeTask();
    }

    /**
     * Takes the file name up to its first dot and parses it as the chapter id; returns -1 when
     * that part is not an integer, e.g. "cover.jpg" gives -1 and "88.buka" gives 88.
     */
    private int parseChapterId(String filename) {
        File file = new File(filename);
        filename = file.getName();
        int n = filename.indexOf(".");
        if (n != -1) {
            filename = filename.substring(0, n);
        }

        int chapterid = -1;
        try {
            chapterid = Integer.parseInt(filename);
        } catch (NumberFormatException e) {
        }
        return chapterid;
    }

    /**
     * Hides both buttons and assumes state 2 until ServiceListener.refreshList reports the
     * reloaded tasks. Items are cleared only when the service is bound, so an unbound call keeps
     * the old rows.
     */
    private void reloadItems() {
        ctrlBtn.setVisibility(View.GONE);
        editBtn.setVisibility(View.GONE);
        state = 2;
        if (downloadService != null) {
            items.clear();
            downloadService.loadTasks(mangaId, new ServiceListener());
        }
    }

    private void hideTips() {
        if (tipsView != null) {
            tipsView.setVisibility(View.GONE);
        }
    }

    private void showTips() {
        if (tipsView != null) {
            tipsView.setVisibility(View.VISIBLE);
        }
    }

    private void showAllMenu() {
        // A value of 0 marks this as the "all chapters" request; onAllowed relies on that.
        NetworkDialogHelper.checkNetworkAndRun(this, NetworkDialogHelper.TYPE_MOBILE, 0, false,
                this);
    }

    /**
     * Returns 0 for a chapter not in items; 0 is none of the codes setStatus uses.
     */
    public int getItemStatus(int chapterid) {
        final DownloadItem item = findItem(chapterid);
        return (item == null) ? 0 : item.status;
    }

    /**
     * Checks every deletable row, then redraws so that the select boxes follow selectedIds.
     */
    public void selectAll() {
        if (selectedItems != null && selectedItems.size() > 0) {
            for (DownloadItem item : selectedItems) {
                selectedIds.add(item.chapterId);
            }
        }
        refreshAdapter();
        updateSelectAll();
    }

    public void setItemStatus(int chapterid, int status) {
        final DownloadItem item = findItem(chapterid);
        if (item != null) {
            item.setStatus(status);
            refreshAdapter();
        }
    }

    /**
     * Any downloading (2) or waiting (1) task makes the result 0 at once; otherwise any paused (4)
     * or error (5) task gives 1; else 2. For example [3,4,3] gives 1, [3,1] gives 0, and [3,100]
     * gives 2 because pausing counts as neither.
     */
    public int computeOverallStatus() {
        if (items == null) {
            return 2;
        }

        int overall = 2;
        for (DownloadItem item : items) {
            if (item.status == 2
                    || item.status == 1) {
                return 0;
            }
            if (item.status == 4
                    || item.status == 5) {
                overall = 1;
            }
        }
        return overall;
    }

    /**
     * Applies a bulk change while leaving complete, pausing and error tasks alone. For 1, every
     * other task that is not already downloading or waiting becomes waiting. For 100, paused tasks
     * stay paused, waiting tasks go straight to paused because they never started, and the rest
     * become pausing; e.g. [2,1,4] becomes [100,4,4]. Other values change nothing.
     */
    public void setAllStatus(int stautus) {
        if (items == null) {
            return;
        }

        for (DownloadItem item : items) {
            if (item.status == 3
                    || item.status == 100
                    || item.status == 5) {
                continue;
            }
            switch (stautus) {
                case 1: {
                    if (item.status == 2
                            || item.status == 1) {
                        break;
                    }
                    item.setStatus(stautus);
                }
                break;
                case 100: {
                    if (item.status == 4) {
                        break;
                    }

                    if (item.status == 1) {
                        item.setStatus(4);
                    } else {
                        item.setStatus(stautus);
                    }
                }
                break;
                default:
                    break;
            }
        }
        refreshAdapter();
    }

    /**
     * Shows the row as pausing before asking the service to pause; when the service reports
     * nothing running for this manga, the control button shows the pausing state.
     */
    public void pauseItem(int chapterid) {
        setItemStatus(chapterid, 100);
        downloadService.pauseTask(mangaId, chapterid);
        if (!downloadService.isRunning(mangaId)) {
            updateCtrlButton(3);
        }
    }

    @Override
    public void onRetry() {
        // 打开无线设置
        IntentUtil.openWirelessSettings(this);
    }

    /**
     * value is 0 for the resume-all request from showAllMenu, otherwise a chapter id from
     * showChapterMenu; rows are marked waiting before the service is asked to resume.
     */
    @Override
    public void onAllowed(int type, int value, int data) {
        if (value == 0) { // 全部
            setAllStatus(1);
            downloadService.resumeTasks(mangaId);
        } else { // 单个chapter
            setItemStatus(value, 1);
            downloadService.resumeTask(mangaId, value);
        }
    }

    /**
     * A refused single chapter goes back to paused so its toggle shows unchecked again; a refused
     * "all" request (0) changes nothing.
     */
    @Override
    public void onDenied(int type, int chapterid) {
        if (chapterid != 0) {
            setItemStatus(chapterid, 4);
        }
    }

    /**
     * Only complete chapters open. When no downloaded copy is found, the user is asked before the
     * reader opens anyway.
     */
    public void onItemClick(int chapterid, int status, String title, String path) {
        if (status == 3) {
            // 判断下载章节文件是否存在
            if (!isDownloaded(chapterid)) {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
                dialogBuilder.setMessage(getResources().getString(R.string.notDownloadFileExists));
                dialogBuilder.setTitle(R.string.TipsTitle);
                dialogBuilder.setCancelable(false);
                dialogBuilder.setPositiveButton(getResources().getString(R.string.networkBtnYes),
                        new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                openReader(chapterid, status, title, path);
							}
                        });
                dialogBuilder.setNegativeButton(getString(R.string.btnCancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                dialogBuilder.show();
            } else {
                openReader(chapterid, status, title, path);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.editBtn:
                toggleEditMode();
                break;
            case R.id.ctrlBtn:
                boolean waiting = state == 3
                        || state == 2;
                if (waiting) {
                    break;
                }

                if (state == 0) {
                    updateCtrlButton(3);
                    setAllStatus(100);
                    downloadService.pauseTasks(mangaId);
                } else {
                    showAllMenu();
                }
                break;
            case R.id.delBtn:
                confirmDelete();
                break;
            case R.id.selAllBtn:
                // The tag is the Integer set by setEditMode or updateSelectAll: 0 means select
                // all, 1 means clear.
                if (Integer.valueOf(v.getTag().toString()) == 0) {
                    selectAll();
                } else {
                    clearSelection();
                }
                break;
            default:
                break;
            case R.id.backBtn:
                toggleEditMode();
                break;
        }
    }

    /**
     * The window is resized only when the orientation really changes, since the size depends on
     * which screen side is shorter.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // 屏幕横竖屏切换
        if (orientation != newConfig.orientation) {
            adjustWindowSize();
            orientation = newConfig.orientation;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.hd_act_download_manager);

        initViews();
    }

    @Override
    protected void onDestroy() {
        releaseViews();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops in-place row updates while the activity is not in the foreground.
        visible = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        visible = true;
    }

    /**
     * Caches a row's subviews in the row's tag so recycled rows skip the lookups.
     */
    private class ViewHolder {
        public RelativeLayout infoBox;
        public TextView chapterView;
        public CheckBox checkBox;
        public ProgressBar progressBar;
        public TextView progressText;
        public CheckBox selectBox;
    }

    /**
     * Reads from selectedItems in edit mode and from items otherwise, so editMode must be set
     * before notifyDataSetChanged.
     */
    class DownloadAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            if (editMode) {
                return selectedItems == null ? 0 : selectedItems.size();
            } else {
                return items == null ? 0 : items.size();
            }
        }

        @Override
        public Object getItem(int position) {
            return items == null ? 0 : items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View listItem, final ViewGroup parent) {
            ViewHolder holder = null;
            if (listItem == null) {
                listItem = LayoutInflater.from(HDActivityDownloadManager.this)
                        .inflate(R.layout.hd_item_download_manager, null);
                holder = new ViewHolder();
                holder.infoBox = (RelativeLayout) listItem
                        .findViewById(R.id.dItemInfoBox);
                holder.chapterView = (TextView) listItem
                        .findViewById(R.id.dItemChapter);
                holder.checkBox = (CheckBox) listItem.findViewById(R.id.dItemBtn);
                holder.progressBar = (ProgressBar) listItem.findViewById(R.id.dItemProg);
                holder.progressText = (TextView) listItem.findViewById(R.id.dItemProgText);
                holder.selectBox = (CheckBox) listItem.findViewById(R.id.dItemSel);
                listItem.setTag(holder);
            } else {
                holder = (ViewHolder) listItem.getTag();
            }

            final DownloadItem item = editMode ? selectedItems.get(position) : items.get(position);
            final ViewHolder itemHolder = holder;
            listItem.setId(item.chapterId);

            holder.chapterView.setText(item.title);

            long progress = item.completed;
            long total = item.total;
            int status = item.status;
            String text = item.statusText;
            int resType = item.resType;
            if (resType == 0
                    || resType == 1) {
                holder.progressText.setText(String.format("%d/%d %s", progress, total, text));
            } else {
                if (status == 3) {
                    holder.progressText.setText(String.format("%s %s", FileSizeFormatter
                            .formatBytes(item.total), text));
                } else {
                    holder.progressText.setText(String.format("%s/%s %s", FileSizeFormatter
                            .formatBytes(progress), FileSizeFormatter.formatBytes(total), text));
                }
            }
            holder.progressBar.setMax((int) total);
            if (progress == total) {
                holder.progressBar.setSecondaryProgress(0);
                holder.progressBar.setProgress((int) progress);
            } else {
                holder.progressBar.setSecondaryProgress((int) progress);
                holder.progressBar.setProgress(0);
            }

            // In edit mode, a tap on the info area toggles the select box itself, while a tap on
            // the box relies on the box's own toggle; both keep selectedIds and the select-all
            // button in step. The checked state comes from selectedIds, so recycled rows do not
            // carry over another row's selection.
            if (editMode) {
                holder.infoBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        itemHolder.selectBox.toggle();
                        if (itemHolder.selectBox.isChecked()) {
                            selectedIds.add(item.chapterId);
                        } else {
                            selectedIds.remove(item.chapterId);
                        }
                        updateSelectAll();
                    }
                });

                holder.checkBox.setVisibility(View.GONE);
                holder.selectBox.setVisibility(View.VISIBLE);
                holder.selectBox.setChecked(selectedIds.contains(item.chapterId));
                holder.selectBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (itemHolder.selectBox.isChecked()) {
                            selectedIds.add(item.chapterId);
                        } else {
                            selectedIds.remove(item.chapterId);
                        }
                        updateSelectAll();
                    }
                });
            } else {
                holder.infoBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onItemClick(item.chapterId, item.status, item.title, item.basePath);
                    }
                });

                // Outside edit mode the checkbox acts as a start/pause switch: it is checked while
                // downloading or complete, and disabled for complete and waiting tasks.
                holder.checkBox.setVisibility(View.VISIBLE);
                holder.selectBox.setVisibility(View.GONE);

                boolean busy = 3 == status;
                busy = busy || 1 == status;
                holder.checkBox.setEnabled(!busy);
                boolean checked = 2 == status;
                checked = checked || 3 == status;
                holder.checkBox.setChecked(checked);
                holder.checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Turning the switch on for a task that is still pausing (100) is undone
                        // right away; otherwise the network check runs before the resume. Turning
                        // it off pauses the chapter.
                        if (itemHolder.checkBox.isChecked()) {
                            if (item.status == 100) {
                                itemHolder.checkBox.setChecked(false);
                            } else {
                                showChapterMenu(item.chapterId);
                            }
                        } else {
                            pauseItem(item.chapterId);
                        }
                    }
                });
            }
            return listItem;
        }
    }

    /**
     * Binding glue: on connect it takes the BookshelfManager from the binder, removes and re-adds
     * the listener so it is registered only once, and reloads the list. release detaches the
     * listener and drops the manager.
     */
    class ServiceConn implements ServiceConnection {
        public void release() {
            if (downloadService != null) {
                if (progressListener != null) {
                    downloadService.removeListener(progressListener);
                    progressListener = null;
                }
                downloadService = null;
            }
        }

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            DownloadContracts.ServiceProvider provider = (DownloadContracts.ServiceProvider) service;
            if (provider != null && progressListener != null) {
                downloadService = provider.getBookshelfManager();
                downloadService.removeListener(progressListener);
                downloadService.addListener(progressListener);
                reloadItems();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            release();
        }
    }

    /**
     * Service events may arrive on any thread, so each handler posts to the UI thread and acts
     * only on events for this manga.
     */
    class PageProgressListener implements DownloadContracts.PageListener {
        @Override
        public void onProgress(int albumId, int chapterid, final long completed,
                               final long total, final int resType, int index) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Reports where completed exceeds total are dropped.
                    if (mangaId == albumId && total >= completed) {
                        updateProgress(chapterid, total, completed, resType);
                    }
                }
            });
        }

        /**
         * The service's state codes are mapped onto item statuses: 0 means complete (3), 5 means
         * paused (4), and anything else is treated as an error (5). The control button is then
         * recomputed from all items.
         */
        @Override
        public void onChapterState(int albumId, int chapterid, int newState) {
            final int state = newState;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mangaId == albumId) {
                        switch (state) {
                            case 0:
                                setItemStatus(chapterid,
                                        3);
                                break;
                            case 5:
                                setItemStatus(chapterid,
                                        4);
                                break;
                            default:
                                setItemStatus(chapterid,
                                        5);
                                break;
                        }
                        updateCtrlButton(computeOverallStatus());
                    }
                }
            });
        }

        /**
         * A resumed chapter shows as downloading unless the user has paused it in the meantime.
         * The control button switches to "pause all" even when the chapter is not in items.
         */
        @Override
        public void onChapterResumed(int albumId, int chapterid) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mangaId == albumId) {
                        if (getItemStatus(chapterid) != 4) {
                            setItemStatus(chapterid,
                                    2);
                            updateCtrlButton(0);
                        }
                    }
                }
            });
        }
    }

    /**
     * Any progress report marks the item as downloading and stores the new counts and type; the
     * row is redrawn only while visible, otherwise the next adapter bind shows the stored values.
     */
    public void updateProgress(int chapterid, long total, long completed, int resType) {
        final DownloadItem item = findItem(chapterid);
        if (item != null) {
            item.setStatus(2);
            item.total = total;
            item.completed = completed;
            item.resType = resType;
            if (visible) {
                updateItemView(item);
            }
        }
    }

    /**
     * Receives the tasks from loadTasks. Each task for this manga becomes a DownloadItem, and
     * refreshList marks the end of loading.
     */
    class ServiceListener implements DownloadContracts.TaskCallback {
        @Override
        public void onTaskUpdate(int albumId, int chapterid, int completed,
                                 int total, String path, String text, int status, int resType) {
            // text => [0]title, [1]subtitle
            if (mangaId == albumId) {
                // The text holds the title and subtitle on separate lines: "Ch 1\nPart A" gives
                // title "Ch 1" and subtitle "Part A", and a text without a newline gives an empty
                // subtitle.
                String[] infos = text.split("\n");
                String title = (infos.length > 0) ? infos[0] : "";
                String subtitle = (infos.length > 1) ? infos[1] : "";

                DownloadItem item = new DownloadItem(albumId, chapterid, 0,
                        total, completed, status, path, title, subtitle, resType);
                items.add(item);
            }
        }

        @Override
        public void refreshList() {
            // With no tasks the tip text appears; otherwise the edit button returns and the
            // control button follows the computed overall state.
            if (items == null || items.size() == 0) {
                showTips();
                refreshAdapter();
            } else {
                editBtn.setVisibility(View.VISIBLE);
                state = computeOverallStatus();
                updateCtrlButton(state);
                hideTips();
                refreshAdapter();
            }
        }
    }
}
