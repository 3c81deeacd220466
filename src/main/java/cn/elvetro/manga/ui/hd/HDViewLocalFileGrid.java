/*
 * Browses a local folder tree one level at a time in a grid whose column count follows the view
 * width. setArgs picks the root folder, listing mode and type filter. requestData lists the
 * current folder, and parseResult rebuilds items, putting an up row first when depth is above 0. A
 * click on the up row, or on an entry that fails the filter, changes depth; enterDir then swaps
 * the folder, reloads and reports the path change, while a matching entry goes to onFilePicked.
 * Image rows share thumbCache: bindItem queues loads near the visible rows, and onBitmapLoaded
 * caches results inside a window around them and pushes each to the view tagged with the same key.
 */
package cn.elvetro.manga.ui.hd;

import android.widget.AdapterView.OnItemClickListener;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import cn.elvetro.manga.util.DisplayUtil;
import cn.elvetro.manga.logic.MangaFile;
import cn.elvetro.manga.logic.PageInfo;
import cn.elvetro.manga.logic.ThumbnailLoader;
import cn.elvetro.manga.ui.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Grid that browses a local folder tree one directory at a time and shows image thumbnails through
 * ThumbnailLoader. When depth is above 0, row 0 is the "up" entry and real entries start at 1.
 */
public class HDViewLocalFileGrid extends HDViewAsyncBaseGrid implements ThumbnailLoader.LoadListener {
    /**
     * Rows shown by the adapter, where grid position i is items.get(i). When depth is above 0,
     * index 0 holds upDir and folder children start at 1. Created in reset and nulled in release.
     */
    private List<MangaFile> items;

    private FileAdapter adapter;
    private HDViewLocalFileGrid.ItemClickListener itemClickListener;
    private int columnCount;
    private int itemWidth;
    private int gridPadding;

    class ViewHolder {
        public ImageView icon;
        public TextView label;
    }

    class FileAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses recycled rows through the ViewHolder stored as the view tag. The up row is drawn
         * here, and every other row is drawn by bindItem.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            if(convertView==null)
            {
                holder=new ViewHolder();
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.hd_item_local_file,parent,false);
                holder.icon = convertView.findViewById(R.id.logo);
                holder.label = convertView.findViewById(R.id.name);
                convertView.setTag(holder);
            }else{
                holder=(ViewHolder)convertView.getTag();
            }

            if (depth > 0 && position == 0) {//返回上级
                holder.icon.setImageResource(R.drawable.hd_up_parent);
                holder.icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

                holder.label.setText(R.string.hd_up_parent);
            } else {
                bindItem(holder, position);
            }
            return convertView;
        }
    }

    /**
     * Row 0 counts as the up row only while depth is above 0. depth is lowered before enterDir
     * because parseResult reads it to decide whether the new listing gets an up row.
     */
    class ItemClickListener implements OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            if (depth > 0 && i == 0) {
                //返回上级
                depth--;
                enterDir(currentDir.getParent());
            } else {
                handleItemClick(i);
            }
        }
    }

    public HDViewLocalFileGrid(Context context) {
        super(context);
    }

    public HDViewLocalFileGrid(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HDViewLocalFileGrid(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Folder whose children requestData lists; set by setArgs and replaced by enterDir.
     */
    private MangaFile currentDir;
    private String currentPath;
    private String basePath;
    /**
     * Passed unchanged to listChildren on every load.
     */
    private int mode;
    private MangaFile upDir;
    /**
     * Bit set of MangaFile.typeFlags; 0 makes matchesFilter reject every entry.
     */
    private int filterMask;

    /**
     * oldPath is read before currentPath is overwritten so the callback gets both. currentDir must
     * be set before reload, since requestData lists it.
     */
    private void enterDir(MangaFile brMangaFile) {
        String oldPath = currentPath;
        currentPath = brMangaFile.path;
        currentDir = brMangaFile;

        reload();
        if (callback != null) {
            callback.onPathChanged(brMangaFile.path, oldPath);
        }
    }

    private ThumbnailLoader thumbCache = new ThumbnailLoader();
    /**
     * Guess of scroll direction: true when the row being bound is at or after the row bound just
     * before it.
     */
    private boolean scrollDown = true;
    private int lastPosition = 0;

    /**
     * Chooses the icon by entry kind. The extension checks use Arrays.binarySearch, so imageExts
     * and archiveExts must be sorted for a match to be found.
     */
    private void bindItem(ViewHolder holder, int position) {
        MangaFile item = items.get(position);
        if (item.isDirectory()) {
            holder.icon.setImageResource(R.drawable.hd_folder);
            holder.icon.setScaleType(ScaleType.CENTER_INSIDE);
        } else if (Arrays.binarySearch(MangaFile.imageExts, item.extension) >= 0) {
            // The same key names the cache entry, the load request and the ImageView tag, which
            // lets onBitmapLoaded find the view later.
            String tag = "thum_" + item.path;

            scrollDown = position >= lastPosition;
            lastPosition = position;

            int lastPos = getFirstVisiblePosition();
            int endPos = getLastVisiblePosition();

            // The tag is set on every bind, so a recycled view stops matching the key of the row
            // it showed before and a late bitmap for that row does not land on it.
            Bitmap bmp = thumbCache.getBitmap(tag);
            // 处理回收的view
            holder.icon.setTag(tag);
            if (bmp != null) {
                holder.icon.setImageBitmap(bmp);
                holder.icon.setScaleType(ScaleType.CENTER_CROP);
            } else {
                holder.icon.setImageResource(R.drawable.hd_pic);
                holder.icon.setScaleType(ScaleType.CENTER_INSIDE);

                // 预先加载附近的缩图
                if (endPos > lastPos) {
                    // tags covers visible positions from the first up to, but not including, the
                    // last, and out-of-range positions get an empty key. Example: first 10 and
                    // last 19 give 9 keys, for positions 10 to 18.
                    String[] tags = new String[endPos - lastPos];
                    for (int i = 0; i < tags.length; i++) {
                        int idx = lastPos + i;
                        tags[i] = (idx >= 0 && idx < items.size()) ? "thum_"+items.get(idx).path : "";
                    }

                    thumbCache.cancelRequests(tags);

                    // Queues twice the visible span in the scroll direction. With first 10 and
                    // last 19, num is 18: scrolling down queues 10 to 27, and scrolling up queues
                    // 19 down to 2. Indexes outside items are skipped.
                    int num = (endPos - lastPos) * 2;
                    int step = scrollDown ? 1 : -1;

                    int start = scrollDown ? lastPos : endPos;
                    for (int i = 0; i < num; i++) {
                        int idx = start + i * step;
                        if (idx >= 0 && idx < items.size()) {
                            MangaFile item1 = items.get(idx);
                            String tag1 = "thum_"+item1.path;

                            thumbCache.enqueue(tag1, item1.path, idx);
                        }
                    }
                }

                // The row itself is queued last, after any neighbours.
                thumbCache.enqueue(tag, item.path, position);
            }
        } else if (Arrays.binarySearch(MangaFile.archiveExts, item.extension) >= 0) {
            holder.icon.setImageResource(R.drawable.hd_compressed_file);
        } else {
            holder.icon.setImageResource(R.color.hd_transparent);
        }

        holder.label.setText(item.name);
    }

    /**
     * A type counts only when all of its flag bits are in filterMask, and the entry matches if its
     * extension equals one in that type's list. Example: with one type flag in the mask, only that
     * type's extensions match. A mask of 0 matches nothing.
     */
    private boolean matchesFilter(MangaFile i) {
        if (filterMask != 0) {
            for (int j = 0; j < MangaFile.typeFlags.length; j++) {
                if ((filterMask & MangaFile.typeFlags[j]) == MangaFile.typeFlags[j]) {
                    for (String dExt : MangaFile.typeExtLists[j]) {
                        if (dExt.equals(i.extension)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Any entry that fails matchesFilter, folder or not, is entered as a folder. depth rises
     * before enterDir so the new listing gets an up row.
     */
    private void handleItemClick(int position) {
        if (position >= 0 && position < items.size()) {
            MangaFile item = items.get(position);
            if (item == null) return;

            if (matchesFilter(item)) {
                if (callback != null) {
                    callback.onFilePicked(item);
                }
            } else {
                depth++;
                enterDir(item);
            }
        }
    }

    /**
     * Fits as many itemWidth cells as the width minus padding on both sides allows, clamped to
     * 3..5. Example: width 1280 px, padding 48 px and item 240 px give (1280 - 96) / 240 = 4.
     * Relies on reset having set itemWidth.
     */
    private void updateColumns() {
        int columns = (getWidth() - gridPadding * 2) / itemWidth;
        if (columns < 3) columns = 3;
        if (columns > 5) columns = 5;

        if (columnCount != columns) {
            columnCount = columns;
            setNumColumns(columnCount);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Runs on the first layout, when the old width is 0, and whenever the width changes. A
        // change of height alone is ignored.
        if (oldw == 0 || w != oldw) {
            updateColumns();
        }
    }

    /**
     * Empty because each folder is listed in one request, with no further pages.
     */
    @Override
    protected void loadMore() {
    }

    @Override
    protected Object requestData() {
        return currentDir.listChildren(mode);
    }

    @Override
    protected PageInfo parseResult(Object result) {
        // result is the list returned by requestData. items is cleared and refilled rather than
        // replaced, so the adapter keeps reading the same list.
        List<MangaFile> dirs = (List<MangaFile>) result;

        items.clear();
        if (depth > 0) {
            // 代表上级目录
            items.add(upDir);
        }
        items.addAll(dirs);

        PageInfo pageInfo = new PageInfo();
        pageInfo.selected = false;
        // The row count excludes the up entry; count 0 means the page loaded.
        pageInfo.rank = dirs.size();
        pageInfo.count = 0;

        return pageInfo;
    }

    public void onAttached() {
        // do nothing here
    }

    @Override
    public void onBitmapLoaded(String key, Bitmap b, int position) {
        // A failed load is dropped without caching.
        if (b == null) {
            return;
        }

        int lastPos = getFirstVisiblePosition();
        int endPos = getLastVisiblePosition();
        // Keeps a window of one visible span on each side of the screen. Example: first 10 and
        // last 19 give range 9 and window 1 to 28, so a bitmap for position 30 is discarded, not
        // cached. If the last visible position is below the first, nothing is done.
        if (endPos >= lastPos) {
            int range = endPos - lastPos;

            // 缓存尽量包含数屏幕的缩图
            int minPos = lastPos - range;
            int maxPos = endPos + range;
            if (position < minPos || position > maxPos) {
                return;
            }

            // 释放缓存
            for (int i = 0; i < items.size(); i++) {
                //超过定长后移除旧缩图
                if (thumbCache.getCacheSize() > range * 3) {
                    // Eviction runs only while the cache holds more than three spans of bitmaps.
                    // Rows are scanned from index 0, so entries before the window go before those
                    // after it, and the scan stops once the size is back within bounds. With range
                    // 0 (one visible row), every row outside the window is evicted.
                    if (i < minPos || i > maxPos) {
                        String k = "thum_"+items.get(i).path;
                        thumbCache.removeBitmap(k);
                    }
                } else {
                    break;
                }
            }

            // The new bitmap is cached after eviction, so this pass cannot remove it.
            thumbCache.put(key, b);

            // Finds the row still tagged with this key; if that view now shows another row,
            // nothing is updated.
            ImageView iv = findViewWithTag(key);
            if (iv != null) {
                iv.setImageBitmap(b);
                iv.setScaleType(ScaleType.CENTER_CROP);
            }
        }
    }

    /*********************************************************************
    //定义参数
    *********************************************************************/
    private Callback callback;

    /**
     * Must be called before the first load, since requestData lists currentDir. depth is not
     * changed here.
     */
    public void setArgs(String basePath, String root, int displayMode, int filterMask) {
        this.basePath = basePath;
        this.mode = displayMode;
        this.filterMask = filterMask;
        this.currentPath = root;

        this.currentDir = new MangaFile(root);
    }

    /*********************************************************************
    //生命周期
    *********************************************************************/
    private int depth = 0;

    @Override
    public void reset() {
        // Sizes in pixels for the current screen density; updateColumns reads both.
        itemWidth = DisplayUtil.dipToPx(120.0F, getContext());
        gridPadding = DisplayUtil.dipToPx(24.0F, getContext());

        adapter = new FileAdapter();
        items = new ArrayList<MangaFile>();
        // Placeholder row for the up entry. Its path is never opened, because clicks on row 0 use
        // currentDir.getParent instead.
        upDir = new MangaFile("up");

        // Registers this grid as the listener whose onBitmapLoaded receives finished thumbnails.
        thumbCache.setConfig(2, this);

        super.init(adapter);

        itemClickListener = new ItemClickListener();
        setOnGridItemClickListener(itemClickListener);
    }

    @Override
    public void release() {
        // Stops the thumbnail loader and drops the row list and adapter after the base class
        // release.
        super.release();
        if (thumbCache != null) {
            thumbCache.release();
            thumbCache = null;
        }

        if (items != null) {
            items.clear();
            items = null;
        }

        adapter = null;
    }

    /*********************************************************************
    //对外接口
    *********************************************************************/

    public String getCurrentPath() {
        return currentPath;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * onPathChanged follows every enterDir with the new and previous path. onFilePicked gets an
     * entry whose extension passed matchesFilter.
     */
    public interface Callback {
        void onPathChanged(String path, String oldPath);

        void onFilePicked(MangaFile op);
    }
}
