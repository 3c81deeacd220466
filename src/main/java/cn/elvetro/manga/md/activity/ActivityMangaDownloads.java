/*
 * Shows the app's manga downloads as an editable list and lets the user pause, resume, inspect or
 * delete them through a bound download service. Binding in onCreate delivers a bookshelf manager
 * into fLoader; from then on reloadItems asks it to report its tasks back, ServiceTaskListener
 * groups the reported chapters into one MangaDownload per manga, and refreshList pushes them to
 * the inherited editor list, first fetching real titles in a background task when some are still
 * unknown. Live progress and state events arrive through DownloadProgressListener, are moved to
 * the UI thread and update single rows through updateItem. The items list, fLoader and the small
 * integer state codes are shared by the inner classes, so a change to the state numbering has to
 * be made in toInternalState, the event listener, the menus and the label table together. Deletion
 * removes tasks from the manager and then erases the files in a background cleaner before
 * reloading.
 */
package cn.elvetro.manga.md.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import cn.elvetro.manga.cache.BookLibrary;
import cn.elvetro.manga.logic.AppPaths;
import cn.elvetro.manga.logic.ApiClient;
import cn.elvetro.manga.logic.Bookshelf;
import cn.elvetro.manga.logic.BookshelfItem;
import cn.elvetro.manga.logic.MangaHistoryTable;
import cn.elvetro.manga.logic.DownloadInfoDao;
import cn.elvetro.manga.logic.NetworkState;
import cn.elvetro.manga.service.DownloadContracts;
import cn.elvetro.manga.service.ServiceMain;
import cn.elvetro.manga.ui.ActivityDownloadManager;
import cn.elvetro.manga.ui.NetworkDialogHelper;
import cn.elvetro.manga.util.BaseAsyncTask;
import cn.elvetro.manga.util.CacheCleanTask;
import cn.elvetro.manga.util.FileSizeFormatter;
import cn.elvetro.manga.util.ImagePathUtil;
import cn.elvetro.manga.util.IntentUtil;
import cn.elvetro.wbk.ui.R;

import java.util.ArrayList;
import java.util.List;

public class ActivityMangaDownloads
extends ActivityMangasEditor {
    /**
     * One row per manga, built by onTaskUpdate; cleared on each reload and searched linearly by
     * findItem.
     */
    private List<MangaDownload> items = new ArrayList<>();
    /**
     * Ids of mangas whose reported title was just the id number; refreshList copies them into the
     * id array for RefreshTask.
     */
    private List<Integer> onServiceReadyUpdate = new ArrayList<>();
    /**
     * Bookshelf manager from the bound service; null before onServiceConnected and after release,
     * so most callers check it first.
     */
    private DownloadContracts.BookshelfManager fLoader;
    /**
     * The running title fetch, kept so that a newer fetch or onDestroy can cancel it.
     */
    private RefreshTask fRefersh;
    private DownloadServiceConnection mDownloadServiceConnection = new DownloadServiceConnection();
    private DownloadProgressListener mDownloadProgressListener = new DownloadProgressListener();
    /**
     * One callback instance, handed to loadTasks on every reload.
     */
    private ServiceTaskListener serviceTaskCallback = new ServiceTaskListener();
    /**
     * Callback given to NetworkDialogHelper by startDownload.
     */
    private DownloadSelectionListener selectionListener = new DownloadSelectionListener();
    /**
     * Cache of the MangaDownload that last received a progress or state event, so a run of events
     * for one manga skips the findItem scan.
     */
    private MangaDownload currentChapter;
    // Status labels indexed by the internal download state
    private static final int[] labels = new int[]{R.string.chapterDownLoaUnKnow, R.string.dlMarComplete, R.string.dlMarError, R.string.dlMarPausing, R.string.dlMarPaused, R.string.dlMarWaiting, R.string.dlMarProg};

    /**
     * Convenience entry point; it builds an explicit intent to this activity from any context.
     */
    public static void start(Context activity) {
        activity.startActivity(new Intent(activity, ActivityMangaDownloads.class));
    }

    private void deleteFiles(String[] pathLists) {
        // Horizontal progress dialog (style 1) that the user cannot dismiss; its maximum starts at
        // 100 and is replaced by the real file count once the cleaner reports it.
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(this.getString(R.string.DeletingFiles));
        progressDialog.setProgressStyle(1);
        progressDialog.setIndeterminate(false);
        progressDialog.setMax(100);
        progressDialog.setProgress(0);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        // The cleaner runs in the background and reports counts; when it completes, the dialog
        // closes and the list reloads from the manager, whose tasks deleteMangas removed before
        // calling this.
        new CacheCleanTask(pathLists, new CacheCleanTask.CleanListener(){

            // Per-file results are not shown.
            @Override
            public void onDeleting(String path, boolean deleted) {
            }

            @Override
            public void onTotalCounted(int itemCount) {
                progressDialog.setMax(itemCount);
            }

            @Override
            public void onProgress(int deletedItemCount) {
                progressDialog.setProgress(deletedItemCount);
            }

            @Override
            public void onComplete(boolean allDelete, ArrayList<String> items) {
                // The reload happens whether or not every file was deleted; allDelete and the
                // returned list are ignored.
                progressDialog.dismiss();
                ActivityMangaDownloads.this.reloadItems();
            }
        }).executeTask(new Void[0]);
    }

    /**
     * Builds the long-press menu for one manga; the entries depend on its internal state, and
     * commandList runs parallel to titleList so the tapped index maps to a command.
     */
    private void showItemMenu(int mangaId) {
        final MangaDownload item = this.findItem(mangaId);
        if (item == null) {
            return;
        }
        String[] titleList;
        int[] commandList;
        // Commands: 0 delete, 1 pause, 2 resume, 3 details
        if (item.state == 1) {
            // Complete (1) rows get only details and delete.
            titleList = new String[]{this.getString(R.string.dlMarPopMenuDetail), this.getString(R.string.dlMarPopMenuDel)};
            commandList = new int[]{3, 0};
        } else if (item.state != 6 && item.state != 5) {
            titleList = new String[3];
            commandList = new int[3];
            titleList[0] = this.getString(R.string.dlMarPopMenuDetail);
            commandList[0] = 3;
            // Neither paused (4) nor error (2), which leaves unknown (0) or pausing (3): offer
            // pause.
            if (item.state != 4 && item.state != 2) {
                titleList[1] = this.getString(R.string.dlMarPopMenuPause);
                titleList[2] = this.getString(R.string.dlMarPopMenuDel);
                commandList[1] = 1;
                commandList[2] = 0;
            } else {
                // Paused or error rows offer resume in place of pause.
                titleList[1] = this.getString(R.string.dlMarPopMenuResume);
                titleList[2] = this.getString(R.string.dlMarPopMenuDel);
                commandList[1] = 2;
                commandList[2] = 0;
            }
        } else {
            // Downloading or waiting rows offer pause but no delete, so a live manga cannot be
            // deleted from this menu.
            titleList = new String[]{this.getString(R.string.dlMarPopMenuDetail), this.getString(R.string.dlMarPopMenuPause)};
            commandList = new int[]{3, 1};
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(item.title);
        final int[] commands = commandList;
        builder.setItems(titleList, new DialogInterface.OnClickListener(){

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Guards against an index beyond the command table.
                if (which >= commands.length) {
                    return;
                }
                switch (commands[which]) {
                    default: {
                        break;
                    }
                    case 0: {
                        item.confirmDelete();
                        break;
                    }
                    case 2: {
                        item.startDownload();
                        break;
                    }
                    case 1: {
                        item.pause();
                        break;
                    }
                    case 3: {
                        item.openDownloadManager();
                        break;
                    }
                }
            }
        });
        builder.setPositiveButton(R.string.cancel, null);
        builder.show();
    }

    /**
     * Returns the first row with the given manga id, or null when none matches, for example after
     * a reload has cleared the list.
     */
    private MangaDownload findItem(int mangaId) {
        for (MangaDownload item : this.items) {
            if (item.mangaId != mangaId) continue;
            return item;
        }
        return null;
    }

    private void bindDownloadService() {
        Intent intent = new Intent(this, ServiceMain.class);
        // Flag 1 is Context.BIND_AUTO_CREATE, so binding starts the service if needed;
        // onServiceConnected then fills fLoader.
        this.bindService(intent, this.mDownloadServiceConnection, 1);
    }

    private void unbindDownloadService() {
        if (this.mDownloadServiceConnection != null) {
            // Release runs first, so the progress listener is removed while the manager is still
            // reachable.
            this.mDownloadServiceConnection.release();
            this.unbindService(this.mDownloadServiceConnection);
        }
    }

    private void reloadItems() {
        // The list is emptied even when the service is not bound yet; rows come back only through
        // the callback, so until then the list stays empty in memory.
        this.items.clear();
        if (this.fLoader != null) {
            // The manager answers through serviceTaskCallback: onTaskUpdate adds each reported
            // chapter to items, and refreshList renders them.
            this.fLoader.loadTasks(this.serviceTaskCallback);
        }
    }

    /**
     * Shown by confirmDelete when the manager reports the manga as running.
     */
    private void showDeleteBlockedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(this.getString(R.string.dlMarDelHasTask));
        builder.setTitle(this.getString(R.string.TipsTitle));
        builder.setPositiveButton(this.getString(R.string.btnOk), null);
        builder.show();
    }

    /**
     * Converts every MangaDownload into a fresh EditorItem and replaces the editor's list, so
     * selection is reset each time.
     */
    private void refreshItems() {
        ArrayList<ActivityMangasEditor.EditorItem> objList = new ArrayList<ActivityMangasEditor.EditorItem>();
        for (MangaDownload chapter : this.items) {
            ActivityMangasEditor.EditorItem item = new ActivityMangasEditor.EditorItem();
            // historyId carries the manga id, which showItemMenu and openItem read back.
            item.historyId = chapter.mangaId;
            item.title = chapter.title;
            // sizeText holds the normalized logo path filled in by refreshList, which is why it
            // goes into logoUrl.
            item.logoUrl = chapter.sizeText;
            item.lastReadText = chapter.progressText;
            item.selected = false;
            item.statusText = chapter.state == 6 ? this.getString(R.string.dlMarDownloading) : "";
            // Downloading rows cannot be selected, which keeps them out of batch deletion.
            item.selectable = chapter.state != 6;
            objList.add(item);
        }
        this.setItems(objList);
    }

    @Override
    protected void deleteItem(int position) {
        // Forwards a one-element list to deleteMangas, which treats each entry as a manga id.
        ArrayList<Integer> objList = new ArrayList<Integer>();
        objList.add(position);
        this.deleteMangas(objList);
    }

    @Override
    protected void showItemMenu(int position, ActivityMangasEditor.EditorItem item) {
        // The editor passes its row; the manga id is recovered from historyId.
        this.showItemMenu(item.historyId);
    }

    @Override
    protected void deleteItems(List<Integer> items) {
        // Values go straight to deleteMangas, which reads them as manga ids.
        this.deleteMangas(items);
    }

    // Maps a download service state to the state codes used by this list
    public int toInternalState(int newState) {
        // Values not listed stay 0, the unknown label. Example: service state 2 becomes 6
        // (downloading), 5 becomes 2 (error), and 4 keeps its number as paused.
        int state = 0;
        switch (newState) {
            case 3: {
                state = 1;
                break;
            }
            case 2: {
                state = 6;
                break;
            }
            case 5: {
                state = 2;
                break;
            }
            case 4: {
                state = 4;
                break;
            }
            case 1: {
                state = 5;
                break;
            }
        }
        return state;
    }

    @Override
    protected void openItem(int position, ActivityMangasEditor.EditorItem item) {
        // Opens per-chapter management for the manga under request code 0, the code
        // onActivityResult checks.
        Intent intent = new Intent(this, ActivityDownloadManager.class);
        intent.putExtra("downLoadMarMangaId", item.historyId);
        intent.putExtra("downLoadMarMangaTitle", item.title);
        intent.putExtra("refer", 0);
        this.startActivityForResult(intent, 0);
    }

    /**
     * For each known manga id, collects its stored download paths plus its download directory,
     * removes each chapter task and the manga from the manager, then deletes all collected files
     * in one pass. Ids not in items are skipped, and a null or empty list does nothing.
     */
    public void deleteMangas(List<Integer> items) {
        if (items == null || items.isEmpty()) {
            return;
        }
        ArrayList<String> fileList = new ArrayList<String>();
        for (int mangaId : items) {
            MangaDownload item = this.findItem(mangaId);
            if (item == null) continue;
            // Paths come from the library's records for this source id; there may be none.
            List<DownloadInfoDao.DownloadInfo> downloadInfos = BookLibrary.getInstance().listBySource(item.mangaId);
            if (downloadInfos != null && !downloadInfos.isEmpty()) {
                for (DownloadInfoDao.DownloadInfo downloadInfo : downloadInfos) {
                    fileList.add(downloadInfo.relaPath);
                }
            }
            fileList.add(AppPaths.getDownloadDirById(mangaId));
            for (ChapterDownload chapter : item.chapters) {
                // Without a manager the tasks are left in place, but the files are still collected
                // for deletion.
                if (this.fLoader == null) continue;
                this.fLoader.removeTask(chapter.mangaId, chapter.chapterId);
            }
            if (this.fLoader == null) continue;
            this.fLoader.removeManga(mangaId);
        }
        // Runs even if every id was skipped, in which case the array is empty.
        this.deleteFiles(fileList.toArray(new String[fileList.size()]));
    }

    @Override
    protected void loadItems() {
        // The inherited editor asks for data here; loading goes through the service manager.
        this.reloadItems();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads only when the download manager screen, started with request code 0, returns
        // result 8.
        if (requestCode == 0 && resultCode == 8) {
            this.reloadItems();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setTitleText(R.string.manga_downloads);
        this.setEmptyText(R.string.manga_downloads_empty);
        // Items are loaded once the connection completes, not here.
        this.bindDownloadService();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the pending title fetch before unbinding.
        if (this.fRefersh != null) {
            this.fRefersh.cancel(true);
            this.fRefersh = null;
        }
        this.unbindDownloadService();
    }

    /**
     * Background fetch of manga names for the ids that were reported without a title, writing them
     * into the rows and to the manager.
     */
    private class RefreshTask
    extends BaseAsyncTask<Void, Void, Bookshelf> {
        private int[] ids;

        public RefreshTask(int[] ids) {
            this.ids = ids;
        }

        /**
         * Runs off the UI thread; returns null for a null or empty id array so that
         * applyLoadResult skips the update.
         */
        protected Bookshelf loadChapters(Void ... params) {
            if (this.ids == null || this.ids.length == 0) {
                return null;
            }
            ApiClient client = new ApiClient();
            return client.getSimpleInfo(this.ids);
        }

        /**
         * Runs on the UI thread. Titles are replaced only when the response code is 0, items exist
         * and the manager is still bound; the list is redrawn in every case.
         */
        protected void applyLoadResult(Bookshelf result) {
            super.onPostExecute(result);
            if (result != null && result.code == 0 && result.items != null && ActivityMangaDownloads.this.items != null && ActivityMangaDownloads.this.fLoader != null) {
                for (BookshelfItem item : result.items) {
                    MangaDownload chapter = ActivityMangaDownloads.this.findItem(item.mid);
                    if (chapter == null) continue;
                    chapter.title = item.name;
                    // Passes the fetched name to the manager as well as to the row.
                    ActivityMangaDownloads.this.fLoader.updateMangaName(item.mid, item.name);
                }
            }
            ActivityMangaDownloads.this.refreshItems();
        }

        @Override
        protected Bookshelf doInBackground(Void ... params) {
            return this.loadChapters(params);
        }

        @Override
        protected void onPostExecute(Bookshelf result) {
            this.applyLoadResult(result);
        }
    }


    /**
     * Receives the manager's answer to loadTasks.
     */
    private class ServiceTaskListener
    implements DownloadContracts.TaskCallback {
        private ServiceTaskListener() {
        }

        /**
         * Finishes a load: joins each row with the history table by manga id to attach a
         * normalized logo path, then either starts a title fetch or redraws.
         */
        @Override
        public void refreshList() {
            MangaHistoryTable db = new MangaHistoryTable();
            // If the table cannot be opened, rows get no logo path, release is skipped and the
            // flow continues.
            if (db.init(ActivityMangaDownloads.this)) {
                MangaHistoryTable.HistoryItem[] histories = db.queryAll();
                if (histories != null && histories.length > 0) {
                    for (MangaDownload item : ActivityMangaDownloads.this.items) {
                        for (MangaHistoryTable.HistoryItem history : histories) {
                            if (history.mangaId != item.mangaId) continue;
                            item.sizeText = ImagePathUtil.normalizeImagePathLowMemory(history.logoUrl);
                            // Stops at the first history entry for that manga.
                            break;
                        }
                    }
                }
                db.release();
            }
            // Titles are fetched only when some are still pending and there is a network; otherwise
            // the list is refreshed at once. Both branches end in refreshItems, because
            // applyLoadResult calls it even when the fetch fails.
            if (!ActivityMangaDownloads.this.onServiceReadyUpdate.isEmpty() && NetworkState.getInstance().getNetworkType() != 0) {
                // Copies the pending ids into an int array for the task.
                int[] ids = new int[ActivityMangaDownloads.this.onServiceReadyUpdate.size()];
                int index = 0;
                for (Integer mangaId : ActivityMangaDownloads.this.onServiceReadyUpdate) {
                    ids[index++] = mangaId;
                }
                // Only one fetch runs at a time; a newer one replaces the old.
                if (ActivityMangaDownloads.this.fRefersh != null) {
                    ActivityMangaDownloads.this.fRefersh.cancel(true);
                }
                ActivityMangaDownloads.this.fRefersh = new RefreshTask(ids);
                ActivityMangaDownloads.this.fRefersh.executeTask(new Void[0]);
            } else {
                ActivityMangaDownloads.this.refreshItems();
            }
        }

        /**
         * Called once per reported chapter; groups chapters by manga id into items, creating a row
         * for an unseen manga.
         */
        @Override
        public void onTaskUpdate(int mangaId, int chapterId, int page, int totalPage, String currentTitle, String detailTitle, int pageOrder, int chapterState) {
            boolean isNewItem = true;
            // The detail text holds up to two lines. Example: "Chapter 3\nPart A" gives titleLine
            // "Chapter 3" and detailLine "Part A"; a single line leaves detailLine empty.
            String[] details = detailTitle.split("\n");
            String titleLine = details.length > 0 ? details[0] : "";
            String detailLine = details.length > 1 ? details[1] : "";
            // A title equal to the id means the real title still has to be fetched
            if (currentTitle.equals(Integer.toString(mangaId))) {
                ActivityMangaDownloads.this.onServiceReadyUpdate.add(mangaId);
            }
            ActivityMangaDownloads activity = ActivityMangaDownloads.this;
            // Argument mapping: totalPage and page become the size fields, pageOrder is converted
            // with toInternalState into the chapter state, currentTitle becomes key and
            // chapterState becomes order.
            ChapterDownload info = activity.new ChapterDownload(mangaId, chapterId, totalPage, page, activity.toInternalState(pageOrder), currentTitle, titleLine, detailLine, chapterState);
            for (MangaDownload item : ActivityMangaDownloads.this.items) {
                if (item.mangaId != mangaId) continue;
                item.addChapter(info);
                isNewItem = false;
                break;
            }
            // A new row takes currentTitle as its title, which can be the bare id until
            // RefreshTask replaces it.
            if (isNewItem) {
                activity = ActivityMangaDownloads.this;
                MangaDownload item = activity.new MangaDownload(mangaId, currentTitle);
                item.addChapter(info);
                ActivityMangaDownloads.this.items.add(item);
            }
        }
    }

    /**
     * Receives live events from the manager; each event is posted to the UI thread, where items
     * and the views are touched.
     */
    private class DownloadProgressListener
    implements DownloadContracts.PageListener {
        private DownloadProgressListener() {
        }

        @Override
        public void onProgress(int mangaId, int chapterId, long current, long total, int fileType, int imageWidth) {
            ActivityMangaDownloads.this.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // Looks the row up again only when the event is for a different manga than the
                    // cached one.
                    if (ActivityMangaDownloads.this.currentChapter == null || ActivityMangaDownloads.this.currentChapter.mangaId != mangaId) {
                        ActivityMangaDownloads.this.currentChapter = ActivityMangaDownloads.this.findItem(mangaId);
                    }
                    if (ActivityMangaDownloads.this.currentChapter != null) {
                        // fileType is passed as the chapter's order, which refreshView uses to
                        // choose between page counts and byte sizes.
                        ActivityMangaDownloads.this.currentChapter.updateProgress(chapterId, current, total, fileType);
                    }
                }
            });
        }

        @Override
        public void onChapterState(int mangaId, int chapterId, int state) {
            ActivityMangaDownloads.this.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (ActivityMangaDownloads.this.currentChapter == null || ActivityMangaDownloads.this.currentChapter.mangaId != mangaId) {
                        ActivityMangaDownloads.this.currentChapter = ActivityMangaDownloads.this.findItem(mangaId);
                    }
                    if (ActivityMangaDownloads.this.currentChapter != null) {
                        // Service chapter state 0 maps to complete (1), 5 to paused (4), and every
                        // other value to error (2).
                        int internalState = 0;
                        switch (state) {
                            case 0: {
                                internalState = 1;
                                break;
                            }
                            case 5: {
                                internalState = 4;
                                break;
                            }
                            default: {
                                internalState = 2;
                            }
                        }
                        ActivityMangaDownloads.this.currentChapter.updateChapterState(chapterId, internalState);
                    }
                }
            });
        }

        @Override
        public void onChapterResumed(int mangaId, int chapterId) {
            ActivityMangaDownloads.this.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (ActivityMangaDownloads.this.currentChapter == null || ActivityMangaDownloads.this.currentChapter.mangaId != mangaId) {
                        ActivityMangaDownloads.this.currentChapter = ActivityMangaDownloads.this.findItem(mangaId);
                    }
                    if (ActivityMangaDownloads.this.currentChapter != null) {
                        // A resumed chapter is marked downloading (6).
                        ActivityMangaDownloads.this.currentChapter.updateChapterState(chapterId, 6);
                    }
                }
            });
        }
    }

    /**
     * Supplies and withdraws fLoader as the service binds and unbinds.
     */
    private class DownloadServiceConnection
    implements ServiceConnection {
        private DownloadServiceConnection() {
        }

        /**
         * A second call does nothing, because fLoader is already null.
         */
        public void release() {
            if (ActivityMangaDownloads.this.fLoader != null) {
                ActivityMangaDownloads.this.fLoader.removeListener(ActivityMangaDownloads.this.mDownloadProgressListener);
                ActivityMangaDownloads.this.fLoader = null;
            }
        }

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast to the service's provider interface; a binder of another type
            // makes the cast throw.
            DownloadContracts.ServiceProvider binder = (DownloadContracts.ServiceProvider)service;
            if (binder != null) {
                ActivityMangaDownloads.this.fLoader = binder.getBookshelfManager();
                ActivityMangaDownloads.this.fLoader.addListener(ActivityMangaDownloads.this.mDownloadProgressListener);
                // Loading waits until this point because reloadItems needs fLoader.
                ActivityMangaDownloads.this.reloadItems();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Drops the manager reference when the service goes away.
            this.release();
        }
    }

    /**
     * Continues a resume once the network check started by startDownload allows it.
     */
    private class DownloadSelectionListener
    implements NetworkDialogHelper.NetworkCallback {
        private DownloadSelectionListener() {
        }

        /**
         * A chapterId of 0 means resume everything; any other value is looked up as a manga id in
         * items.
         */
        @Override
        public void onAllowed(int mangaId, int chapterId, int state) {
            if (chapterId == 0) {
                // Items are marked waiting only when resumeAll returns true. Downloading,
                // complete and waiting items keep their state.
                if (ActivityMangaDownloads.this.fLoader.resumeAll()) {
                    for (MangaDownload item : ActivityMangaDownloads.this.items) {
                        if (item.state == 6 || item.state == 1 || item.state == 5) continue;
                        item.setState(5);
                    }
                }
            } else {
                // Complete or waiting rows need nothing; a downloading row keeps its state, but
                // its tasks are still resumed.
                MangaDownload item = ActivityMangaDownloads.this.findItem(chapterId);
                if (item == null || item.state == 1 || item.state == 5) {
                    return;
                }
                if (item.state != 6) {
                    item.setState(5);
                }
                ActivityMangaDownloads.this.fLoader.resumeTasks(item.mangaId);
            }
        }

        @Override
        public void onDenied(int mangaId, int chapterId) {
        }

        @Override
        public void onRetry() {
            // Opens the wireless settings screen.
            IntentUtil.openWirelessSettings(ActivityMangaDownloads.this);
        }
    }

    /**
     * One chapter task as reported by the manager; downloadedSize and totalSize hold pages or
     * bytes depending on order.
     */
    public class ChapterDownload {
        public int mangaId;
        public int chapterId;
        public long downloadedSize;
        public long totalSize;
        /**
         * Internal state code, with the same numbering as MangaDownload.state.
         */
        private int state;
        public String key;
        public String titleLine;
        public String detailLine;
        public int order;

        /**
         * Sizes arrive as int and widen to long.
         */
        public ChapterDownload(int mangaId, int chapterId, int totalSize, int downloadedSize, int state, String key, String titleLine, String detailLine, int order) {
            this.mangaId = mangaId;
            this.key = key;
            this.chapterId = chapterId;
            this.totalSize = totalSize;
            this.downloadedSize = downloadedSize;
            this.state = state;
            this.titleLine = titleLine;
            this.detailLine = detailLine;
            this.order = order;
        }
    }

    /**
     * One manga row: its chapters, counts, the texts shown in the list and an overall state.
     * lastChapter points at the chapter whose progress is displayed while downloading.
     */
    private class MangaDownload {
        public int mangaId;
        public String title;
        public int totalCount;
        public int finishedCount;
        private final ArrayList<ChapterDownload> chapters = new ArrayList<>();
        public String sizeText;
        public String progressText;
        /**
         * Internal state code from 0 to 6, used as an index into labels, so it has to stay in that
         * range for refreshView.
         */
        public int state = 0;
        private ChapterDownload lastChapter;

        public MangaDownload(int mangaId, String title) {
            this.mangaId = mangaId;
            this.title = title;
        }

        /**
         * Linear search by chapter id; null when absent.
         */
        private ChapterDownload findChapter(int chapterId) {
            for (ChapterDownload chapter : this.chapters) {
                if (chapter.chapterId != chapterId) continue;
                return chapter;
            }
            return null;
        }

        /**
         * Recomputes progressText from the state and pushes it, with the downloading mark and
         * selectability, to the editor row for this manga id.
         */
        private void refreshView() {
            if (this.state == 6) {
                // Modes 0 and 1 count pages, the others count bytes
                if (this.lastChapter.order == 0 || this.lastChapter.order == 1) {
                    // Example: titleLine "Chapter 3" with 12 of 40 pages gives "Chapter 3 12/40".
                    this.progressText = String.format("%s %d/%d", this.lastChapter.titleLine, this.lastChapter.downloadedSize, this.lastChapter.totalSize);
                } else {
                    this.progressText = String.format("%s %s/%s", this.lastChapter.titleLine, FileSizeFormatter.formatBytes(this.lastChapter.downloadedSize), FileSizeFormatter.formatBytes(this.lastChapter.totalSize));
                }
            } else if (this.state == 1) {
                // Complete rows show the finish text with the number of chapters.
                this.progressText = ActivityMangaDownloads.this.getString(R.string.dlMarProgFinish, new Object[]{this.chapters.size()});
            } else {
                // Other states read their label; for example, state 4 gives the paused text.
                this.progressText = ActivityMangaDownloads.this.getString(labels[this.state]);
            }
            String lastReadText = this.state == 6 ? ActivityMangaDownloads.this.getString(R.string.dlMarDownloading) : "";
            // Downloading rows are shown as not selectable, matching refreshItems.
            ActivityMangaDownloads.this.updateItem(this.mangaId, this.progressText, lastReadText, this.state != 6);
        }

        private void openDownloadManager() {
            Intent intent = new Intent();
            intent.putExtra("downLoadMarMangaId", this.mangaId);
            intent.putExtra("downLoadMarMangaTitle", this.title);
            intent.putExtra("refer", 0);
            intent.setClass(ActivityMangaDownloads.this, ActivityDownloadManager.class);
            // Uses the same request code 0 as openItem, so its result can trigger a reload.
            ActivityMangaDownloads.this.startActivityForResult(intent, 0);
        }

        public void confirmDelete() {
            // A running manga cannot be deleted; the user is told so instead.
            if (ActivityMangaDownloads.this.fLoader != null && ActivityMangaDownloads.this.fLoader.isRunning(this.mangaId)) {
                ActivityMangaDownloads.this.showDeleteBlockedDialog();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(ActivityMangaDownloads.this);
                builder.setMessage(ActivityMangaDownloads.this.getString(R.string.dlMarDeleteMsg, new Object[]{this.title}));
                builder.setCancelable(true);
                builder.setPositiveButton(ActivityMangaDownloads.this.getString(R.string.btnOk), new DialogInterface.OnClickListener(){

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ArrayList<Integer> objList = new ArrayList<Integer>();
                        objList.add(MangaDownload.this.mangaId);
                        // Deletes just this manga through the shared deletion path.
                        ActivityMangaDownloads.this.deleteMangas(objList);
                    }
                });
                builder.setNegativeButton(ActivityMangaDownloads.this.getString(R.string.btnCancel), null);
                builder.show();
            }
        }

        /**
         * Sets the manga state directly and redraws; chapter states are left as they are.
         */
        public void setState(int state) {
            this.state = state;
            this.refreshView();
        }

        /**
         * Applies a state event to one chapter, makes it the manga's state too, then recounts
         * finished chapters from scratch. Example: three chapters with two complete give
         * totalCount 3 and finishedCount 2. Unknown chapter ids are ignored.
         */
        public void updateChapterState(int chapterId, int state) {
            if (this.lastChapter == null || this.lastChapter.chapterId != chapterId) {
                this.lastChapter = this.findChapter(chapterId);
            }
            if (this.lastChapter != null) {
                this.state = state;
                this.lastChapter.state = state;
                this.lastChapter.state = state;
                this.totalCount = this.chapters.size();
                this.finishedCount = 0;
                for (ChapterDownload chapter : this.chapters) {
                    if (chapter.state != 1) continue;
                    ++this.finishedCount;
                }
                this.refreshView();
            }
        }

        /**
         * Records the latest byte or page counts for a chapter, marks both the chapter and the
         * manga downloading, and redraws. Unknown chapter ids are ignored.
         */
        public void updateProgress(int chapterId, long downloaded, long total, int order) {
            if (this.lastChapter == null || this.lastChapter.chapterId != chapterId) {
                this.lastChapter = this.findChapter(chapterId);
            }
            if (this.lastChapter != null) {
                this.state = 6;
                this.lastChapter.downloadedSize = downloaded;
                this.lastChapter.totalSize = total;
                this.lastChapter.order = order;
                this.lastChapter.state = 6;
                this.refreshView();
            }
        }

        /**
         * Used while loading: counts the chapter and raises the manga state to the highest chapter
         * state, so downloading (6) outranks waiting (5), which outranks paused (4). Example:
         * chapters complete (1) then paused (4) leave the manga paused; a later downloading
         * chapter raises it to 6 and becomes lastChapter.
         */
        public void addChapter(ChapterDownload chapter) {
            this.chapters.add(chapter);
            ++this.totalCount;
            if (chapter.state == 1) {
                ++this.finishedCount;
            }
            if (chapter.state > this.state) {
                this.state = chapter.state;
                if (chapter.state == 6) {
                    this.lastChapter = chapter;
                }
            }
            this.refreshView();
        }

        /**
         * Does nothing without a manager or when the manga is already pausing, paused or complete.
         */
        public void pause() {
            if (ActivityMangaDownloads.this.fLoader != null && this.state != 3 && this.state != 4 && this.state != 1) {
                for (ChapterDownload chapter : this.chapters) {
                    // Completed chapters keep state 1; all others are marked paused before the
                    // manager is told.
                    if (chapter.state == 1) continue;
                    chapter.state = 4;
                }
                ActivityMangaDownloads.this.fLoader.pauseTasks(this.mangaId);
                // If the manager still reports the manga running after pauseTasks, it shows
                // pausing (3); otherwise paused (4).
                if (ActivityMangaDownloads.this.fLoader.isRunning(this.mangaId)) {
                    this.setState(3);
                } else {
                    this.setState(4);
                }
            }
        }

        public void startDownload() {
            // Complete and waiting items are not restarted. Without an SD card only the dialog shows.
            if (ActivityMangaDownloads.this.fLoader != null && this.state != 1 && this.state != 5) {
                if (!AppPaths.isSdcardMounted()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ActivityMangaDownloads.this);
                    builder.setMessage(ActivityMangaDownloads.this.getResources().getString(R.string.downloadNoSD));
                    builder.setCancelable(false);
                    builder.setPositiveButton(ActivityMangaDownloads.this.getResources().getString(R.string.btnOk), null);
                    builder.show();
                    return;
                }
                // Resuming is left to selectionListener, whose onAllowed marks the row waiting and
                // asks the manager to resume its tasks.
                NetworkDialogHelper.checkNetworkAndRun(ActivityMangaDownloads.this, NetworkDialogHelper.TYPE_MOBILE, this.mangaId, false, ActivityMangaDownloads.this.selectionListener);
            }
        }
    }

}
