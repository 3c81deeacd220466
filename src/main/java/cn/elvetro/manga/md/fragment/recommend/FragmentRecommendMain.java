/*
 * Builds the home recommendation feed, turning each FeedPage's sections into ViewItem rows in the
 * inherited items list. In onCreate the subclass hooks make a LocalContentSource cache and a
 * ContentSource loader that wraps it. tryLoad waits until parentVisible, userVisible and
 * activityCreated are all true; it then renders the cached page first and calls reload. Later
 * pages come through requestData and appendData. loadedIds holds the section ids already shown, so
 * repeated sections are skipped until the list is rebuilt. A scroll listener reports the top row's
 * offset to a PositionListener, and an exposure tracker follows the lifecycle and visibility
 * changes.
 */
package cn.elvetro.manga.md.fragment.recommend;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import cn.elvetro.manga.logic.LinkLauncher;
import cn.elvetro.manga.logic.SettingsPrefs;
import cn.elvetro.manga.md.fragment.FragmentViewTracker;
import cn.elvetro.manga.md.fragment.PositionListener;
import cn.elvetro.manga.md.fragment.ToggleListener;
import cn.elvetro.manga.md.model.ResultHolder;
import cn.elvetro.manga.md.model.event.UserGuideFinishedEvent;
import cn.elvetro.manga.md.model.k.b.FeedItem;
import cn.elvetro.manga.md.model.k.b.FeedPage;
import cn.elvetro.manga.md.model.k.b.FeedSection;
import cn.elvetro.manga.md.model.k.b.ViewItem;
import cn.elvetro.manga.md.stat.MainRecommendEvent;
import cn.elvetro.manga.md.store.source.ContentSource;
import cn.elvetro.manga.md.store.source.LocalContentSource;
import cn.elvetro.manga.util.StatusBarUtils;
import cn.elvetro.manga.util.ViewUtils;
import cn.elvetro.wbk.ui.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class FragmentRecommendMain extends FragmentRecommendBase implements ToggleListener {
    /**
     * activityCreated, userVisible and parentVisible are the three gates that tryLoad checks; each
     * is set by its own callback, and each of those callbacks calls tryLoadDefault.
     */
    protected boolean activityCreated;
    protected boolean userVisible;
    /**
     * Set to true after the first load that passes the gates, so later visibility changes load
     * nothing unless tryLoad is called with refresh true.
     */
    protected boolean dataLoaded;
    private FragmentViewTracker exposureTracker;
    private PositionListener offsetListener;
    private LocalContentSource requestCache;
    private ContentSource dataSource;
    /**
     * Passed to dataSource.load by the next requestData and then reset to false, so it affects
     * exactly one request.
     */
    protected boolean refreshRequested = false;
    /**
     * Section ids already rendered; cleared whenever the list is rebuilt, so a page appended later
     * skips any section it repeats.
     */
    private Set<Integer> loadedIds = new HashSet<>();
    private boolean parentVisible = false;
    private ScrollListener scrollListener = new ScrollListener();

    /**
     * Converts scrolling into the distance the first row has moved up and forwards it through
     * notifyOffset on every scroll event.
     */
    private class ScrollListener extends RecyclerView.OnScrollListener {
        private View firstView;
        private int scrollOffset;

        ScrollListener() {
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // Because of short-circuiting, firstView is only looked up when position 0 is the
            // first visible item. If that row is off screen or not laid out, the offset is
            // Integer.MAX_VALUE; otherwise it is minus the row's top, so a top of -120 reports
            // 120.
            if (FragmentRecommendMain.this.layoutManager.findFirstVisibleItemPosition() != 0 || (this.firstView = FragmentRecommendMain.this.layoutManager.findViewByPosition(0)) == null) {
                this.scrollOffset = Integer.MAX_VALUE;
            } else {
                this.scrollOffset = -this.firstView.getTop();
            }
            FragmentRecommendMain.this.notifyOffset(this.scrollOffset);
        }
    }

    private void flushGroup(List<FeedItem> list, List<FeedItem> todo, int type) {
        if (!todo.isEmpty()) {
            if (type == 1) {
                list.addAll(todo);
            } else if (type == 2) {
                int len = todo.size();
                if (len >= 2) {
                    int round = (len / 2) * 2;
                    FeedItem[] items = todo.toArray(new FeedItem[len]);
                    Collections.addAll(list, Arrays.copyOfRange(items, 0, round));
                }
            } else if (type == 3) {
                int len = todo.size();
                if (len >= 3) {
                    int round = (len / 3) * 3;
                    FeedItem[] items = todo.toArray(new FeedItem[len]);
                    Collections.addAll(list, Arrays.copyOfRange(items, 0, round));
                }
            }
            todo.clear();
        }
    }

    /**
     * Turns each unseen section into view items appended to items. When the page has no successor,
     * an end item of typeFooter is added.
     */
    private void appendPage(FeedPage page) {
        int next = 0;
        if (page.sections != null && page.sections.length > 0) {
            while (true) {
                int index = next;
                if (index >= page.sections.length) {
                    break;
                }
                FeedSection section = page.sections[index];
                // A section id seen before is skipped, except for type 5, which is rendered again
                // each time it appears. The id is recorded even when the section has no items.
                if (!this.loadedIds.contains(Integer.valueOf(section.id)) || section.type == 5) {
                    this.loadedIds.add(Integer.valueOf(section.id));
                    if (section.items != null && section.items.length > 0) {
                        int length = section.items.length;
                        int sectionId = section.id;
                        if (section.type == 1) {
                            // Only the page's first section gets typePictureGrid. A later single-item
                            // section gets typeBanner.
                            if (index == 0) {
                                this.items.add(new ViewItem(typePictureGrid, section.count, section.items, sectionId));
                            } else if (length == 1) {
                                this.items.add(new ViewItem(typeBanner, section.count, section.items[0], sectionId));
                            } else {
                                this.items.add(new ViewItem(typeCarousel, section.count, section.items, sectionId));
                            }
                        } else if (section.type == 2) {
                            // Needs at least four items. Exactly the first four become
                            // typeCategory rows, with index i, followed by a spacer; with fewer
                            // than four items nothing is added.
                            if (section.items.length >= 4) {
                                for (int i = 0; i < 4; i++) {
                                    this.items.add(new ViewItem(typeCategory, section.count, section.items[i], sectionId, i));
                                }
                                this.items.add(new ViewItem(typeSpace, section.count, null));
                            }
                        } else if (section.type == 4) {
                            if (section.items.length > 0) {
                                // The title row is only added when the header has a non-empty
                                // title; the topic rows follow either way.
                                if (section.header != null && !TextUtils.isEmpty(section.header.title)) {
                                    this.items.add(new ViewItem(typeTitle, section.count, section.header, sectionId));
                                }
                                for (int i = 0; i < length; i++) {
                                    this.items.add(new ViewItem(typeTopic, section.count, section.items[i], sectionId));
                                }
                            }
                        } else if (section.type == 3) {
                            // Items are split into consecutive runs of equal type, and each run is
                            // trimmed by flushGroup. For example, types [2,2,2,3,3,3,1] give 2+3+1
                            // = 6 kept items, because the third type-2 item has no partner.
                            List<FeedItem> safeitems = new ArrayList<>();
                            List<FeedItem> todo = new ArrayList<>(3);
                            int lastType = 0;
                            FeedItem[] feedItemArr = section.items;
                            for (FeedItem item : feedItemArr) {
                                if (item.type != lastType) {
                                    flushGroup(safeitems, todo, lastType);
                                }
                                todo.add(item);
                                lastType = item.type;
                            }
                            flushGroup(safeitems, todo, lastType);
                            if (safeitems.size() > 0) {
                                if (section.header != null && !TextUtils.isEmpty(section.header.title)) {
                                    this.items.add(new ViewItem(typeTitle, section.count, section.header, sectionId));
                                }
                                // seq numbers each item within its run of equal type, restarting
                                // at 0; for example, types [2,2,3,3,3] get 0,1,0,1,2. flushGroup
                                // keeps only types 1 to 3, so every item matches one case of the
                                // switch.
                                int seq = 0;
                                int prevType = 0;
                                int itemsub = 0;
                                while (true) {
                                    int j = itemsub;
                                    if (j >= safeitems.size()) {
                                        break;
                                    }
                                    FeedItem item = safeitems.get(j);
                                    if (prevType == item.type) {
                                        seq++;
                                    } else {
                                        seq = 0;
                                    }
                                    switch (item.type) {
                                        case 1:
                                            this.items.add(new ViewItem(typeLandscape, section.count, item, sectionId, seq));
                                            break;
                                        case 2:
                                            this.items.add(new ViewItem(typeHalf, section.count, item, sectionId, seq));
                                            break;
                                        case 3:
                                            this.items.add(new ViewItem(typePortrait, section.count, item, sectionId, seq));
                                            break;
                                    }
                                    prevType = item.type;
                                    itemsub = j + 1;
                                }
                            }
                        } else if (section.type == 5 && section.items.length > 0) {
                            // Only the first item is shown, carrying section.kind in flags,
                            // followed by a typeSpace item.
                            ViewItem newview = new ViewItem(typeUserRecommend, section.count, section.items[0], section.id);
                            newview.flags = section.kind;
                            this.items.add(newview);
                            this.items.add(new ViewItem(typeSpace, section.count, null));
                        }
                    }
                }
                next = index + 1;
            }
        }
        // The footer is added whenever the page has no successor, even if it had no sections.
        if (!page.hasNext) {
            this.items.add(new ViewItem(typeFooter, 0, null));
        }
    }

    /**
     * Only vertical movement is reported; the x value is always 0.
     */
    private void notifyOffset(int scrollOffset) {
        if (this.offsetListener != null) {
            this.offsetListener.onScrollChanged(0, scrollOffset);
        }
    }

    /**
     * The cached page is shown only before the first load; refreshes that come later go straight
     * to reload.
     */
    private void loadIfReady() {
        if (!this.dataLoaded) {
            loadFromCache();
        }
        reload();
    }

    public abstract ContentSource createLoader(LocalContentSource localContentSource);

    public abstract LocalContentSource createRequest();

    public abstract String refresh();

    @Override
    protected void addEntry(int actionid, int type, int param, int flags) {
        // Sends the stat event with a trailing 1, where FragmentRecommendMore sends 2.
        new MainRecommendEvent(actionid, type, param, flags, 1).send();
    }

    @Override
    protected void addItem(int type, String link, String title, int actionid, int param, int flags) {
        // param becomes group_id and flags becomes item_id in the JSON extra. A JSONException is
        // ignored, which leaves the object without the keys not yet put.
        JSONObject jb = new JSONObject();
        try {
            jb.put("group_id", param);
            jb.put("item_id", flags);
        } catch (JSONException e) {
        }
        LinkLauncher.launchWithBundle(getActivity(), type, link, 51, jb.toString(), title, actionid);
    }

    @Override
    protected ResultHolder requestData(int pageno) {
        // A null page gives a null result. A non-zero code gives a holder with only code set and
        // null data, which appendData treats as a failure. refreshRequested is cleared whatever
        // the outcome.
        ResultHolder<FeedPage> ret = new ResultHolder<>();
        FeedPage page = this.dataSource.load(pageno, this.refreshRequested);
        this.refreshRequested = false;
        if (page != null) {
            ret.code = page.code;
            if (page.code == 0) {
                ret.hasMore = page.hasNext;
                ret.count = 1;
                ret.data = page;
            }
        } else {
            ret = null;
        }
        return ret;
    }

    public boolean tryLoad(boolean refresh) {
        // Returns false until all three gates are open, and afterwards unless refresh is true.
        // Whichever lifecycle or visibility callback opens the last gate triggers the load.
        if (!this.parentVisible || !this.userVisible || !this.activityCreated || (this.dataLoaded && !refresh)) {
            return false;
        }
        loadIfReady();
        this.dataLoaded = true;
        return true;
    }

    public boolean tryLoadDefault() {
        return tryLoad(false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The refresh spinner's start is pushed down by the toolbar height plus the status bar
        // height, added to its default start offset. Its end is shifted by the same total, so the
        // spinner appears below the toolbar area.
        int topMargin = getResources().getDimensionPixelOffset(R.dimen.toolbar_height) + StatusBarUtils.getStatusBarHeight(getContext()) + this.refreshLayout.getProgressViewStartOffset();
        this.refreshLayout.setProgressViewOffset(false, topMargin, this.refreshLayout.getProgressViewEndOffset() + topMargin);
        this.recyclerView.addOnScrollListener(this.scrollListener);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.activityCreated = true;
        tryLoadDefault();
    }

    @Override
    public void onVisible() {
    }

    public void setScrollCallback(PositionListener listener) {
        this.offsetListener = listener;
    }

    /**
     * Jumps to the top at once. The posted check runs later on the main thread: if row 0 is then
     * first, offset 0 is reported directly; otherwise a smooth scroll finishes the job.
     */
    public void scrollToTop() {
        this.recyclerView.scrollToPosition(0);
        this.recyclerView.post(() -> {
            if (this.layoutManager.findFirstVisibleItemPosition() == 0) {
                notifyOffset(0);
            } else {
                this.recyclerView.smoothScrollToPosition(0);
            }
        });
        reload();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserGuideFinishedEvent(UserGuideFinishedEvent event) {
        // Marks the next requestData as a refresh before reloading, so dataSource.load receives
        // true once.
        this.refreshRequested = true;
        reload();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The listener added in onViewCreated is removed here.
        this.recyclerView.removeOnScrollListener(this.scrollListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        // exposureTracker is created in onAttach, which precedes these lifecycle calls.
        this.exposureTracker.pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        this.exposureTracker.resume();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The tracker is tagged with the subclass's refresh() string and starts enabled only if
        // the parent is already visible.
        this.exposureTracker = new FragmentViewTracker(this, refresh());
        this.exposureTracker.setEnabled(this.parentVisible);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cache must exist before createLoader, which receives it. Both are made here, before
        // onActivityCreated can start a load.
        this.requestCache = createRequest();
        this.dataSource = createLoader(this.requestCache);
    }

    public void loadFromCache() {
        // Reads page 0 from the cache without refresh; renderPage ignores a null page or a
        // non-zero code, which leaves the list unchanged.
        renderPage(this.requestCache.load(0, false));
    }

    protected void renderPage(FeedPage page) {
        if (page != null && page.code == 0) {
            // Renders from scratch: clearing loadedIds lets every section of the cached page
            // appear.
            this.items.clear();
            this.loadedIds.clear();
            appendPage(page);
            this.adapter.notifyDataSetChanged();
            ViewUtils.nudgeScroll(this.recyclerView);
        }
    }

    @Override
    protected void appendData(ResultHolder rt, boolean clear) {
        // On failure only loadingMore is cleared. On success the list is cleared first if clear is
        // set, the page is appended, and its batchNum is stored in SettingsPrefs. The adapter is
        // notified in both cases.
        if (rt == null || rt.code != 0 || rt.data == null) {
            this.loadingMore = false;
        } else {
            if (clear) {
                this.items.clear();
                this.loadedIds.clear();
            }
            FeedPage page = (FeedPage) rt.data;
            appendPage(page);
            this.loadingMore = true;
            SettingsPrefs.getInstance().setMainUserRecommendPage(getContext(), page.batchNum);
        }
        this.adapter.notifyDataSetChanged();
        ViewUtils.nudgeScroll(this.recyclerView);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // exposureTracker is null before onAttach and recyclerView is null before the view exists,
        // so both are checked before use.
        if (this.exposureTracker != null) {
            this.exposureTracker.setVisible(isVisibleToUser);
        }
        super.setUserVisibleHint(isVisibleToUser);
        if (this.recyclerView != null) {
            ViewUtils.nudgeTranslation(this.recyclerView);
        }
        this.userVisible = isVisibleToUser;
        tryLoadDefault();
    }

    @Override
    public void onParentVisibilityChanged(boolean isParentVisible) {
        // The tracker is enabled only while the parent is visible, and the load gate is retried
        // with the new state.
        this.parentVisible = isParentVisible;
        if (this.exposureTracker != null) {
            this.exposureTracker.setEnabled(isParentVisible);
        }
        tryLoadDefault();
    }
}
