/*
 * Abstract grid screen with an optional multi-select edit mode. Subclasses load their data and
 * call setItems, and they handle opening, menus and deletion. The items list is owned here; the
 * adapter reads it by position, and each cell's tag holds that position for the click handlers.
 * Clicks are routed by view id: a tap on a cell either toggles selection or opens the item, a long
 * press shows the subclass menu, and the bottom bar's select-all and delete buttons end in
 * deleteItems. Logos load only from cache while scrolling and are refreshed once scrolling stops.
 * Views are assigned in onCreate, so the setters that touch them need it to have run.
 */
package cn.elvetro.manga.md.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.elvetro.common.widget.EmptyView;
import cn.elvetro.manga.logic.StatReporter;
import cn.elvetro.manga.ui.BukaTranslucentActivity;
import cn.elvetro.manga.util.DisplayUtil;
import cn.elvetro.manga.util.ImagePathUtil;
import cn.elvetro.wbk.ui.R;

import com.facebook.drawee.backends.pipeline.Fresco;

import java.util.ArrayList;
import java.util.List;

public abstract class ActivityMangasEditor extends BukaTranslucentActivity {

    private Toolbar mToolbar;
    private TextView mTitle;
    private EmptyView mEmptyView;
    private TextView mEditButton;
    /**
     * Stored so a call before onCreate still takes effect once onCreate finds the button.
     */
    private boolean mEditButtonVisible = true;
    private ImageView mShadowView;
    private LinearLayout mBottomBar;
    private Button mSelectAllButton;
    private Button mDeleteButton;

    protected RecyclerView recyclerView;
    protected GridLayoutManager layoutManager;
    private EditorAdapter adapter;

    /**
     * 4 columns on tablets, 3 otherwise, chosen once in onCreate.
     */
    private int spanCount;
    private boolean editMode = false;
    /**
     * Mirrors what the select-all button shows. It is changed only through updateSelectAllButton,
     * so the next toggleSelectAll flips it.
     */
    private boolean isAllSelected = false;
    /**
     * Replaced only by content in setItems, never as a reference, so the adapter keeps reading
     * this same list.
     */
    private List<EditorItem> items = new ArrayList<>();
    /**
     * Count of selected items. It is kept in step by onItemClick and toggleSelectAll, and reset by
     * toggleEditMode and deleteSelected.
     */
    private int selectedCount;
    /**
     * Top shadow whose alpha follows scrolling. It is separate from mShadowView, the bottom shadow
     * shown only in edit mode.
     */
    private View shadowView;
    /**
     * True while the grid is dragged or settling; loadLogo then shows only logos already in the
     * memory cache.
     */
    private boolean scrolling = false;

    private EditorClickListener clickListener = new EditorClickListener();
    private EditorLongClickListener longClickListener = new EditorLongClickListener();
    private EditorScrollListener scrollListener = new EditorScrollListener();

    /**
     * Implementations deliver their results through setItems.
     */
    protected abstract void loadItems();

    protected abstract void openItem(int position, EditorItem item);

    protected abstract void deleteItems(List<Integer> ids);

    protected abstract void showItemMenu(int position, EditorItem item);

    protected abstract void deleteItem(int historyId);

    /**
     * mTitle is assigned in onCreate, so calling this earlier throws a NullPointerException.
     */
    protected void setTitleText(int stringId) {
        mTitle.setText(stringId);
    }

    /**
     * Can be called before onCreate: the flag is stored, and the view is updated only when it
     * already exists.
     */
    protected void setEditButtonVisible(boolean visible) {
        mEditButtonVisible = visible;
        if (mEditButton != null) {
            mEditButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    protected void setEmptyText(int stringId) {
        mEmptyView.setEmptyText(stringId);
    }

    /**
     * Redraws the whole grid. The empty view is visible exactly when the new list has no items.
     */
    protected void setItems(List<EditorItem> items) {
        this.items.clear();
        this.items.addAll(items);

        refreshList();
        mEmptyView.setVisibility(this.items.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void bindItem(EditorViewHolder vh, EditorItem item) {
        loadLogo(vh, item.logoUrl);
        bindItemViews(vh, item.title, item.lastReadText, item.statusText, item.selected, item.selectable, item.isNew);
    }

    // Loads the logos of the visible items once scrolling has stopped
    private void refreshVisibleLogos() {
        int start = layoutManager.findFirstVisibleItemPosition();
        int end = layoutManager.findLastVisibleItemPosition();
        // With no visible children, first and last are -1 and nothing is done.
        if (end < start || start < 0) return;
        for (int i = start; i <= end; i++) {
            EditorViewHolder vh = (EditorViewHolder) recyclerView.findViewHolderForAdapterPosition(i);
            // Scrolling has stopped, so every visible logo gets its URI set whether or not it is
            // cached, filling cells that loadLogo left blank during the scroll.
            String logoUrl = ImagePathUtil.normalizeImagePath(items.get(i).logoUrl);
            if (TextUtils.isEmpty(logoUrl)) {
                vh.logoView.setImageURI(null);
                // The tag records whether a URI was set on this logo view.
                vh.logoView.setTag(false);
            } else {
                vh.logoView.setImageURI(Uri.parse(logoUrl));
                vh.logoView.setTag(true);
            }
        }
    }

    // While scrolling, only logos already in the memory cache are shown
    private void loadLogo(EditorViewHolder vh, String logo) {
        logo = ImagePathUtil.normalizeImagePath(logo);
        if (TextUtils.isEmpty(logo)) {
            vh.logoView.setImageURI(null);
            vh.logoView.setTag(false);
        } else {
            Uri uri = Uri.parse(logo);
            // Fresco's memory-cache check keeps scrolling from starting disk or network loads. An
            // uncached logo is cleared and tagged false until refreshVisibleLogos runs.
            if (scrolling && !Fresco.getImagePipeline().isInBitmapMemoryCache(uri)) {
                vh.logoView.setImageURI(null);
                vh.logoView.setTag(false);
            } else {
                vh.logoView.setImageURI(uri);
                vh.logoView.setTag(true);
            }
        }
    }

    /**
     * The check mark and the new flag never show together. The check appears only in edit mode for
     * selectable items; otherwise the new flag follows isNew.
     */
    private void bindItemViews(EditorViewHolder vh, String title, String lastRead, String status, boolean selected, boolean selectable, boolean
            isNew) {
        vh.nameView.setText(title);
        vh.lastReadView.setText(lastRead);

        // TextUtils.isEmpty covers both null and "", so either one hides the status layout.
        if (TextUtils.isEmpty(status)) {
            vh.statusLayout.setVisibility(View.GONE);
        } else {
            vh.statusLayout.setVisibility(View.VISIBLE);
            vh.statusTextView.setText(status);
        }

        if (editMode && selectable) {
            vh.checkView.setVisibility(View.VISIBLE);
            vh.checkView.setImageResource(selected ? R.drawable.ic_item_selected : R.drawable.ic_item_unselected);
            vh.newFlagView.setVisibility(View.GONE);
        } else {
            vh.checkView.setVisibility(View.GONE);
            vh.newFlagView.setVisibility(isNew ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * true shows "cancel" on light text with the normal background; false shows "select all"
     * emphasised with the focused background. It also records the state in isAllSelected.
     */
    private void updateSelectAllButton(boolean selectAll) {
        mSelectAllButton.setText(selectAll ? R.string.cancel : R.string.select_all);
        mSelectAllButton.setTextColor(getResources().getColor(selectAll ? R.color.text_light : R.color
                .text_emphasized));
        mSelectAllButton.setBackgroundResource(selectAll ? R.drawable.bg_round_normal_40 : R.drawable.bg_round_focused_40);
        this.isAllSelected = selectAll;
    }

    /**
     * Finds the cell by stable id (historyId). If that item has no bound holder, for example
     * because it is off screen, its stored fields are left unchanged as well.
     */
    protected void updateItem(int historyId, String lastReadText, String statusText, boolean isSelectable) {
        EditorViewHolder vh = (EditorViewHolder) recyclerView.findViewHolderForItemId((long) historyId);
        if (vh != null) {
            int position = vh.getAdapterPosition();
            // -1: the holder has no adapter position
            if (position != -1) {
                EditorItem item = items.get(position);
                item.lastReadText = lastReadText;
                item.statusText = statusText;
                item.selectable = isSelectable;
                bindItemViews(vh, item.title, item.lastReadText, item.statusText, item.selected, item.selectable, item.isNew);
            }
        }
    }

    private void setDeleteEnabled(boolean enabled) {
        mDeleteButton.setEnabled(enabled);
    }

    /**
     * After the user confirms, this removes the selected items, not the whole list.
     */
    private void confirmDeleteAll() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.manga_history_delete_confirm));
        builder.setPositiveButton(getString(R.string.btnOk), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteSelected();
            }
        });
        builder.setNegativeButton(getString(R.string.btnCancel), null);
        builder.show();
    }

    private void toggleEditMode() {
        // Entering edit mode on an empty list does nothing. Leaving is always allowed.
        if (!editMode && items.isEmpty()) {
            return;
        }

        // A single item that still has a status cannot be edited
        if (!editMode && items.size() == 1 && !TextUtils.isEmpty(items.get(0).statusText)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getResources().getString(R.string.dlMarEditErr));
            builder.setCancelable(false);
            builder.setPositiveButton(getResources().getString(R.string.btnOk), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.show();
            return;
        }

        // The local editMode is the new state, while this.editMode still holds the old one until
        // it is assigned below.
        boolean editMode = !this.editMode;

        // Runs only when leaving edit mode. The local value is then false, so every item is
        // deselected; entering leaves selections as they are.
        if (this.editMode) {
            for (EditorItem item : items) {
                item.selected = editMode;
            }
        }

        this.editMode = editMode;
        adapter.notifyDataSetChanged();
        mShadowView.setVisibility(editMode ? View.VISIBLE : View.GONE);
        mBottomBar.setVisibility(editMode ? View.VISIBLE : View.GONE);
        mEditButton.setText(editMode ? R.string.cancel : R.string.edit);
        // Both directions start with nothing counted, the select-all button reset and delete
        // disabled.
        selectedCount = 0;
        updateSelectAllButton(false);
        setDeleteEnabled(false);
    }

    /**
     * Example: 5 items, 4 of them selectable, isAllSelected false. All 4 become selected,
     * selectedCount becomes 4, the button reads cancel and delete is enabled. A second press
     * clears them again. Items that are not selectable are never touched.
     */
    private void toggleSelectAll() {
        boolean selectAll = !isAllSelected;
        int selectableCount = 0;

        for (EditorItem item : items) {
            if (item.selectable) {
                item.selected = selectAll;
                selectableCount++;
            }
        }

        adapter.notifyDataSetChanged();
        selectedCount = selectAll ? selectableCount : 0;
        updateSelectAllButton(selectAll);
        setDeleteEnabled(selectAll);
    }

    private void deleteSelected() {
        // Collects the historyId of each selected item; these are the keys passed to deleteItems.
        List<Integer> ids = new ArrayList<>();

        for (EditorItem item : items) {
            if (item.selected) {
                ids.add(item.historyId);
            }
        }

        if (!ids.isEmpty()) {
            deleteItems(ids);
            selectedCount = 0;
            updateSelectAllButton(false);
            // The sizes are compared against the items list as it is after deleteItems returns.
            // Example: 3 items with all 3 selected gives 3 == 3, so select-all is disabled and
            // edit mode is left.
            mSelectAllButton.setEnabled(ids.size() < items.size());
            setDeleteEnabled(false);

            if (ids.size() == items.size()) {
                toggleEditMode();
            }
        }
    }

    private void onItemClick(View v) {
        // The position comes from the tag set in onBindViewHolder.
        int position = (int) v.getTag();
        EditorItem item = items.get(position);

        if (editMode) {
            if (item.selectable) {
                item.selected = !item.selected;
                if (item.selected) {
                    selectedCount++;
                } else {
                    selectedCount--;
                }
                // The button switches to cancel only when the count equals all items, selectable
                // or not. Example: 3 items with 1 not selectable; selecting the other 2 gives 2 ≠
                // 3, so it still reads select all.
                updateSelectAllButton(selectedCount == items.size());
                setDeleteEnabled(selectedCount > 0);
                // Rebinds only this cell so the check mark updates without refreshing the whole
                // grid.
                updateItem(item.historyId, item.lastReadText, item.statusText, item.selectable);
            }
        } else {
            openItem(position, item);
        }
    }

    @Override
    public void onBackPressed() {
        // In edit mode, back first leaves edit mode; only a second press leaves the screen.
        if (editMode) {
            toggleEditMode();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_mangas_editor);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            finish();
            }
        });

        mTitle = (TextView) findViewById(R.id.title);

        spanCount = DisplayUtil.isTablet(this) ? 4 : 3;
        layoutManager = new GridLayoutManager(this, spanCount);

        adapter = new EditorAdapter();
        // Stable ids come from getItemId (historyId), which lets updateItem find a cell with
        // findViewHolderForItemId. This needs historyIds to be unique.
        adapter.setHasStableIds(true);

        recyclerView = (RecyclerView) findViewById(R.id.histories);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(scrollListener);

        mEmptyView = (EmptyView) findViewById(R.id.empty_view);

        mEditButton = (TextView) findViewById(R.id.edit);
        mEditButton.setOnClickListener(clickListener);
        if (mEditButtonVisible) {
            mEditButton.setVisibility(View.VISIBLE);
        } else {
            mEditButton.setVisibility(View.GONE);
        }

        mShadowView = (ImageView) findViewById(R.id.bottom_shadow);
        mBottomBar = (LinearLayout) findViewById(R.id.bottom_bar);

        mSelectAllButton = (Button) findViewById(R.id.select_all);
        mSelectAllButton.setOnClickListener(clickListener);

        mDeleteButton = (Button) findViewById(R.id.delete_all);
        mDeleteButton.setOnClickListener(clickListener);
        // selectedCount is 0 at this point, so delete starts disabled.
        setDeleteEnabled(selectedCount > 0);

        shadowView = findViewById(R.id.view_shadow);
        // The top shadow starts invisible; EditorScrollListener fades it in.
        shadowView.setAlpha(0.0F);
    }

    /**
     * Rebinds every cell, which also applies a change to editMode or to the selection flags.
     */
    protected void refreshList() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Data for one cell. historyId is both the stable adapter id and the key used for deletion;
     * selected matters only in edit mode, and selectable decides whether the check mark and
     * tapping apply.
     */
    protected class EditorItem {
        public int historyId;
        public int mangaId;
        public String title;
        public String logoUrl;
        public boolean selected;
        public String lastReadText;
        public String statusText;
        public boolean selectable;
        public boolean isNew;
    }

    /**
     * Its view fields are filled in onCreateViewHolder, not in this constructor.
     */
    protected class EditorViewHolder extends RecyclerView.ViewHolder {
        public ImageView logoView;
        public TextView nameView;
        public TextView lastReadView;
        public ImageView checkView;
        public FrameLayout statusLayout;
        public TextView statusTextView;
        public TextView newFlagView;

        public EditorViewHolder(View v) {
            super(v);
        }
    }

    private class EditorScrollListener extends RecyclerView.OnScrollListener {

        // Fades the top shadow in as the first row scrolls away
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            int edgeFirstVisible = layoutManager.findFirstVisibleItemPosition();
            if (edgeFirstVisible == 0) {
                View view = recyclerView.getChildAt(edgeFirstVisible);
                if (view != null) {
                    int[] coordinate = new int[2];
                    view.getLocationOnScreen(coordinate);

                    // pos is the first row's screen top divided by 240, and the alpha is 1 - pos.
                    // Example: a top at y=120 gives pos 0.5 and alpha 0.5; a top above the screen
                    // (negative y) gives pos 0 and a fully opaque shadow.
                    float pos = coordinate[1] < 0 ? 0 : (float) ((double) coordinate[1] / (double) 240);
                    ActivityMangasEditor.this.shadowView.setAlpha(1 - pos);
                }
            } else {
                // Once the first row is off screen the shadow is fully opaque, unless the list is
                // empty.
                if (!items.isEmpty()) {
                    ActivityMangasEditor.this.shadowView.setAlpha(1);
                }
            }
            super.onScrolled(recyclerView, dx, dy);
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            switch (newState) {
                // 0, 1 and 2 are RecyclerView's idle, dragging and settling states. Only idle
                // clears the flag and refills the logos skipped during the scroll.
                case 0:
                    scrolling = false;
                    refreshVisibleLogos();
                    break;
                case 1:
                case 2:
                    scrolling = true;
                    break;
            }
        }
    }

    private class EditorAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public long getItemId(int position) {
            // Returns historyId as the stable id, so duplicate ids would confuse the adapter's id
            // lookups.
            return items.get(position).historyId;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = getLayoutInflater().inflate(R.layout.item_manga_editor, parent, false);
            EditorViewHolder vh = new EditorViewHolder(view);
            // Every cell shares the same two listeners. A tap reaches onItemClick only if the
            // cell's root view has the id manga_editor_layout.
            vh.itemView.setOnClickListener(clickListener);
            vh.itemView.setOnLongClickListener(longClickListener);

            vh.logoView = (ImageView) view.findViewById(R.id.logo);
            vh.nameView = (TextView) view.findViewById(R.id.name);
            vh.lastReadView = (TextView) view.findViewById(R.id.last_read);
            vh.checkView = (ImageView) view.findViewById(R.id.check);
            vh.statusLayout = (FrameLayout) view.findViewById(R.id.status_layout);
            vh.statusTextView = (TextView) view.findViewById(R.id.status_text);
            vh.newFlagView = (TextView) view.findViewById(R.id.new_flag);

            return vh;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            EditorViewHolder vh = (EditorViewHolder) holder;
            // The tag is set again on every bind, so a recycled view always carries its current
            // position for the click and long-click handlers.
            vh.itemView.setTag(position);

            EditorItem item = items.get(position);
            bindItem(vh, item);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    /**
     * One instance serves the edit, select-all and delete buttons as well as every cell, and
     * routes by view id.
     */
    private class EditorClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.edit:
                    toggleEditMode();
                    break;
                case R.id.delete_all:
                    confirmDeleteAll();
                    break;
                case R.id.select_all:
                    toggleSelectAll();
                    break;
                case R.id.manga_editor_layout:
                    onItemClick(v);
                    break;
                default:
                    break;
            }
        }
    }

    private class EditorLongClickListener implements View.OnLongClickListener {

        @Override
        public boolean onLongClick(View v) {
            int position = (int) v.getTag();
            EditorItem item = items.get(position);
            showItemMenu(position, item);
            // Returning true consumes the long press, so no tap is handled for the same gesture.
            return true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // StatReporter's stop and start calls are paired through onPause and onResume.
        StatReporter.onActivityStopped(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatReporter.onActivityStarted(this);
    }
}
