package cn.elvetro.manga.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.elvetro.manga.logic.ThumbnailLoader;
import cn.elvetro.manga.logic.MangaFile;
import cn.elvetro.manga.util.BaseAsyncTask;
import cn.elvetro.manga.util.FileUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Folder browser rooted at the path given to configure. It keeps one saved scroll offset per
 * navigation depth and receives thumbnail results from ThumbnailLoader through onBitmapLoaded.
 */
public class ViewLocalFileList extends RelativeLayout
        implements ThumbnailLoader.LoadListener {

    private int listType;
    private String basePath;
    private String currentPath;
    private MangaFile currentEntry;
    private List<MangaFile> items;
    private int filterFlags;
    private FileAdapter adapter;
    private ThumbnailLoader thumbnailCache;
    private ListView listView;
    private int lastBindPosition = 0;
    private FileListCallback callback;

    // Navigation depth and scroll position tracking
    // navDepth: 1 = root folder, 2+ = subfolder levels
    // scrollPositions list index is zero-based: navDepth 1 -> index 0, navDepth 2 -> index 1, ...
    private int navDepth = 0;
    /**
     * Once setup has run, the size stays equal to navDepth. A folder push adds an entry, goBack
     * removes the last one, and the scroll listener overwrites index navDepth - 1.
     */
    private ArrayList<Integer> scrollPositions;

    // Scroll offset to apply once the next load has shown its files; 0 means the top
    private int pendingScrollYPos = 0;

    // File loading task
    private ViewLocalFileList.FileListLoader loadTask;

    public ViewLocalFileList(Context context) {
        super(context);
        thumbnailCache = new ThumbnailLoader();
    }

    public ViewLocalFileList(Context context, AttributeSet attrs) {
        super(context, attrs);
        thumbnailCache = new ThumbnailLoader();
    }

    public ViewLocalFileList(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        thumbnailCache = new ThumbnailLoader();
    }

    /**
     * Out-of-range positions and null entries are ignored. Entries matching the filter go to the
     * callback, and every other entry is opened as a folder.
     */
    private void openEntry(int position) {
        // Validate position
        if (position < 0 || position >= items.size())
            return;

        MangaFile entry = items.get(position);
        if (entry == null) {

        } else if (matchesFilter(entry)) {
            if (callback != null) {
                callback.onItemOpened(entry);
            }
        } else {
            // Entering a subfolder: increase depth and start its scroll position at 0
            navDepth++;
            // Pushing here keeps the list size equal to navDepth, so the new folder's slot exists
            // before the scroll listener writes to it.
            scrollPositions.add(0);
            openFolder(entry);
        }
    }

    /**
     * Binds one row. Arrays.binarySearch only works if MangaFile.imageExts and archiveExts are
     * sorted.
     */
    private void bindItem(ViewLocalFileList.ViewHolder holder, int position) {
        // Load image for items
        MangaFile entry = items.get(position);
        if (entry.isDirectory()) {
            holder.icon.setImageResource(R.drawable.icon_local_manga);
        } else if (Arrays.binarySearch(MangaFile.imageExts,
                entry.extension) >= 0) {
            // Create thumbnail
            boolean isScrollingDown = position >= this.lastBindPosition;
            this.lastBindPosition = position;

            // Get current visible range
            int first = this.listView.getFirstVisiblePosition();
            int last = this.listView.getLastVisiblePosition();

            String tag = "thum_" + entry.path;
            Bitmap bitmap = this.thumbnailCache.getBitmap(tag);
            // The tag lets onBitmapLoaded find this ImageView with findViewWithTag. Retagging a
            // recycled row means a late result for its old entry no longer reaches it.
            holder.icon.setTag(tag);
            if (bitmap != null) {
                holder.icon.setImageBitmap(bitmap);
            } else {
                holder.icon.setImageResource(R.drawable.local_manga_pic2);
                // Queue loading requests
                if (last > first) {
                    // Pass the tags of the visible items to the loader
                    String[] tags = new String[last - first];
                    // This covers first up to last - 1. With first 10 and last 15, it builds tags
                    // for rows 10 to 14.
                    for (int i = 0; i < tags.length; i++) {
                        int p = first + i;
                        if (p >= 0 && p < items.size()) {
                            tags[i] = "thum_" + items.get(p).path;
                        } else {
                            tags[i] = "";
                        }
                    }
                    this.thumbnailCache.cancelRequests(tags);

                    // Load visible items plus one screen ahead/behind
                    int range = 2 * (last - first);
                    int step = isScrollingDown ? 1 : -1;
                    int origin = isScrollingDown ? first : last;
                    // With first 10 and last 15 the range is 10. Scrolling down enqueues rows 10
                    // to 19, and scrolling up enqueues rows 15 down to 6.
                    for (int i = 0; i < range; i++) {
                        int p = origin + (i * step);
                        if (p >= 0 && p < items.size()) {
                            MangaFile nearby = items.get(p);
                            String nearbyTag = "thum_" + nearby.path;
                            this.thumbnailCache.enqueue(nearbyTag, nearby.path, p);
                        }
                    }
                }

                // The bound row is always enqueued, even when one or zero rows are visible and no
                // prefetch ran.
                this.thumbnailCache.enqueue(tag, entry.path, position);
            }
        } else if (Arrays.binarySearch(MangaFile.archiveExts,
                entry.extension) >= 0) {
            // Recycled ImageViews keep the last scale type set on them, so these branches set it
            // explicitly.
            holder.icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            holder.icon.setImageResource(R.drawable.icon_zip_manga);
        } else {
            holder.icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
            holder.icon.setImageResource(R.color.hd_transparent);
        }
        holder.nameView.setText(entry.name);
    }

    /**
     * Results are kept only inside the visible window widened by its own height on each side. With
     * first 10 and last 15, only positions 5 to 20 are accepted. If last < first, nothing is laid
     * out and the result is dropped.
     */
    @Override
    public void onBitmapLoaded(String tag, Bitmap bitmap, int position) {
        // Verify bitmap is not null
        if (bitmap == null) return;

        // Ignore if too far outside the visible range
        int first = this.listView.getFirstVisiblePosition();
        int last = this.listView.getLastVisiblePosition();
        if (last < first) return;
        int range = (last - first);
        last += range;
        first -= range;
        if (position < first || position > last) return;

        // Release extra thumbnails
        for (int i = 0; i < this.items.size(); i++) {
            // Eviction scans from row 0 and stops once the cache holds at most three window
            // heights. It removes only rows outside the widened window.
            if (this.thumbnailCache.getCacheSize() > range * 3) {
                if (i < first || i > last) {
                    // Remove cached old thumbnails
                    MangaFile item = this.items.get(i);
                    String oldTag = "thum_" + item.path;
                    this.thumbnailCache.removeBitmap(oldTag);
                }
            } else {
                break;
            }
        }

        // Cache current thumbnail
        this.thumbnailCache.put(tag, bitmap);

        // Check if view is currently visible
        ImageView iv = (ImageView) this.findViewWithTag(tag);
        // This is null when no visible row carries the tag. The bitmap stays cached for the next
        // bind.
        if (iv != null) {
            iv.setImageBitmap(bitmap);
        }
    }

    /**
     * The first argument becomes the root that isSubPath compares against. The second is the
     * starting folder, and currentEntry is built from it. Call this before setup, because setup
     * loads currentEntry.
     */
    public void configure(String itemPath, String basePath, int type,
                          int fileTypes) {
        this.basePath = itemPath;
        this.currentPath = basePath;
        this.listType = type;
        this.filterFlags = fileTypes;

        // Create MangaFile object for initial directory
        currentEntry = new MangaFile(basePath);
    }

    /**
     * After this, scrollPositions is empty, so the range checks in goBack and the scroll listener
     * skip until setup rebuilds it.
     */
    public void reset() {
        if (this.items != null) this.items.clear();
        if (this.thumbnailCache != null) this.thumbnailCache.release();
        if (this.scrollPositions != null) this.scrollPositions.clear();
    }

    /**
     * Call once, after configure. It builds the adapter and list, sets navDepth to 1 with a single
     * scroll slot, and loads the starting folder.
     */
    public void setup() {
        // Data holder for the list
        this.items = new ArrayList<MangaFile>();

        // Adapter for the list
        this.adapter = new ViewLocalFileList.FileAdapter();

        // Initialize thumbnail loader
        this.thumbnailCache.setConfig(2, this);

        // Inflate UI from XML
        LayoutInflater inflater = LayoutInflater.from(this.getContext());
        View layout = inflater.inflate(R.layout.view_local_file_list,
                this, true);

        this.listView = (ListView) layout.findViewById(R.id.listview);
        this.listView.setAdapter(this.adapter);
        this.listView.setOnItemClickListener(new ViewLocalFileList.ItemClickListener());
        this.listView
                .setOnScrollListener(new ViewLocalFileList.ScrollListener());

        // Initialize navDepth and scroll positions: root folder navDepth=1, scrollPositions has 1 element
        this.navDepth = 1;
        this.scrollPositions = new ArrayList<Integer>();
        this.scrollPositions.add(0);

        this.reload();
    }

    /**
     * Does nothing at the root or while a load is running.
     */
    public void goBack() {
        if (this.isSubPath() && !this.isLoading()) {
            // Go to parent directory using stored navigation depth
            this.scrollPositions.remove(--this.navDepth);
            this.openFolder(this.currentEntry.getParent());

            // Restore scroll position
            if (1 <= this.navDepth && this.navDepth <= this.scrollPositions.size()) {
                int yPos = this.scrollPositions.get(this.navDepth - 1);
                this.pendingScrollYPos = yPos;
            }
        }
    }

    /**
     * The callback receives the new path and the previous one.
     */
    public void openFolder(MangaFile item) {
        // Save current folder before navigation
        String oldPath = this.currentPath;

        // Navigate to new folder
        this.currentPath = item.path;
        this.currentEntry = item;
        this.reload();

        // Notify callback of path change
        if (this.callback != null) {
            this.callback.onPathChanged(this.currentPath, oldPath);
        }
    }

    /**
     * With no flags set, nothing matches and every entry opens as a folder. A type counts only
     * when all of its flag bits are set. typeFlags and typeExtLists are parallel by index, and the
     * extension comparison is case-sensitive.
     */
    private boolean matchesFilter(MangaFile e) {
        // Ensure we have filters to apply
        if (this.filterFlags == 0) return false;

        // Check each filter type
        for (int i = 0; i < MangaFile.typeFlags.length; i++) {
            // Skip types that aren't in our filter
            if ((this.filterFlags & MangaFile.typeFlags[i]) != MangaFile.typeFlags[i]) {
                continue;
            }
            // Check if extension matches any in this type
            for (String ext : MangaFile.typeExtLists[i]) {
                if (ext.equals(e.extension)) {
                    return true;
                }
            }
        }

        // No matches
        return false;
    }

    public ListView getListView() {
        return this.listView;
    }

    public String getCurrentPath() {
        return this.currentPath;
    }

    public void setLocalFileListViewCallback(FileListCallback listener) {
        this.callback = listener;
    }

    /**
     * Trailing slashes are trimmed so "/sd/manga/" equals "/sd/manga". Any current path that
     * differs from the base and contains it anywhere counts as a subpath.
     */
    public boolean isSubPath() {
        // Normalize both paths before comparing
        String cleanCurrent = FileUtils.trimTrailingSlash(this.currentPath);
        String cleanBase = FileUtils.trimTrailingSlash(this.basePath);

        // Check if this is a subpath (not just equal but contains base)
        return !cleanCurrent.equals(cleanBase) && cleanCurrent.contains(cleanBase);
    }

    /**
     * This stays true until the task reaches FINISHED. It gates reload, goBack and item clicks.
     */
    private boolean isLoading() {
        // Check if we have finished loading yet
        return this.loadTask != null
                && this.loadTask.getStatus() != AsyncTask.Status.FINISHED;
    }

    /**
     * This assumes all rows have equal height. At first visible row 4 with height 100 and top -30,
     * it returns 430. It returns 0 when no rows exist.
     */
    private int getListViewScrollYPos() {
        View firstChid = this.listView.getChildAt(0);
        if (firstChid == null) return 0;
        int firstVisiblePos = this.listView.getFirstVisiblePosition();
        int top = firstChid.getTop();
        int itemH = firstChid.getHeight();
        return firstVisiblePos * itemH - top;
    }

    public void reload() {
        // Skip if a load is already running
        if (this.isLoading()) return;

        // Load contents from the file system
        this.loadTask = new ViewLocalFileList.FileListLoader();
        this.loadTask.executeTask(new Void[0]);
    }

    public void setListViewScrollYPos(int yPos) {
        // Assume all list items have equal height
        View firstChid = this.listView.getChildAt(0);
        if (firstChid != null) {
            int itemH = firstChid.getHeight();
            // This is the inverse of getListViewScrollYPos. A yPos of 430 with height 100 gives
            // position 4 and offset -30. The scroll is posted so it applies after the pending
            // layout. Nothing happens when no rows exist.
            final int position = (int) Math.floor(yPos / itemH);
            final int pixOff = (position * itemH) - yPos;

            // Apply the scroll position
            this.post(new Runnable() {
                public void run() {
                    ViewLocalFileList.this.listView.setSelectionFromTop(position, pixOff);
                }
            });
        }
    }

    /**
     * Lists the children of currentEntry using listType, then replaces the list contents and
     * scrolls back to the top, or to the saved offset when returning to a parent folder.
     */
    private class FileListLoader extends BaseAsyncTask {

        protected List<MangaFile> loadFiles(Void... params) {
            // currentEntry is read when the task runs, so it lists whichever folder was set last.
            MangaFile entry = ViewLocalFileList.this.currentEntry;
            return entry.listChildren(ViewLocalFileList.this.listType);
        }

        protected void showFiles(List<MangaFile> result) {
            super.onPostExecute(result);

            // Notify callback that loading has finished
            if (ViewLocalFileList.this.callback != null) {
                // onLoadFinished fires before items is replaced, so the callback still sees the
                // old list here.
                ViewLocalFileList.this.callback.onLoadFinished();
            }

            // Show file list
            ViewLocalFileList.this.items.clear();
            ViewLocalFileList.this.items.addAll(result);
            ViewLocalFileList.this.adapter.notifyDataSetChanged();

            // Reset currently selected item to the first item, then apply any saved offset
            final int yPos = ViewLocalFileList.this.pendingScrollYPos;
            ViewLocalFileList.this.pendingScrollYPos = 0;
            ViewLocalFileList.this.post(() -> {
                ViewLocalFileList.this.listView.setSelection(0);
                if (yPos > 0) ViewLocalFileList.this.setListViewScrollYPos(yPos);
            });
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return this.loadFiles((Void[]) params);
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void onPostExecute(Object result) {
            this.showFiles((List<MangaFile>) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Show start of loading
            if (ViewLocalFileList.this.callback != null) {
                ViewLocalFileList.this.callback.onLoadStart();
            }
        }
    }

    /**
     * Row ids are just positions.
     */
    class FileAdapter extends BaseAdapter {

        public int getCount() {
            return (ViewLocalFileList.this.items.size());
        }

        public Object getItem(int position) {
            return (ViewLocalFileList.this.items.get(position));
        }

        public long getItemId(int position) {
            return (position);
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewLocalFileList.ViewHolder holder;
            if (convertView == null) {
                holder = new ViewLocalFileList.ViewHolder();
                // attachToRoot must be false, because ListView adds rows itself and AdapterView
                // rejects addView.
                convertView = LayoutInflater.from(ViewLocalFileList.this.getContext()).inflate(
                        R.layout.item_local_manga_files, parent, false);
                holder.icon = (ImageView) convertView
                        .findViewById(R.id.iv_manga);
                holder.nameView = (TextView) convertView
                        .findViewById(R.id.tv_manga_name);
                holder.pathView = (TextView) convertView
                        .findViewById(R.id.tv_manga_path);
                // Only names are shown in this list.
                holder.pathView.setVisibility(View.GONE);

                convertView.setTag(holder);
            } else {
                holder = (ViewLocalFileList.ViewHolder) convertView.getTag();
            }

            ViewLocalFileList.this.bindItem(holder, position);
            return (convertView);
        }

    } // End class FileAdapter

    class ItemClickListener implements AdapterView.OnItemClickListener {
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            // Clicks are ignored while a load is running, so navigation cannot act on a list that
            // is being replaced.
            if (!ViewLocalFileList.this.isLoading()) {
                ViewLocalFileList.this.openEntry(position);
            }
        }
    }

    class ScrollListener implements AbsListView.OnScrollListener {

        public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {

        }

        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Save current scroll position for the current navigation depth when scrolling stops
            switch (scrollState) {
                case SCROLL_STATE_IDLE:
                    // Saves only when scrolling stops. The range check skips the write when
                    // scrollPositions has been cleared.
                    if (1 <= ViewLocalFileList.this.navDepth && ViewLocalFileList.this.navDepth <= ViewLocalFileList.this.scrollPositions.size()) {
                        ViewLocalFileList.this.scrollPositions.set(ViewLocalFileList.this.navDepth - 1, ViewLocalFileList.this.getListViewScrollYPos());
                    }
                    break;
            }
        }

    }

    class ViewHolder {
        public ImageView icon;
        public TextView nameView;
        public TextView pathView;
    }

    /**
     * onLoadStart fires before listing, and onPathChanged fires after the reload is requested.
     */
    public interface FileListCallback {

        void onItemOpened(MangaFile item);

        void onLoadStart();

        void onLoadFinished();

        void onPathChanged(String folderPath, String oldPath);
    }

}
