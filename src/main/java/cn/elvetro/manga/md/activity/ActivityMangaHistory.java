/*
 * Supplies reading-history entries to the shared editor grid and handles opening, deleting and
 * clearing them. loadItems starts a HistoryLoadTask that queries MangaHistoryTable off the main
 * thread and turns each row into an EditorItem for setItems. Each database use follows init,
 * operation, release, and skips the operation when init fails. The long-press menu leads to
 * openItem, a confirmed clear-all, or a single delete. Only one load task is kept: starting a new
 * one cancels the previous one.
 */
package cn.elvetro.manga.md.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import cn.elvetro.manga.logic.MangaHistoryTable;
import cn.elvetro.manga.logic.MangaLauncher;
import cn.elvetro.manga.logic.ReferConstants;
import cn.elvetro.manga.ui.UnitFormatter;
import cn.elvetro.manga.util.BaseAsyncTask;
import cn.elvetro.wbk.ui.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows reading history in the shared editor grid. Deletes go straight to MangaHistoryTable and then
 * reload the whole list.
 */
public class ActivityMangaHistory extends ActivityMangasEditor {

    /**
     * The load in flight, kept so a newer load or onDestroy can cancel it before it delivers a
     * stale list.
     */
    private HistoryLoadTask loadTask;

    public static void start(Context context) {
        Intent i = new Intent(context, ActivityMangaHistory.class);
        context.startActivity(i);
    }

    /**
     * The list is reloaded even when init fails and nothing was removed, so the grid always ends
     * up showing what the table holds.
     */
    @Override
    protected void deleteItem(int historyId) {
        MangaHistoryTable cdb = new MangaHistoryTable();

        if (cdb.init(this)) {

            cdb.removeHistory(historyId);
            cdb.release();
        }

        loadItems();
    }

    @Override
    protected void showItemMenu(final int position, final EditorItem item) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(item.title);
        // Menu rows are matched by index (0 open, 1 clear all, 2 delete this entry), so the order
        // of R.array.manga_history_menu must stay in step with this switch.
        builder.setItems(R.array.manga_history_menu, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                switch (which) {
                    case 0:
                        openItem(position, item);
                        break;
                    case 1:
                        // Clearing everything goes through a confirmation dialog; deleting a
                        // single entry does not.
                        confirmClearHistory();
                        break;
                    case 2:
                        deleteItem(item.historyId);
                        break;
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    @Override
    protected void deleteItems(List<Integer> ids) {
        // The batch delete from edit mode goes to deleteHistories in one call, followed by a
        // single reload.
        MangaHistoryTable cdb = new MangaHistoryTable();

        if (cdb.init(this)) {
            cdb.deleteHistories(ids);
            cdb.release();
        }

        loadItems();
    }

    @Override
    protected void openItem(int position, EditorItem item) {
        // Opens the manga with the history referral constant and an empty final argument.
        MangaLauncher.openManga(this,item.mangaId,item.historyId, ReferConstants.MANGA_HISTORY,"");
    }

    @Override
    protected void loadItems() {
        // Cancelling first keeps two loads from both reaching setItems in an unpredictable order.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        loadTask = new HistoryLoadTask();
        loadTask.executeTask();
    }

    // Asks before deleting the whole history; id 0 stands for all entries
    protected void confirmClearHistory() {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle(R.string.TipsTitle);
        b.setMessage(R.string.FavClearTips);
        b.setPositiveButton(getString(R.string.btnOk), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteItem(0);
            }
        });
        b.setNegativeButton(getString(R.string.btnCancel), null);
        b.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate inflates the views that the setters below change, so it must run first.
        super.onCreate(savedInstanceState);

        setEditButtonVisible(false);
        loadItems();
        setEmptyText(R.string.manga_history_empty);
        setTitleText(R.string.manga_histories);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancelling here keeps a finished query from calling setItems on a destroyed activity.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    /**
     * Queries on a background thread in doInBackground and builds the EditorItem list on the main
     * thread in onPostExecute.
     */
    private class HistoryLoadTask extends BaseAsyncTask<Void, Void, MangaHistoryTable.HistoryItem[]> {

        @Override
        protected void onPostExecute(MangaHistoryTable.HistoryItem[] items) {
            super.onPostExecute(items);

            List<EditorItem> editorItems = new ArrayList<>();

            // A null result (init failed) and an empty array both give an empty list, which makes
            // setItems show the empty view.
            if (items != null && items.length > 0) {
                for (MangaHistoryTable.HistoryItem h : items) {
                    EditorItem i = new EditorItem();

                    i.mangaId = h.readMode;
                    i.historyId = h.mangaId;
                    i.title = h.mangaName;
                    i.logoUrl = h.logoUrl;
                    i.selected = false;
                    i.lastReadText = UnitFormatter.formatUnitShortIfEmpty(ActivityMangaHistory.this, h
                            .latestChapterName, h.latestChapterId);
                    // An empty status hides the status badge in bindItemViews. It also means
                    // toggleEditMode's single-item check never blocks editing here.
                    i.statusText = "";
                    // Every history entry can be checked in edit mode and is counted by
                    // select-all.
                    i.selectable = true;
                    editorItems.add(i);
                }
            }

            setItems(editorItems);
        }

        @Override
        protected MangaHistoryTable.HistoryItem[] doInBackground(Void... params) {
            // Stays null when init fails. onPostExecute treats that the same as no history.
            MangaHistoryTable.HistoryItem[] histories = null;
            MangaHistoryTable cdb = new MangaHistoryTable();

            if (cdb.init(ActivityMangaHistory.this)) {
                histories = cdb.queryUnreadSorted();
                cdb.release();
            }

            return histories;
        }
    }
}
