/*
 * Lists the bookmarks stored for one manga, whose id arrives as the "mid" intent extra, and lets
 * the user open one or delete a selection. onResume reloads the list from BookmarkDao into
 * BookmarkItem wrappers every time, and the inner BaseAdapter renders them; the editing flag and
 * each item's selected flag decide whether and how the select icons appear. In edit mode, row taps
 * go to toggleSelection and the bottom buttons go through selectAll or confirmDelete to
 * deleteSelected, all keeping selectedCount equal to the number of flagged items. Outside edit
 * mode a tap either returns the bookmark to the calling reader as a result, or records it in the
 * reading history and opens the reader.
 */
package cn.elvetro.manga.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.elvetro.common.widget.EmptyView;
import cn.elvetro.manga.logic.BookmarkDao;
import cn.elvetro.manga.logic.StatReporter;
import cn.elvetro.manga.logic.MangaHistoryTable;
import cn.elvetro.manga.logic.ReferConstants;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ActivityBookmark extends BukaTranslucentActivity
                             implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Manga id from the "mid" extra; 0 means none was given and onCreate finishes at once. Every
     * DAO read and delete in this screen is scoped to it.
     */
    private int mid = 0;
    private Toolbar toolbar;
    private TextView titleView;
    private TextView editView;
    private LinearLayout bottomEditLayout;
    private Button selectAllButton;
    private Button confirmButton;
    private EmptyView emptyView;
    /**
     * A copy of a DAO bookmark plus the per-row selection flag used in edit mode; the constructor
     * copies the six fields this screen reads, so the list holds its own objects.
     */
    class BookmarkItem extends BookmarkDao.Bookmark {
        boolean selected = false;

        public BookmarkItem(BookmarkDao.Bookmark mark) {
            super();
            this.mangaId = mark.mangaId;
            this.chapterId = mark.chapterId;
            this.pageId = mark.pageId;
            this.chapterIndex = mark.chapterIndex;
            this.chapterName = mark.chapterName;
            this.mangaName = mark.mangaName;
        }
    }
    /**
     * Backing list for the adapter; its indexes are the ListView positions that getView stores as
     * tags on the select icons.
     */
    private List<BookmarkItem> bookmarks = new ArrayList<BookmarkItem>();
    private BookmarkAdapter adapter;
    /**
     * Count of items whose selected flag is true; the confirm button is enabled only while it is
     * above 0, and the select-all button shows its cancel state when it equals bookmarks.size().
     */
    private int selectedCount = 0;
    private boolean editing = false;

    /**
     * Caches the row's two views in the row tag so recycled rows skip findViewById.
     */
    private class ViewHolder {
        public ImageView selectIcon;
        public TextView bookmarkText;
    }

    private class BookmarkAdapter extends BaseAdapter {
        private Context context;

        public BookmarkAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return bookmarks.size();
        }

        @Override
        public Object getItem(int position) {
            return bookmarks.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses convertView when given but rebinds every time: the icon tag is reset to the
         * current position because toggleSelection reads the row index back from it, and the icon
         * is hidden outside edit mode.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View view = convertView;
            if (null == view) {
                view = LayoutInflater.from(context).inflate(
                        R.layout.listitembookmark, null);
                holder = new ViewHolder();
                holder.selectIcon = (ImageView) view.findViewById(R.id.iv_select);
                holder.bookmarkText = (TextView) view.findViewById(R.id.bookMark);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            BookmarkItem bookmark = bookmarks.get(position);
            holder.selectIcon.setTag(position);
            if (editing) {
                holder.selectIcon.setVisibility(View.VISIBLE);
                if (bookmark.selected) {
                    holder.selectIcon.setImageResource(R.drawable.ic_item_selected);
                } else {
                    holder.selectIcon.setImageResource(R.drawable.ic_item_unselected);
                }
            } else {
                holder.selectIcon.setVisibility(View.GONE);
            }

            // A chapterIndex of -1 means the bookmark has no chapter index, so the label shows the
            // page instead; both are shown 1-based, e.g. chapterIndex 0 displays as 1 and pageId 4
            // as 5.
            String displayName;
            if (bookmark.chapterIndex != -1) {
                displayName = String.format(
                        getResources().getString(R.string.bookMarkClip),
                        bookmark.chapterName, bookmark.chapterIndex + 1);
            } else {
                displayName = String.format(
                        getResources().getString(R.string.bookMarkPageClip),
                        bookmark.chapterName, bookmark.pageId + 1);
            }
            holder.bookmarkText.setText(displayName);
            return view;
        }
    }

    /**
     * Flips the tapped row's selection, reading its position from the icon tag set in getView, and
     * moves selectedCount by one. With 3 bookmarks and 2 selected, selecting the third makes the
     * count 3, enables confirm and switches the select-all button to its cancel state.
     */
    private void toggleSelection(View view) {
        ImageView selectIcon = (ImageView) view.findViewById(R.id.iv_select);
        int position = Integer.valueOf(selectIcon.getTag().toString());
        if (bookmarks.get(position).selected) {
            bookmarks.get(position).selected = false;
            selectIcon.setImageResource(R.drawable.ic_item_unselected);
            --selectedCount;
        } else {
            bookmarks.get(position).selected = true;
            selectIcon.setImageResource(R.drawable.ic_item_selected);
            ++selectedCount;
        }
        //update button state.
        confirmButton.setEnabled(selectedCount > 0);
        boolean isAllSelected = selectedCount == bookmarks.size();
        updateSelectAllButton(isAllSelected);
    }

    private void addBookmark(BookmarkItem bookmark) {
        bookmarks.add(bookmark);
    }

    /**
     * Entering and leaving edit mode both clear every selection, so a switch never keeps checks.
     * On entry the buttons are refreshed from the zero count; with an empty list 0 equals size 0
     * and the select-all button shows its cancel state.
     */
    private void setEditMode(boolean isEditMode) {
        editing = isEditMode;
        clearSelection();
        if (isEditMode) {
            editView.setText(R.string.cancel);
            bottomEditLayout.setVisibility(View.VISIBLE);
            updateSelectAllButton(selectedCount == bookmarks.size());
            confirmButton.setEnabled(selectedCount > 0);
        } else {
            editView.setText(R.string.edit);
            bottomEditLayout.setVisibility(View.GONE);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Only restyles the button, but the text it sets is what selectAll compares against to choose
     * its next action, so the two must stay in step.
     */
    private void updateSelectAllButton(boolean isSelect) {
        if (isSelect) {
            selectAllButton.setText(R.string.cancel_select_all);
            selectAllButton.setTextColor(
                    getResources().getColor(R.color.text_light));
            selectAllButton.setBackgroundResource(
                    R.drawable.shape_round_border_40_normal_light);
        } else {
            selectAllButton.setText(R.string.select_all);
            selectAllButton.setTextColor(
                    getResources().getColor(R.color.text_emphasized));
            selectAllButton.setBackgroundResource(R.drawable.bg_round_focused_40);
        }
    }

    /**
     * Resets the list, selection and edit mode and hides the edit toggle before reading, so the
     * toggle reappears only when the DAO returns an array. A null array shows the empty view; if
     * open fails nothing is loaded and the list stays empty.
     */
    private void loadBookmarks() {
        bookmarks.clear();
        selectedCount = 0;
        setEditMode(false);
        editView.setVisibility(View.GONE);
        adapter.notifyDataSetChanged();
        BookmarkDao bmDao = new BookmarkDao();
        if (bmDao.open(ActivityBookmark.this)) {
            BookmarkDao.Bookmark[] bookmarkList = bmDao.getBookmarks(mid);
            if (bookmarkList != null) {
                for (BookmarkDao.Bookmark mark : bookmarkList) {
                    addBookmark(new BookmarkItem(mark));
                }
                editView.setVisibility(View.VISIBLE);
                adapter.notifyDataSetChanged();
            } else {
                emptyView.setVisibility(View.VISIBLE);
            }

            bmDao.closeDb();
        }
    }

    /**
     * Chooses from the button's current text: while it reads select_all every item is selected and
     * selectedCount becomes the list size, otherwise all are cleared and the count becomes 0.
     */
    private void selectAll(){
        boolean isSelect = selectAllButton.
                getText().equals(getString(R.string.select_all));
        updateSelectAllButton(isSelect);
        for(int i = 0; i < bookmarks.size(); i++) {
            bookmarks.get(i).selected = isSelect;
        }
        adapter.notifyDataSetChanged();

        selectedCount = isSelect ? bookmarks.size() : 0;
        confirmButton.setEnabled(selectedCount > 0);
    }

    /**
     * Asks for confirmation before deleting; with nothing selected no dialog appears, and only the
     * positive button leads on to deleteSelected.
     */
    private void confirmDelete() {
        if (selectedCount < 1) {
            //nothing selected
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String msg = getString(R.string.dlBookMarkTips);
        builder.setMessage(msg);
        builder.setCancelable(true);
        builder.setPositiveButton(getString(R.string.btnOk),
                new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        deleteSelected();
                    }}
                );
        builder.setNegativeButton(getString(R.string.btnCancel),
                new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    }
                );
        builder.show();
    }

    /**
     * With every item selected, the manga's bookmarks go in one deleteByManga call; if that fails
     * the list is kept and the selection reset. Otherwise each selected item is deleted by
     * chapter, page and chapter index and leaves the list only when its delete succeeds, so a
     * failed one stays, unselected.
     */
    private void deleteSelected(){
        if (selectedCount < 1){
            return;
        }

        BookmarkDao bmDao = new BookmarkDao();
        if (bmDao.open(this)){
            if (selectedCount == bookmarks.size()){
                if (bmDao.deleteByManga(mid)) {
                    bookmarks.clear();
                } else {
                    clearSelection();
                    updateSelectAllButton(false);
                }
            } else {
                // Three or more single deletes run inside one transaction; with 1 or 2 selected
                // each delete runs on its own.
                boolean isTransaction = selectedCount > 2;
                if (isTransaction){
                    bmDao.beginTransaction();
                }
                // Removing through the iterator avoids a ConcurrentModificationException while the
                // list is being walked.
                Iterator<BookmarkItem> it = bookmarks.iterator();
                while(it.hasNext()){
                    BookmarkItem mark = it.next();
                    if (!mark.selected){
                        continue;
                    }
                    mark.selected = false;
                    if(bmDao.deleteBookmark(
                            mid, mark.chapterId, mark.pageId, mark.chapterIndex)){
                        it.remove();
                    }
                }
                if (isTransaction){
                    bmDao.setTransactionSuccessful();
                    bmDao.endTransaction();
                }
            }
            bmDao.closeDb();
            // In both branches every selected item ends removed or unselected, so the count can
            // simply reset to 0.
            selectedCount = 0;
            // An emptied list leaves edit mode, hides the edit toggle and shows the empty view.
            if (bookmarks.size() == 0){
                setEditMode(false);
                editView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            }
            confirmButton.setEnabled(false);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Unflags every item and zeroes the count without refreshing the views; callers notify the
     * adapter themselves.
     */
    private void clearSelection() {
        Iterator<BookmarkItem> it = bookmarks.iterator();
        while (it.hasNext()){
            BookmarkItem mark = (BookmarkItem)it.next();
            mark.selected = false;
        }
        selectedCount = 0;
    }

    /**
     * Routes the edit toggle and the two bottom buttons by view id; other ids are ignored.
     */
    @Override
    public void onClick(View view) {
        switch(view.getId()){
        case R.id.tv_edit:
            setEditMode(!editing);
            break;
        case R.id.bt_select:
            selectAll();
            break;
        case R.id.bt_confirm:
            confirmDelete();
            break;
        default:
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.actbookmark);

        // A missing "mid" extra yields 0, and the activity finishes before any view is bound.
        Intent intent = getIntent();
        mid = intent.getIntExtra("mid", 0);
        if(mid == 0){
            finish();
            return;
        }

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        titleView = (TextView) findViewById(R.id.title);
        editView = (TextView) findViewById(R.id.tv_edit);
        editView.setOnClickListener(this);
        bottomEditLayout = (LinearLayout) findViewById(R.id.ll_bottom_edit);
        selectAllButton = (Button) findViewById(R.id.bt_select);
        confirmButton = (Button) findViewById(R.id.bt_confirm);
        selectAllButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);

        emptyView = (EmptyView) findViewById(R.id.empty_view);

        String title = intent.getStringExtra("title");
        if (title != null){
            titleView.setText(title);
        }

        // Attached here and detached in onDestroy; onPause and onResume report the stops and
        // starts in between.
        StatReporter.getInstance().attach((Context) this);
        adapter = new BookmarkAdapter(this);

        ListView lstBookMarkView = (ListView) findViewById(R.id.bookMarkList);
        lstBookMarkView.setAdapter(adapter);
        lstBookMarkView.setOnItemClickListener(this);
    }

    @Override
    protected void onDestroy() {
        StatReporter.getInstance().detach();
        super.onDestroy();
    }

    /**
     * In edit mode a tap only toggles selection. Otherwise, with the "fromreader" extra true, the
     * bookmark goes back as result code 100 with its ids; chapterIndex is masked to 16 bits, so -1
     * is sent as 65535.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if(editing) {
            toggleSelection(view);
            return;
        }

        BookmarkItem mark = bookmarks.get(position);
        boolean backToReader = getIntent().getBooleanExtra("fromreader", false);
        if (backToReader) {
            Intent intent = new Intent();
            intent.putExtra("mid", mark.mangaId);
            intent.putExtra("cid", mark.chapterId);
            intent.putExtra("pid", mark.pageId);
            intent.putExtra("clipId", mark.chapterIndex & 0xffff);
            setResult(100, intent);
            finish();
        } else {
            // With no chapter index the history value packs the page index into the upper 16 bits
            // and 0xffff into the lower: pageId 5 gives (5 << 16) | 0xffff = 393215. A real
            // chapter index is stored unchanged.
            int idxClip = mark.chapterIndex;
            int idxPage = mark.pageId;
            if (idxClip == -1){
                // no clip index: pack the page index into the high bits
                idxClip = (idxPage << 16) | 0xffff;
            }
            MangaHistoryTable hw = new MangaHistoryTable();
            if (hw.init(this)){
                hw.updateHistoryChapter(mark.mangaId, mark.chapterId, idxClip,
                        mark.chapterName);
                hw.release();
            }
            // The intent carries only the manga id and the bookmark referrer, not the chapter or
            // page; those were written to the history just before.
            Intent newIntent = new Intent(this, ActivityBukaReader.class);
            newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP);
            Bundle bundle = new Bundle();
            bundle.putInt("mid", mark.mangaId);
            bundle.putInt("ref", ReferConstants.BOOKMARK);
            newIntent.putExtras(bundle);
            startActivity(newIntent);
        }
    }

    @Override
    protected void onPause() {
        StatReporter.onActivityStopped(this);
        super.onPause();
    }

    /**
     * Reloads on every resume so the list reflects the current database; this also drops any edit
     * mode and selection.
     */
    @Override
    protected void onResume() {
        super.onResume();
        loadBookmarks();
        StatReporter.onActivityStarted(this);
    }
}
