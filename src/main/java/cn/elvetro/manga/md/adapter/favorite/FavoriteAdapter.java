/*
 * Backs the favorites screen's list: up to three recently read manga padded to full rows, then the
 * favorite manga in a computed order. Each submit method either queues a task on a single-thread
 * executor or, for an empty input, does nothing, so lastReadItems, favoriteItems, chapterNames and
 * submittedItems are changed by one worker thread, one task at a time. Most tasks edit those model
 * lists, then call sortFavorites and rebuildItems; rebuildItems diffs the new flat list against
 * submittedItems on the worker and posts the result to the main thread, which refills items and
 * dispatches the changes. Removing one manga through submitRemoval skips the diff and patches both
 * lists position by position.
 */
package cn.elvetro.manga.md.adapter.favorite;

import android.util.SparseArray;

import com.hannesdorfmann.adapterdelegates3.AdapterDelegatesManager;
import com.hannesdorfmann.adapterdelegates3.ListDelegationAdapter;

import cn.elvetro.manga.logic.BookshelfItem;
import cn.elvetro.manga.logic.MangaHistoryTable;
import cn.elvetro.manga.logic.UserMangaRecord;
import cn.elvetro.manga.md.image.ThreadUtils;
import cn.elvetro.manga.md.model.items.EmptyItem;
import cn.elvetro.manga.md.model.items.PlaceholderItem;
import cn.elvetro.manga.md.model.items.TitleItem;
import cn.elvetro.manga.md.model.items.Matchable;
import cn.elvetro.manga.md.model.items.SimpleRecord;
import cn.elvetro.manga.md.model.items.ThreadRecord;
import cn.elvetro.manga.ui.UnitFormatter;
import cn.elvetro.wbk.ui.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 我的收藏适配器
 */
public class FavoriteAdapter extends ListDelegationAdapter<List<Object>> implements FavoriteActions.FavoriteActionListener {
    /**
     * Single thread, so queued tasks run one after another in submission order and never touch the
     * model lists at the same time.
     */
    private ExecutorService executor;

    /**
     * The adapter's backing list; its contents change only inside runnables posted to the main
     * thread.
     */
    private List<Object> items = new ArrayList<>();
    /**
     * Worker-thread copy of the list last posted to the main thread, used as the diff base.
     */
    private List<Object> submittedItems = new ArrayList<>();
    /**
     * At most three recent-read records, rebuilt by each refresh.
     */
    private List<SimpleRecord> lastReadItems = new ArrayList<>();
    /**
     * Favorite records in display order; the favorites section of the flat list is rebuilt from
     * this.
     */
    private List<ThreadRecord> favoriteItems = new ArrayList<>();
    /**
     * Chapter names cached by manga ID, filled from downloads and read progress, so a later
     * refresh can set each record's summary.
     */
    private SparseArray<String> chapterNames = new SparseArray<>();

    public FavoriteAdapter() {
        AdapterDelegatesManager<List<Object>> delegatesManager = new AdapterDelegatesManager<>();
        // 列表类型定义
        delegatesManager.addDelegate(1, new EmptyAdapterDelegate());
        delegatesManager.addDelegate(2, new TitleAdapterDelegate());
        delegatesManager.addDelegate(3, new HistoryAdapterDelegate());
        delegatesManager.addDelegate(4, new FavoriteAdapterDelegate(this));
        delegatesManager.addDelegate(5, new PlaceholderAdapterDelegate());
        this.delegatesManager = delegatesManager;

        executor = Executors.newSingleThreadExecutor();
        // Registers the same list object that the main-thread runnables later clear and refill, so
        // the adapter sees those changes.
        setItems(items);
    }

    /**
     * 刷新列表，异步执行
     *
     * @param favoriteList 收藏列表
     * @param historyList  最近列表
     */
    public void submitRefresh(List<MangaHistoryTable.HistoryItem> favoriteList, List<MangaHistoryTable.HistoryItem> historyList) {
        // Queued even when both lists are empty; the rebuild then shows a single empty item.
        executor.submit(new RefreshListsTask(favoriteList, historyList));
    }

    private class RefreshListsTask implements Runnable {
        /**
         * The caller's lists are kept by reference and read only when the task runs on the worker.
         */
        private List<MangaHistoryTable.HistoryItem> favoriteList;
        private List<MangaHistoryTable.HistoryItem> historyList;

        public RefreshListsTask(List<MangaHistoryTable.HistoryItem> favoriteList, List<MangaHistoryTable.HistoryItem> historyList) {
            this.favoriteList = favoriteList;
            this.historyList = historyList;
        }

        @Override
        public void run() {
            refreshLists(favoriteList, historyList);
        }
    }

    /**
     * 更新下载记录
     *
     * @param downloadItems 下载项
     */
    public void submitDownloads(SparseArray<BookshelfItem> downloadItems) {
        // An empty array queues nothing. The array is handed over as is, and insertDownloaded
        // removes matched entries from it.
        if (downloadItems.size() > 0) executor.submit(new SubmitDownloadsTask(downloadItems));
    }

    private class SubmitDownloadsTask implements Runnable {
        private SparseArray<BookshelfItem> downloads;

        public SubmitDownloadsTask(SparseArray<BookshelfItem> downloads) {
            this.downloads = downloads;
        }

        @Override
        public void run() {
            insertDownloaded(downloads);
        }
    }

    /**
     * 更新漫画章节信息状态
     *
     * @param updateList 最新的漫画更新状态
     */
    public void submitChapterInfo(SparseArray<UserMangaRecord> updateList) {
        if (updateList.size() != 0) executor.submit(new UpdateChapterInfoTask(updateList));
    }

    private class UpdateChapterInfoTask implements Runnable {
        private SparseArray<UserMangaRecord> chapterInfos;

        public UpdateChapterInfoTask(SparseArray<UserMangaRecord> chapterInfos) {
            this.chapterInfos = chapterInfos;
        }

        @Override
        public void run() {
            applyChapterInfo(chapterInfos);
        }
    }

    /**
     * 更新章节阅读进度
     *
     * @param progressList 章节阅读进度
     */
    public void submitReadProgress(SparseArray<MangaHistoryTable.HistoryItem> progressList) {
        if (progressList.size() > 0) executor.submit(new ReadProgressTask(progressList));
    }

    private class ReadProgressTask implements Runnable {
        private SparseArray<MangaHistoryTable.HistoryItem> progress;

        public ReadProgressTask(SparseArray<MangaHistoryTable.HistoryItem> progress) {
            this.progress = progress;
        }

        @Override
        public void run() {
            applyReadProgress(progress);
        }
    }

    /**
     * 判断是否含有漫画收藏
     *
     * @return true-有，false-无
     */
    public boolean hasFavoriteItems() {
        // Scans from the end because the favorites section is appended after the recent-read
        // section.
        for (int i = this.items.size() - 1; i >= 0; i--) {
            Object item = items.get(i);
            if (item instanceof ThreadRecord) {
                return true;
            }
        }
        return false;
    }

    /**
     * 提交删除我的收藏
     *
     * @param mid 漫画ID
     */
    public void submitRemoval(int mid) {
        executor.submit(new RemoveItemTask(mid));
    }

    @Override
    public void removeFavorite(int mid) {
        // Called by FavoriteActions once a removal has synced; it only queues the work.
        submitRemoval(mid);
    }

    /**
     * 提交移除收藏ID
     *
     * @param favoriteList 收藏ID
     */
    public void submitRemovedIds(List<Integer> favoriteList) {
        if (!favoriteList.isEmpty())
            executor.submit(new RemoveFavoritesTask(favoriteList));
    }

    private class RemoveFavoritesTask implements Runnable {
        private List<Integer> ids;

        public RemoveFavoritesTask(List<Integer> ids) {
            this.ids = ids;
        }

        @Override
        public void run() {
            removeFavoritesByIds(ids);
        }
    }

    /**
     * 获取收藏ID列表
     *
     * @return 收藏ID列表
     */
    public int[] getFavoriteIds() {
        // Sized to the whole list, then trimmed to the count found; eight rows holding two
        // ThreadRecords give an array of length 2, in display order.
        int[] list = new int[this.items.size()];
        int idx = 0;
        for (Object item : this.items) {
            if (item instanceof ThreadRecord) {
                list[idx] = ((ThreadRecord) item).threadId;
                idx++;
            }
        }

        int[] final_list = new int[idx];
        System.arraycopy(list, 0, final_list, 0, idx);
        return final_list;
    }

    /**
     * 按照章节阅读进度进行排序
     */
    class ReadProgressComparator implements Comparator {
        /**
         * Compares the ratios w1/h1 and w2/h2 by cross-multiplying, so no division is needed. For
         * example, w1=3, h1=2, w2=2, h2=2 gives 6 against 4. Pairs with w equal to h sort after
         * the others; otherwise the order is descending.
         */
        public int compareByArea(ThreadRecord v1, ThreadRecord v2) {
            // Adding 1 means a low word of 0 still gives a factor of 1.
            int w1 = UnitFormatter.lowWord(v1.getReplyCount()) + 1;
            int h1 = UnitFormatter.lowWord(v1.getStatusValue()) + 1;

            int w2 = UnitFormatter.lowWord(v2.getReplyCount()) + 1;
            int h2 = UnitFormatter.lowWord(v2.getStatusValue()) + 1;

            int area1 = w1 * h2;
            int area2 = w2 * h1;
            if (area1 == area2) return 0;

            // Example: w1=h1=3 and w2=2, h2=4 give areas 12 and 6; only the first pair has w equal
            // to h, so 1 is returned and it sorts later.
            if ((w1 == h1) != (w2 == h2)) {
                return w1 == h1 ? 1 : -1;
            } else {
                return Integer.compare(area2, area1);
            }
        }

        @Override
        public int compare(Object lhs, Object rhs) {
            // Raw Comparator, so anything but a ThreadRecord would fail this cast; sortFavorites
            // passes only ThreadRecords.
            ThreadRecord v1 = (ThreadRecord) lhs;
            ThreadRecord v2 = (ThreadRecord) rhs;
            return compareByArea(v1, v2);
        }

        @Override
        public boolean equals(Object object) {
            return false;
        }
    }

    private void removeFavoritesByIds(List<Integer> favoriteList) {
        boolean modified = false;
        // A set makes each lookup cheap and duplicate IDs harmless; sorting and rebuilding happen
        // only if something was removed.
        Set<Integer> idset = new HashSet<>();
        idset.addAll(favoriteList);

        for (Iterator<ThreadRecord> it = favoriteItems.iterator(); it.hasNext(); ) {
            ThreadRecord item = it.next();
            if (idset.contains(item.threadId)) {
                modified = true;
                it.remove();
            }
        }

        if (modified) {
            sortFavorites();
            rebuildItems();
        }
    }

    private void refreshLists(List<MangaHistoryTable.HistoryItem> favoriteList, List<MangaHistoryTable.HistoryItem> historyList) {
        // 更新最近浏览
        this.lastReadItems.clear();
        // Only the first three history entries are kept, each stamped with its index as order.
        int maxItem = 3;
        for (int i = 0, size = historyList.size(); i < size && i < maxItem; i++) {
            MangaHistoryTable.HistoryItem historyItem = historyList.get(i);
            SimpleRecord record = new SimpleRecord(historyItem);
            record.selected = true;
            record.order = i;
            this.lastReadItems.add(record);
        }

        // 更新我的收藏
        this.favoriteItems.clear();
        for (int i = 0; i < favoriteList.size(); i++) {
            MangaHistoryTable.HistoryItem item = favoriteList.get(i);
            ThreadRecord record = new ThreadRecord(item);

            // Null when no chapter name has been cached for this ID yet.
            String chapterName = chapterNames.get(record.threadId);
            record.setSummary(chapterName);
            record.visible = false;

            this.favoriteItems.add(record);
        }

        // 重新构建内容
        sortFavorites();
        rebuildItems();
    }

    /**
     * 添加下载的漫画列表
     *
     * @param downloadItems 下载的漫画列表
     */
    private void insertDownloaded(SparseArray<BookshelfItem> downloadItems) {
        // Downloads already among the favorites update the existing record, cache its chapter name
        // and are removed from the array, so the second loop sees only new manga.
        for (ThreadRecord record : this.favoriteItems) {
            int idx = downloadItems.indexOfKey(record.threadId);
            if (idx < 0) continue;

            BookshelfItem bookshelfItem = downloadItems.valueAt(idx);
            record.updateFromDetail(bookshelfItem);
            chapterNames.put(bookshelfItem.mid, bookshelfItem.pname);
            downloadItems.removeAt(idx);
        }

        for (int i = 0; i < downloadItems.size(); i++) {
            BookshelfItem bookshelfItem = downloadItems.valueAt(i);
            ThreadRecord record = new ThreadRecord(bookshelfItem);
            record.visible = false;

            // 下载的漫画加入到最前
            chapterNames.append(bookshelfItem.mid, bookshelfItem.pname);
            // Each new manga is inserted at index 0, so new ones sit in reverse array order until
            // sortFavorites reorders them.
            this.favoriteItems.add(0, record);
        }

        // 重新构建内容
        sortFavorites();
        rebuildItems();
    }

    /**
     * 更新漫画的章节阅读状态
     *
     * @param updateList 最新的漫画更新状态
     */
    private void applyChapterInfo(SparseArray<UserMangaRecord> updateList) {
        // Matching records are updated; the sort and rebuild run even when no ID matched.
        for (ThreadRecord record : this.favoriteItems) {
            int idx = updateList.indexOfKey(record.threadId);
            if (idx >= 0) {
                UserMangaRecord updateItem = updateList.valueAt(idx);
                record.updateFromStatus(updateItem);
            }
        }

        // 重新构建内容
        sortFavorites();
        rebuildItems();
    }

    /**
     * 更新章节阅读进度
     *
     * @param progressList 章节阅读进度
     */
    private void applyReadProgress(SparseArray<MangaHistoryTable.HistoryItem> progressList) {
        boolean modified = false;
        for (int i = 0; i < this.favoriteItems.size(); i++) {
            ThreadRecord record = this.favoriteItems.get(i);
            int idx = progressList.indexOfKey(record.threadId);
            if (idx >= 0) {
                MangaHistoryTable.HistoryItem item = progressList.valueAt(idx);
                // applyNetworkUpdate is the left operand, so it still runs for every match after
                // modified is already true.
                if (record.applyNetworkUpdate(item) || modified) {
                    modified = true;
                }

                // 保留章节的显示情况
                chapterNames.put(record.threadId, item.reserved);
            }
        }

        // 需要重新排序，并重建界面
        if (modified) {
            // Reached only when at least one record reported a change; the names cached above are
            // read later by refreshLists, not by this rebuild.
            sortFavorites();
            rebuildItems();
        }
    }

    /**
     * Works on the worker thread's copy of the displayed list. Each removal or change position
     * is captured and posted to the main thread.
     */
    private void removeItem(int mid) {
        boolean deleted = false;
        // position tracks the index in submittedItems, which matches the index in the main
        // thread's list.
        int position = 0;
        for (Iterator<Object> iterator = submittedItems.iterator(); iterator.hasNext(); position++) {
            Object item = iterator.next();
            if (item instanceof ThreadRecord) {
                ThreadRecord threadRecord = (ThreadRecord) item;
                if (deleted) {
                    // 删除成功后，后面所有的顺序号都要减一，这样排序后才不错
                    threadRecord.order--;
                    final int finalPosition = position;
                    ThreadUtils.runOnMainThread(() -> notifyItemChanged(finalPosition, new ChangePayload()));
                } else if (threadRecord.threadId == mid) {
                    // Removing from the worker copy here and from items at the same index in the
                    // posted runnable keeps both lists aligned without a diff; the record also
                    // leaves favoriteItems below, so later rebuilds do not bring it back.
                    iterator.remove();
                    deleted = true;
                    // position is then decremented so the loop's increment lands on the next
                    // item's new index: removing B at 1 from A, B, C checks C at position 1.
                    final int finalPosition = position;
                    ThreadUtils.runOnMainThread(() -> {
                        items.remove(finalPosition);
                        notifyItemRemoved(finalPosition);
                    });

                    // 调整下标
                    position--;

                    // 移除本地列表中该项
                    this.favoriteItems.remove(threadRecord);
                }
            }
        }
    }

    private void sortFavorites() {
        // Records with favorite set always go last. The others are split into firstOnly,
        // secondOnly and mixValue, and only firstOnly is sorted.
        List<ThreadRecord> finishList = new ArrayList<>();
        List<ThreadRecord> firstOnly = new ArrayList<>();
        List<ThreadRecord> secondOnly = new ArrayList<>();
        List<ThreadRecord> mixValue = new ArrayList<>();
        List<ThreadRecord> favoriteList = new ArrayList<>();
        for (ThreadRecord item : this.favoriteItems) {
            if (item.favorite) {
                // 放在最后
                favoriteList.add(item);
            } else {
                int reply = item.getReplyCount();
                int rf = UnitFormatter.highWord(reply);

                int status = item.getStatusValue();
                int sf = UnitFormatter.highWord(status);

                // Example: high words 1 and 1 with low words 5 and 3 go to secondOnly; high words
                // 1 and 2 go to firstOnly whatever the low words; a high word of 0 or 3 on either
                // side goes to mixValue.
                if ((rf == 1 || rf == 2) && (sf == 1 || sf == 2)) {
                    int r = UnitFormatter.lowWord(reply);
                    int s = UnitFormatter.lowWord(status);
                    if (rf == sf && r >= s) {
                        secondOnly.add(item);
                    } else {
                        firstOnly.add(item);
                    }
                } else {
                    mixValue.add(item);
                }
            }
        }


        // 按照阅读进度排序
        Collections.sort(firstOnly, new ReadProgressComparator());


        // 重新排序
        List<ThreadRecord> threads = new ArrayList<>();
        // Collections.sort is stable, so records the comparator treats as equal keep their earlier
        // order; the buckets are then joined in this fixed order.
        threads.addAll(firstOnly);
        threads.addAll(secondOnly);
        threads.addAll(mixValue);
        threads.addAll(favoriteList);

        this.favoriteItems.clear();
        this.favoriteItems.addAll(threads);
    }

    private void rebuildItems() {
        List<Object> items = new ArrayList<>();
        // With no recent reads and no favorites, the list is a single EmptyItem.
        if (lastReadItems.isEmpty() && favoriteItems.isEmpty()) {
            items.add(new EmptyItem());
        } else {
            if (!this.lastReadItems.isEmpty()) {
                // 最近浏览
                TitleItem headerState = new TitleItem();
                headerState.titleRes = R.string.last_read;
                headerState.showMore = true;
                headerState.moreTextRes = R.string.more;
                headerState.linkType = 29;
                headerState.hidden = true;
                items.add(headerState);

                // 加入所有最近浏览
                items.addAll(lastReadItems);

                // 控制一行三个
                if ((lastReadItems.size() % 3) != 0) {
                    // Pads to a multiple of three: one recent item adds two placeholders, two add
                    // one, three add none.
                    int count = 3 - lastReadItems.size() % 3;
                    for (int i = 0; i < count; i++) {
                        PlaceholderItem record = new PlaceholderItem();
                        record.pinned = true;
                        items.add(record);
                    }
                }

            }

            if (!favoriteItems.isEmpty()) {
                // 我的收藏
                TitleItem headerState = new TitleItem();
                headerState.titleRes = R.string.my_favorite;
                headerState.showMore = false;
                headerState.hidden = false;
                // Expanded only when this header is the first row, that is when no recent-read
                // section comes before it.
                headerState.expanded = items.isEmpty();
                items.add(headerState);

                // 重新刷新下排序号
                boolean favoritable = false;
                for (int i = 0; i < favoriteItems.size(); i++) {
                    ThreadRecord threadRecord = favoriteItems.get(i);
                    // Orders are renumbered from 0 after every sort; removeItem later shifts them
                    // down without a rebuild.
                    threadRecord.order = i;

                    // Becomes true once any record is locked and stays true.
                    if (favoritable || threadRecord.locked) {
                        favoritable = true;
                    }
                }

                // 有需要突出显示的收藏时，标题栏显示入口
                if (favoritable) {
                    headerState.showMore = true;
                    headerState.selectable = true;
                    headerState.moreTextRes = R.string.all_new_favorites;
                    headerState.linkType = 31;
                }

                items.addAll(favoriteItems);
            }
        }

        // 更新列表到界面
        updateItems(submittedItems, items);
        // A separate copy, so removeItem's later edits on the worker do not change the list posted
        // to the main thread.
        submittedItems = new ArrayList<>(items);
    }

    /**
     * 使用差异比较更新内容
     *
     * @param oldList 原来的列表
     * @param newList 新的列表
     */
    private void updateItems(List<Object> oldList, List<Object> newList) {
        // 在后台线程计算差异，然后在主线程只更新发生变化的位置
        final android.support.v7.util.DiffUtil.DiffResult result = android.support.v7.util.DiffUtil.calculateDiff(new android.support.v7.util.DiffUtil.Callback() {

            @Override
            public int getOldListSize() {
                return oldList.size();
            }

            @Override
            public int getNewListSize() {
                return newList.size();
            }

            @Override
            public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
                Object oldItem = oldList.get(oldItemPosition);
                Object newItem = newList.get(newItemPosition);
                // Items implementing Matchable decide identity themselves; anything else counts as
                // the same item only when it is the same object.
                if (oldItem != null && oldItem instanceof Matchable) {
                    return ((Matchable) oldItem).matches(newItem);
                }

                return oldItem == newItem;
            }

            @Override
            public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                Object oldItem = oldList.get(oldItemPosition);
                Object newItem = newList.get(newItemPosition);
                // Uses the items' own equals; a false result makes that row rebind.
                return oldItem.equals(newItem);
            }
        });

        // The diff runs on the worker, and only the list swap and dispatch happen here, so the
        // adapter's list and its notifications change together on the main thread.
        ThreadUtils.runOnMainThread(() -> {
            items.clear();
            items.addAll(newList);
            result.dispatchUpdatesTo(this);
        });
    }


    /**
     * Queued by submitRemoval, so it runs after any refresh or update task submitted earlier.
     */
    private class RemoveItemTask implements Runnable {
        private int mid;

        public RemoveItemTask(int mid) {
            this.mid = mid;
        }

        @Override
        public void run() {
            removeItem(mid);
        }
    }
}
