/*
 * Lists the download tasks of one manga, given by the downLoadMarMangaId extra, and lets the user
 * pause or resume them, open a downloaded chapter, or select and delete chapters. onCreate binds
 * ServiceMain. Once it connects, the activity registers as a listener and asks the bookshelf
 * manager for the tasks, which arrive through DownloadServiceCallback into ViewDownloadList.
 * Progress, chapter-state and resume callbacks are posted to the UI thread and ignored unless they
 * name this manga. The commandStatus field holds the pause-all button's mode and is read back from
 * the list after changes. Deleting chapters, or a child activity returning 8, sets resultCode to
 * 8, which finishWithResult passes to setResult.
 */
package cn.elvetro.manga.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.elvetro.manga.cache.BookLibrary;
import cn.elvetro.manga.logic.AppPaths;
import cn.elvetro.manga.logic.MangaHistoryTable;
import cn.elvetro.manga.logic.DownloadInfoDao;
import cn.elvetro.manga.logic.StatReporter;
import cn.elvetro.manga.logic.MangaHistoryTable;
import cn.elvetro.manga.logic.MangaLauncher;
import cn.elvetro.manga.logic.ReferConstants;
import cn.elvetro.manga.service.DownloadContracts;
import cn.elvetro.manga.service.ServiceMain;
import cn.elvetro.manga.util.CacheCleanTask;
import cn.elvetro.manga.util.FileUtils;
import cn.elvetro.manga.util.IntentUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;

public class ActivityDownloadManager extends BukaTranslucentActivity implements
        View.OnClickListener, DownloadContracts.PageListener, NetworkDialogHelper.NetworkCallback, ReaderCallback {
    private Toolbar toolbar;
    private TextView editText;
    private LinearLayout bottomChapterBar;
    private Button pauseAllBtn;
    private Button chapterBtn;
    private LinearLayout bottomEditBar;
    private Button selectAllBtn;
    private Button confirmBtn;
    private Button downloadChapterBtn;
    private TextView noTaskText;
    private ViewDownloadList downloadList;

    /**
     * Bound in onCreate and unbound in onDestroy; downloadService stays null until
     * onServiceConnected runs, and is cleared again on disconnect or destroy.
     */
    private DownloadServiceConnection serviceConnection;
    private DownloadContracts.BookshelfManager downloadService = null;

    private int mangaId = 0;
    /**
     * Mode of the pause-all button as applied by updatePauseButton: 0 shows the dlMarPauseAll
     * label, 1 dlMarResumeAll, 3 dlMarPausing, and any other value, including the starting 2,
     * disables the button.
     */
    private int commandStatus = 2;
    /**
     * Result returned by finishWithResult; it stays 0 unless a deletion or a child result of 8
     * changes it.
     */
    private int resultCode = 0;


    /**
     * Fills the list with the manga's download tasks from the service.
     */
    class DownloadServiceCallback implements DownloadContracts.TaskCallback {
        /**
         * Runs once the tasks are delivered. An empty list switches to the empty state. Otherwise
         * the edit text and chapter bar are shown, the edit bar is hidden, and the pause-all mode
         * is read back from the list.
         */
        @Override
        public void refreshList() {
            if (null == downloadList ||
                    downloadList.getCount() == 0) {
                showEmptyState();
            } else {
                editText.setVisibility(View.VISIBLE);
                bottomChapterBar.setVisibility(View.VISIBLE);
                bottomEditBar.setVisibility(View.GONE);

                commandStatus = downloadList.getCommandBtnStatus();
                updatePauseButton(commandStatus);

                downloadChapterBtn.setVisibility(View.GONE);
                noTaskText.setVisibility(View.GONE);

                downloadList.notifyItemsChanged();
            }
        }

        /**
         * Adds one task row; events for other manga are dropped. relaPath carries the chapter name
         * and its relative path joined by a newline, so "Ch 1\nsub/1" yields the name "Ch 1" and
         * the path "sub/1", and a missing part stays empty. The third value passed to addItem is
         * always 0.
         */
        @Override
        public void onTaskUpdate(int mangaId, int cid, int totalPageCount, int downloadedPageCount, String fileName, String relaPath, int status, int chapterType) {
            if (ActivityDownloadManager.this.mangaId != mangaId)
                return;
            String[] texts = relaPath.split("\n");
            String chapterName = "";
            String chapterRelaPath = "";
            if (texts.length > 0) { chapterName = texts[0]; }
            if (texts.length > 1) { chapterRelaPath = texts[1]; }
            downloadList.addItem(mangaId, cid, 0, downloadedPageCount,
                    totalPageCount, status, fileName, chapterName, chapterRelaPath, chapterType);
        }
    }

    /**
     * Tracks the binding to ServiceMain. On connect it takes the bookshelf manager from the
     * binder, registers the activity as its listener and reloads the tasks. unbindDownloadService
     * removes that listener and drops the reference.
     */
    class DownloadServiceConnection implements ServiceConnection {
        public void unbindDownloadService() {
            if (null != downloadService) {
                downloadService.removeListener(ActivityDownloadManager.this);
                downloadService = null;
            }
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to ServiceProvider, so the bound service's binder must implement
            // that interface.
            DownloadContracts.ServiceProvider provider = (DownloadContracts.ServiceProvider) service;
            if (null != provider) {
                downloadService = provider.getBookshelfManager();
                downloadService.addListener(ActivityDownloadManager.this);

                reloadTasks();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            unbindDownloadService();
        }
    }

    /**
     * Reads the file name's part before its first dot as a chapter id, so "/x/1234.buka.tmp" gives
     * 1234. A name that is not a number gives -1, which callers treat as no chapter.
     */
    private int parseChapterId(String relatedPath) {
        File file = new File(relatedPath);
        String fileName = file.getName();
        int pos = fileName.indexOf(".");
        if (pos != -1) {
            fileName = fileName.substring(0, pos);
        }
        int chapter_id = -1;
        try {
            chapter_id = Integer.parseInt(fileName);
        } catch (NumberFormatException e) {
        }
        return chapter_id;
    }

    /**
     * Swaps the bottom bars and the edit text's label. The delete button is disabled on every
     * switch until onLoadingChanged reports a selection.
     */
    private void setEditMode(boolean editEnabled) {
        confirmBtn.setEnabled(false);
        if (editEnabled) {
            editText.setText(R.string.cancel);
            bottomEditBar.setVisibility(View.VISIBLE);
            bottomChapterBar.setVisibility(View.GONE);
        } else {
            editText.setText(R.string.edit);
            bottomEditBar.setVisibility(View.GONE);
            bottomChapterBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Records the chapter as the manga's reading position before the reader opens. A new history
     * row is inserted when none exists; otherwise the chapter is updated only when it differs from
     * the stored latest one. Nothing opens if the history table fails to initialise, and the
     * reader receives only the manga id and the download-manager referrer.
     */
    private void openReader(int chapterId, int chapterType, String chapterName, String chapterRelaPath) {
        MangaHistoryTable chapterDatabase = new MangaHistoryTable();
        if (chapterDatabase.init(this)) {
            MangaHistoryTable.HistoryItem hrItem = chapterDatabase.queryByMid(mangaId);
            if (hrItem == null) {
                chapterDatabase.insertHistory(mangaId, chapterRelaPath, chapterId, chapterName,
                        0, "", 0, "0", 0, 0);
            } else {
                if (chapterId != hrItem.latestChapterId) {
                    chapterDatabase.updateHistoryChapter(mangaId, chapterId, 0, chapterName);
                }
            }
            chapterDatabase.release();

            Intent intent = new Intent(this, ActivityBukaReader.class);
            // NEW_TASK together with CLEAR_TOP brings an existing reader to the front and closes
            // activities above it, rather than stacking a second reader.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            Bundle bundle = new Bundle();
            bundle.putInt("mid", mangaId);
            bundle.putInt("ref", ReferConstants.DOWNLOAD_MANAGER);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    /**
     * Whether the chapter's files are present on storage.
     *
     * @param chapterId
     */
    private boolean isChapterDownloaded(int chapterId) {
        File downloadChapter = new File(AppPaths.getDownloadFile(mangaId, chapterId));
        final boolean existDownload = downloadChapter.exists();
        File localChapter = new File(AppPaths.getDownloadPicDir(mangaId, chapterId));
        final boolean existLocal = localChapter.exists();
        boolean fileExist = true;
        // Either the packed chapter file or the picture directory counts as present. Only when
        // both are missing is the library record consulted, and then its stored path must exist
        // too; with no record the chapter counts as not downloaded.
        if (existDownload || existLocal) {
            fileExist = true;
        } else {
            DownloadInfoDao.DownloadInfo storageChapter = BookLibrary.getInstance().findByKey(mangaId, chapterId);
            if (storageChapter == null) {
                fileExist = false;
            } else {
                fileExist = (new File(storageChapter.relaPath)).exists();
            }
        }
        return fileExist;
    }

    /**
     * Selecting a row runs the mobile-network check with that chapter id; the answer is handled in
     * onAllowed, onDenied or onRetry.
     */
    @Override
    public void onPageSelected(int id) {
        showChapterMenu(id);
    }

    /**
     * Chapter id 0 means the whole manga, as pauseAll passes it: every row gets status 1 and all
     * the manga's tasks resume. Any other id resumes just that chapter.
     */
    @Override
    public void onAllowed(int requestId, int chapterId, int extra) {
        if (chapterId == 0)
        {
            downloadList.setStatusAll(1);
            downloadService.resumeTasks(mangaId);
        }
        else
        {
            downloadList.setItemStatus(chapterId, 1);
            downloadService.resumeTask(mangaId, chapterId);
        }
    }

    /**
     * The row is updated only once progressBytes has reached totalBytes; smaller progress values
     * leave the list unchanged.
     */
    @Override
    public void onProgress(final int mangaId, final int chapterId, final long totalBytes, final long progressBytes, final int downloadStatus, int extra) {
        runOnUiThread(new Runnable() {
            public void run() {
                if (ActivityDownloadManager.this.mangaId != mangaId)
                    return;
                if (progressBytes < totalBytes)
                    return;

                downloadList.updateItemProgress(chapterId, progressBytes, totalBytes, downloadStatus);
            }
        });
    }

    /**
     * Only chapterType 3 opens the reader. If isChapterDownloaded finds no files, the user is
     * asked first; the positive button still opens the reader, and cancel just closes the dialog.
     * The values are copied into finals for the dialog listener.
     */
    @Override
    public void onChapterInfo(int chapterId, int chapterType, String name, String relaPath) {
        if (chapterType == 3) {
            final int cid = chapterId;
            final int type = chapterType;
            final String cname = name;
            final String crelaPath = relaPath;
            if (!isChapterDownloaded(chapterId)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ActivityDownloadManager.this);
                builder.setMessage(getResources().getString(R.string.notDownloadFileExists));
                builder.setTitle(R.string.TipsTitle);
                builder.setCancelable(false);
                builder.setPositiveButton(getResources().getString(R.string.networkBtnYes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                openReader(cid, type, cname, crelaPath);
                            }
                        });
                builder.setNegativeButton(getString(R.string.btnCancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                builder.show();
            } else {
                openReader(cid, type, cname, crelaPath);
            }
        }
    }

    /**
     * Enables delete when at least one row is selected, and switches the select-all button between
     * its select and cancel looks; the bt_select case in onClick reads that label to decide what
     * the next tap does.
     */
    @Override
    public void onLoadingChanged(int selectedCount, boolean isSelectAll) {
        confirmBtn.setEnabled(selectedCount > 0);
        if (isSelectAll) {
            selectAllBtn.setText(R.string.cancel_select_all);
            selectAllBtn.setTextColor(getResources().getColor((R.color.text_light)));
            selectAllBtn.setBackgroundResource(R.drawable.shape_round_border_40_normal_light);
        } else {
            selectAllBtn.setText(R.string.select_all);
            selectAllBtn.setTextColor(getResources().getColor((R.color.text_emphasized)));
            selectAllBtn.setBackgroundResource(R.drawable.bg_round_focused_40);
        }
    }

    /**
     * Marks the chapter with status 100 and pauses its task. If the service still reports the
     * manga as running, the button switches to mode 3, the pausing label.
     */
    @Override
    public void onError(int chapterId) {
        downloadList.setItemStatus(chapterId, 100);
        downloadService.pauseTask(mangaId, chapterId);
        boolean isAllPause = !downloadService.isRunning(mangaId);
        if (!isAllPause) {
            updatePauseButton(3);
        }
    }

    /**
     * A refused single chapter gets status 4; a refusal for id 0, the whole manga, leaves the rows
     * as they are.
     */
    @Override
    public void onDenied(int requestType, int chapterId) {
        if (chapterId != 0) {
            downloadList.setItemStatus(chapterId, 4);
        }
    }

    /**
     * Maps the service state to a row status: 0 becomes 3, 5 becomes 4, anything else becomes 5.
     * The pause-all mode is then recomputed from the whole list, since one row can change it.
     */
    @Override
    public void onChapterState(final int mangaId, final int chapterId, final int chapterState) {
        runOnUiThread(new Runnable() {
            public void run() {
                if (ActivityDownloadManager.this.mangaId != mangaId)
                    return;

                switch (chapterState) {
                    case 0:
                        downloadList.setItemStatus(chapterId, 3);
                        break;
                    case 5:
                        downloadList.setItemStatus(chapterId, 4);
                        break;
                    default:
                        downloadList.setItemStatus(chapterId, 5);
                        break;
                }

                int cmdStaus = downloadList.getCommandBtnStatus();
                updatePauseButton(cmdStaus);
            }
        });
    }

    /**
     * Rows already at status 4 keep it; any other row becomes 2 and the button switches to mode 0,
     * the pause-all label.
     */
    @Override
    public void onChapterResumed(final int mangaId, final int chapterId) {
        runOnUiThread(new Runnable() {
            public void run() {
                if (ActivityDownloadManager.this.mangaId != mangaId)
                    return;

                if (downloadList.getItemStatus(chapterId) != 4) {
                    downloadList.setItemStatus(chapterId, 2);
                    updatePauseButton(0);
                }
            }
        });
    }

    /**
     * Opens the system's wireless settings.
     */
    @Override
    public void onRetry() {
        IntentUtil.openWirelessSettings(this);
    }

    private void updatePauseButton(int cmdStatus) {
        pauseAllBtn.setEnabled(true);
        commandStatus = cmdStatus;
        if (commandStatus == 0) {
            pauseAllBtn.setText(R.string.dlMarPauseAll);
        } else if (commandStatus == 1) {
            pauseAllBtn.setText(R.string.dlMarResumeAll);
        } else if (commandStatus == 3) {
            pauseAllBtn.setText(R.string.dlMarPausing);
        } else {
            pauseAllBtn.setEnabled(false);
        }
    }

    private void showChapterMenu(int chapterId) {
        NetworkDialogHelper.checkNetworkAndRun(this, NetworkDialogHelper.TYPE_MOBILE, chapterId, false, this);
    }

    /**
     * Resets the mode field to 2 and hides the empty-state views. With a service it clears the
     * list and asks the service to refill it through a new callback; without one it shows the
     * empty state.
     */
    private void reloadTasks() {
        commandStatus = 2;
        downloadChapterBtn.setVisibility(View.GONE);
        noTaskText.setVisibility(View.GONE);

        if (null == downloadService) {
            showEmptyState();
        } else {
            downloadList.clearItems();
            DownloadServiceCallback callback = new DownloadServiceCallback();
            downloadService.loadTasks(mangaId, callback);
        }
    }

    private void showEmptyState() {
        commandStatus = 2;
        downloadChapterBtn.setVisibility(View.VISIBLE);
        noTaskText.setVisibility(View.VISIBLE);
        bottomChapterBar.setVisibility(View.GONE);
        bottomEditBar.setVisibility(View.GONE);
        editText.setVisibility(View.GONE);
    }

    /**
     * Leaves edit mode first, then opens the manga page for this id with the download-manager
     * referrer.
     */
    private void openChapterPicker() {
        if (downloadList.isEditing()) {
            downloadList.toggleEditMode();
            setEditMode(false);
        }
        MangaLauncher.openManga(this, 0, mangaId, ReferConstants.DOWNLOAD_MANAGER, "");
    }

    /**
     * A child result of 8 is recorded so this screen also returns 8, and the task list is
     * reloaded.
     */
    @Override
    protected void onActivityResult(int requestCode, int result, Intent data) {
        super.onActivityResult(requestCode, result, data);
        if (result == 8) {
            resultCode = 8;
            reloadTasks();
        }
    }

    /**
     * Back leaves edit mode if it is on; only a press outside edit mode closes the screen.
     */
    @Override
    public void onBackPressed() {
        if (downloadList.isEditing()) {
            downloadList.toggleEditMode();
            setEditMode(false);
        } else {
            finishWithResult();
        }
    }

    private void finishWithResult() {
        setResult(resultCode);
        finish();
    }

    /**
     * Runs the network check with chapter id 0; if allowed, onAllowed resumes every task of the
     * manga.
     */
    private void pauseAll() {
        NetworkDialogHelper.checkNetworkAndRun(this, NetworkDialogHelper.TYPE_MOBILE, 0, false, this);
    }

    private void confirmDelete() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.dlMarDelTips));
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.btnOk),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        deleteSelected();
                    }
                });
        builder.setNegativeButton(getString(R.string.btnCancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        builder.show();
    }

    private void deleteSelected() {
        // Set before the selection is checked, so even an empty selection makes the screen return
        // 8 when it closes.
        resultCode = 8;
        if (this.downloadList != null) {
            final int[] tmpDelchapterIds = downloadList.getSelChapterId();
            // Decided before any file is removed, by comparing the selection size with the row
            // count; when every row is selected the screen closes after deletion instead of
            // reloading.
            final boolean deleteAll = tmpDelchapterIds.length == downloadList.getCount() ? true : false;
            if (null == tmpDelchapterIds || 0 == tmpDelchapterIds.length)
                return;

            // For each chapter, up to four paths are gathered: the chapter file, its .tmp
            // companion and its picture directory when each exists, and the library's stored path
            // whenever a record is found.
            LinkedList<String> fileList = new LinkedList<String>();
            for (int i = 0; i < tmpDelchapterIds.length; ++i) {
                // chapter file
                String relatedPath = AppPaths.getDownloadFile(mangaId, tmpDelchapterIds[i]);
                if ((new File(relatedPath)).exists()) {
                    fileList.add(relatedPath);
                }
                // temporary chapter file
                String relatedTmpPath = AppPaths.getDownloadFile(
                        mangaId,
                        tmpDelchapterIds[i]) + ".tmp";
                if ((new File(relatedTmpPath)).exists()) {
                    fileList.add(relatedTmpPath);
                }

                // chapter picture dir
                String relatedDirPath = AppPaths.getDownloadPicDir(
                        mangaId,
                        tmpDelchapterIds[i]);
                if ((new File(relatedDirPath)).exists()) {
                    fileList.add(relatedDirPath);
                }

                DownloadInfoDao.DownloadInfo downloadInfo = BookLibrary.getInstance().findByKey(mangaId, tmpDelchapterIds[i]);
                if (downloadInfo != null) {
                    fileList.add(downloadInfo.relaPath);
                }
            }

            // start delete
            String[] fileArray = new String[fileList.size()];
            for (int i = 0; i < fileList.size(); ++i) {
                fileArray[i] = fileList.get(i);
            }

            // A modal horizontal dialog blocks the screen during deletion; its maximum starts at
            // 100 and is replaced by the real file count in onTotalCounted.
            final ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.DeletingFiles));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(100);
            progressDialog.setProgress(0);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();

            CacheCleanTask task = new CacheCleanTask(
                    fileArray, new CacheCleanTask.CleanListener() {
                @Override
                public void onTotalCounted(int totalCount) {
                    progressDialog.setMax(totalCount);
                }

                // Top-level paths and .buka or .buka.tmp files are mapped back to a chapter id
                // through parseChapterId, and that task is removed from the service as its file is
                // deleted; names yielding -1 are skipped.
                @Override
                public void onDeleting(String fileName, boolean toplayer) {
                    if (toplayer || fileName.endsWith(".buka") || fileName.endsWith(".buka.tmp")) {
                        int cid = parseChapterId(fileName);
                        if (cid > -1 && downloadService != null) {
                            downloadService.removeTask(mangaId, cid);
                        }
                    }
                }

                // After deletion, each selected chapter's task and library record is removed again
                // whatever the per-file outcome, then the screen leaves edit mode and either
                // closes or reloads.
                @Override
                public void onComplete(boolean nosdcard,
                                       ArrayList<String> delFailedFiles) {
                    progressDialog.dismiss();

                    if (null != downloadList) {
                        if(null != downloadService) {
                            for (int i = 0; i < tmpDelchapterIds.length; i++) {
                                downloadService.removeTask(mangaId, tmpDelchapterIds[i]);
                                BookLibrary.getInstance().removeByKey(mangaId, tmpDelchapterIds[i]);
                            }
                        }

                        // If the manga directory now holds only chaporder.dat, the whole directory
                        // is deleted, so no folder is left for a manga without chapters.
                        File orderFile = new File(AppPaths.getDownloadDirById(mangaId));
                        if (orderFile.exists()) {
                            File[] files = orderFile.listFiles();
                            if (files != null && files.length == 1 && files[0].getName().equals("chaporder.dat")) {
                                FileUtils.deleteTreeQuietly(AppPaths.getDownloadDirById(mangaId));
                            }
                        }

                        if (downloadList.isEditing()) {
                            downloadList.toggleEditMode();
                            setEditMode(false);
                        }

                        if (deleteAll) {
                            finishWithResult();
                        } else {
                            reloadTasks();
                        }
                    }
                }

                @Override
                public void onProgress(int deletedCount) {
                    progressDialog.setProgress(deletedCount);
                }
            });
            task.executeTask(new Void[0]);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.edit:
                // The edit label means edit mode is about to start, so the select-all button is
                // first reset to its unselected look; both branches then toggle the list and
                // mirror its state in the bars.
                if (editText.getText().equals(getResources().getString(R.string.edit))) {
                    selectAllBtn.setText(R.string.select_all);
                    selectAllBtn.setTextColor(getResources().getColor((R.color.text_emphasized)));
                    selectAllBtn.setBackgroundResource(R.drawable.bg_round_focused_40);
                    downloadList.toggleEditMode();
                    setEditMode(downloadList.isEditing());
                } else {
                    downloadList.toggleEditMode();
                    setEditMode(downloadList.isEditing());
                }
                break;
            case R.id.bt_pause_all:
                // Modes 3 and 2 ignore the tap. Mode 0 marks every row with status 100 and pauses
                // all tasks with no network check. Mode 1 resumes through pauseAll, which goes
                // through the mobile-network check first.
                if (commandStatus == 3 || commandStatus == 2) {
                    ;
                } else if (commandStatus == 0) {
                    updatePauseButton(3);
                    downloadList.setStatusAll(100);
                    downloadService.pauseTasks(mangaId);
                } else {
                    pauseAll();
                }
                break;
            case R.id.bt_confirm:
                confirmDelete();
                break;
            case R.id.bt_select:
                // The button's label picks the action: while it shows select_all, restoreSelection
                // runs; otherwise the selection is cleared. onLoadingChanged then updates the
                // label.
                if (selectAllBtn.getText().equals(getResources().getString(R.string.select_all))) {
                    downloadList.restoreSelection();
                } else {
                    downloadList.clearSelection();
                }
                break;
            // The empty-state button and the bottom chapter button both open the manga page.
            case R.id.downloadMarChapter2:
                openChapterPicker();
                break;
            case R.id.bt_chapter:
                openChapterPicker();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.act_download_manager);

        // A missing title becomes empty and a missing id becomes 0.
        String mangaTitle = getIntent().getStringExtra("downLoadMarMangaTitle");
        if (mangaTitle == null) {
            mangaTitle = "";
        }
        mangaId = getIntent().getIntExtra("downLoadMarMangaId", 0);

        //init components
        toolbar = this.findViewById(R.id.toolbar);
        // Toolbar navigation behaves like the back key.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (downloadList.isEditing()) {
                    downloadList.toggleEditMode();
                    setEditMode(false);
                } else {
                    finishWithResult();
                }
            }
        });
        TextView titleView = findViewById(R.id.title);
        titleView.setText(mangaTitle);
        editText = (TextView) this.findViewById(R.id.edit);
        editText.setOnClickListener(this);
        bottomChapterBar = (LinearLayout) this.findViewById(R.id.ll_bottom_chapter);
        pauseAllBtn = (Button) this.findViewById(R.id.bt_pause_all);
        pauseAllBtn.setOnClickListener(this);
        chapterBtn = (Button) this.findViewById(R.id.bt_chapter);
        chapterBtn.setOnClickListener(this);
        bottomEditBar = (LinearLayout) this.findViewById(R.id.ll_bottom_edit);
        selectAllBtn = (Button) this.findViewById(R.id.bt_select);
        selectAllBtn.setOnClickListener(this);
        confirmBtn = (Button) this.findViewById(R.id.bt_confirm);
        confirmBtn.setOnClickListener(this);
        downloadChapterBtn = (Button) this.findViewById(R.id.downloadMarChapter2);
        downloadChapterBtn.setOnClickListener(this);
        noTaskText = (TextView) this.findViewById(R.id.downloadMarNoTask);
        downloadList = (ViewDownloadList) findViewById(R.id.listDownLoad);
        // The adapter gets the manga id and title before any rows arrive from the service.
        downloadList.initAdapter(mangaId, mangaTitle);
        downloadList.setOnClickCallback(this);

        StatReporter.getInstance().attach(this);

        //init service
        Intent intent = new Intent(this, ServiceMain.class);
        // BIND_AUTO_CREATE starts ServiceMain if needed; tasks are loaded only later, in
        // onServiceConnected.
        serviceConnection = new DownloadServiceConnection();
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * The listener is removed before unbinding, so the service stops calling back into this
     * activity; the list is reset afterwards.
     */
    @Override
    protected void onDestroy() {
        if (null != serviceConnection) {
            serviceConnection.unbindDownloadService();
            unbindService(serviceConnection);
        }
        downloadService = null;
        if (null != downloadList) {
            downloadList.reset();
        }

        StatReporter.getInstance().detach();
        super.onDestroy();
    }


    /**
     * Row refreshing is switched off while the screen is paused and switched back on in onResume.
     */
    @Override
    protected void onPause() {
        StatReporter.onActivityStopped(this);
        if (null != downloadList) {
            downloadList.setNeedRefreshItem(false);
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatReporter.onActivityStarted(this);
        if (null != downloadList) {
            downloadList.setNeedRefreshItem(true);
        }
    }
}
