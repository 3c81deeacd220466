/*
 * Shows the rows returned by MangaHistoryTable.queryPendingUpload in the shared editor list
 * screen, with its edit button hidden. Every onResume starts a FavoritesLoadTask, which opens the
 * table on a background thread, queries it and releases it. Back on the main thread, onPostExecute
 * hands the array to populateList, which turns each row into an EditorItem and passes the whole
 * list to setItems. Tapping a row passes the item's ids to MangaLauncher.openManga.
 */
package cn.elvetro.manga.md.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.elvetro.manga.logic.MangaHistoryTable;
import cn.elvetro.manga.logic.MangaHistoryTable.HistoryItem;
import cn.elvetro.manga.logic.MangaLauncher;
import cn.elvetro.manga.ui.UnitFormatter;
import cn.elvetro.manga.util.BaseAsyncTask;
import cn.elvetro.wbk.ui.R;

import java.util.ArrayList;
import java.util.List;

public class ActivityNewFavorites extends ActivityMangasEditor {
    public static void start(Context context) {
        context.startActivity(new Intent(context, ActivityNewFavorites.class));
    }

    @Override
    protected void deleteItem(int position) {

    }

    @Override
    protected void showItemMenu(int position, EditorItem item) {

    }

    @Override
    protected void deleteItems(List<Integer> items) {

    }

    @Override
    protected void openItem(int position, EditorItem item) {
        // The two ids come from the fields that populateList copied into the EditorItem.
        MangaLauncher.openManga(this, item.mangaId, item.historyId, 61, "");
    }

    @Override
    protected void loadItems() {
        FavoritesLoadTask task = new FavoritesLoadTask();
        task.executeTask(new Void[0]);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setEditButtonVisible(false);
        setEmptyText(R.string.new_favorites_empty);
        setTitleText(R.string.new_favorites_title);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onCreate never calls loadItems, so the first load also starts here. Each return to this
        // screen queries the table again and replaces the list.
        loadItems();
    }

    private class FavoritesLoadTask extends BaseAsyncTask<Void, Void, HistoryItem[]> {
        @Override
        protected HistoryItem[] doInBackground(Void... params) {
            // Stays null when init fails. In that case release is never called and populateList
            // gets null.
            HistoryItem[] items = null;
            MangaHistoryTable database = new MangaHistoryTable();
            if (database.init(ActivityNewFavorites.this)) {
                items = database.queryPendingUpload();
                database.release();
            }
            return items;
        }

        /**
         * Runs on the main thread and rebuilds the list from scratch on each load, so stale rows
         * from an earlier load never survive.
         */
        protected void populateList(HistoryItem[] items) {
            super.onPostExecute(items);
            List<EditorItem> editorItems;
            editorItems = new ArrayList<>();
            // A null or empty array still reaches setItems as an empty list, which clears earlier
            // rows and lets the screen show its empty text.
            if (items != null && items.length > 0) {
                for (HistoryItem item : items) {
                    EditorItem editorItem = new EditorItem();
                    editorItem.mangaId = item.readMode;
                    editorItem.historyId = item.mangaId;
                    editorItem.title = item.mangaName;
                    editorItem.logoUrl = item.logoUrl;
                    editorItem.selected = false;
                    // A zero unit means nothing has been read yet
                    if (item.latestChapterId == 0) {
                        editorItem.lastReadText = getString(R.string.historyNotRead);
                    } else {
                        // A row with a nonzero chapter id gets a label that UnitFormatter builds
                        // from the chapter name and id.
                        editorItem.lastReadText = UnitFormatter.formatUnitShortIfEmpty(ActivityNewFavorites.this,
                                item.latestChapterName, item.latestChapterId);
                    }
                    editorItem.statusText = "";
                    editorItem.selectable = true;
                    // Every row starts unselected, selectable and flagged as new, with a blank
                    // status line.
                    editorItem.isNew = true;
                    editorItems.add(editorItem);
                }
            }
            setItems(editorItems);
        }

        @Override
        protected void onPostExecute(HistoryItem[] items) {
            populateList(items);
        }
    }
}
