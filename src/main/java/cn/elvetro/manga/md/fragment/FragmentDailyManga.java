/*
 * Shows one day's manga schedule as a vertical list inside a parent page. Results arrive as
 * ScheduleResultEvent on EventBus, and the page takes only its own day's cards into pendingItems.
 * commitIfVisible moves them into the displayed items only when this page and its parent fragment
 * are visible and the view has been created. It is retried on each of those changes.
 * Pull-to-refresh and scrollToTop ask the DayChangeListener to reload the day, and the next event
 * clears the spinner they show.
 */
package cn.elvetro.manga.md.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.elvetro.manga.md.activity.ActivityMangaDetail;
import cn.elvetro.manga.md.model.ComicCard;
import cn.elvetro.manga.md.model.order.ScheduleResultEvent;
import cn.elvetro.manga.md.stat.MainScheduleEvent;
import cn.elvetro.manga.ui.BukaBaseSupportFragment;
import cn.elvetro.manga.util.ViewUtils;
import cn.elvetro.wbk.ui.R;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FragmentDailyManga extends BukaBaseSupportFragment implements ToggleListener {
    /**
     * Index and day go into the arguments so onAttach can restore them when the system recreates
     * the fragment.
     */
    public static FragmentDailyManga newInstance(int index, int day) {
        Bundle args = new Bundle();
        args.putInt("index", index);
        args.putInt("day", day);
        FragmentDailyManga fragment = new FragmentDailyManga();
        fragment.setArguments(args);
        return fragment;
    }

    @BindView(R.id.swipe_refresh_layout)
    SwipeRefreshLayout swipeRefreshLayout;
    @BindView(R.id.recycler_view)
    RecyclerView recyclerView;

    private LinearLayoutManager layoutManager;
    private DayChangeListener dayListener;
    private Runnable refreshRunnable;
    private int index;
    private int day;
    /**
     * Buffer for the latest batch not yet shown; the adapter reads only items.
     */
    private List<ComicCard> pendingItems = new ArrayList<>();
    private List<ComicCard> items = new ArrayList<>();
    private DailyMangaAdapter adapter = new DailyMangaAdapter();
    private DailyRefreshListener refreshListener = new DailyRefreshListener();
    private View contentView;
    private FragmentViewTracker pageTracker;
    /**
     * userVisible and viewCreated, together with the parent's hint, are the conditions
     * commitIfVisible checks.
     */
    private boolean userVisible;
    private boolean viewCreated;
    /**
     * Last flag passed in by the parent; onAttach reapplies it to the newly made tracker.
     */
    private boolean refreshing = false;

    /**
     * Replaces the shown list wholesale and then empties the buffer; only the latest batch that
     * arrives before a commit is shown.
     */
    private void commitPendingItems() {
        items.clear();
        if (pendingItems != null && !pendingItems.isEmpty()) {
            items.addAll(pendingItems);
            adapter.notifyDataSetChanged();
            pendingItems.clear();
        }
    }

    private void notifyDayListener() {
        if (dayListener != null) {
            dayListener.onDayChanged(day);
        }
    }

    /**
     * Example: an event for this day arrives while the user is on another day's page, so
     * userVisible is false and the cards wait in pendingItems. When the page is swiped in,
     * setUserVisibleHint(true) commits them.
     */
    private void commitIfVisible() {
        Fragment parent = getParentFragment();
        if (userVisible && parent != null && parent.getUserVisibleHint() && viewCreated && hasPendingItems()) {
            commitPendingItems();
        }
    }

    private boolean hasPendingItems() {
        return !pendingItems.isEmpty();
    }

    public int getIndex() {
        return index;
    }

    public void initViews(View v) {
        ButterKnife.bind(this, v);
        recyclerView.setAdapter(adapter);
        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        swipeRefreshLayout.setOnRefreshListener(refreshListener);
    }

    public void setDayListener(DayChangeListener listener) {
        dayListener = listener;
    }

    /**
     * Replaces the buffer rather than appending to it. The list must not be null, or addAll throws
     * NullPointerException.
     */
    public void addPendingItems(List<ComicCard> items) {
        pendingItems.clear();
        pendingItems.addAll(items);
        commitIfVisible();
    }

    @Override
    public void onParentVisibilityChanged(boolean refreshing) {
        this.refreshing = refreshing;
        if(pageTracker != null) {
            pageTracker.setEnabled(refreshing);
        }
        commitIfVisible();
        if (recyclerView != null) {
            ViewUtils.nudgeScroll(recyclerView);
        }
    }

    public int getDay() {
        return day;
    }

    /**
     * Moves this page to another day. The old day's items are dropped; the new day's come through
     * addPendingItems.
     */
    public void setDay(int day) {
        this.day = day;
        // Writing the new day into the arguments keeps it across recreation, where onAttach reads
        // it back.
        getArguments().putInt("day", day);
        pendingItems.clear();
        items.clear();
        adapter.notifyDataSetChanged();
    }

    /**
     * Any runnable posted earlier and not yet run is removed first, so only the last requested
     * state is applied. For example, true then false in quick succession leaves the spinner off.
     */
    public void setRefreshing(final boolean refreshing) {
        if (swipeRefreshLayout != null) {
            if (refreshRunnable != null) {
                swipeRefreshLayout.removeCallbacks(refreshRunnable);
            }
            refreshRunnable = new Runnable() {
                @Override
                public void run() {
                    swipeRefreshLayout.setRefreshing(refreshing);
                }
            };
            swipeRefreshLayout.post(refreshRunnable);
        }
    }

    /**
     * Shows the spinner and asks the listener to reload this day; onScheduleResultEvent clears the
     * spinner.
     */
    public void scrollToTop() {
        ViewUtils.scrollToTop(recyclerView, layoutManager);
        setRefreshing(true);
        notifyDayListener();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Bundle args = getArguments();
        if (args != null) {
            index = args.getInt("index");
            day = args.getInt("day");
        }
        // The tracker's name includes the day read from the arguments at attach time.
        pageTracker = new FragmentViewTracker(this, "schedule_" + day);
        pageTracker.setEnabled(refreshing);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated and bound once and then reused, so bindings and listeners aren't
        // set twice.
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.fragment_daily_manga, container, false);
            initViews(contentView);
        }
        return contentView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        dayListener = null;
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        pageTracker.pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        pageTracker.resume();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onScheduleResultEvent(final ScheduleResultEvent msg) {
        setRefreshing(false);
        if (msg == null || msg.groups == null) {
            return;
        }
        List<ComicCard> items = msg.groups.get(day);
        addPendingItems(items);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Commits that arrived before the view existed were held back; this retries them.
        viewCreated = true;
        commitIfVisible();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        if (pageTracker != null) {
            pageTracker.setVisible(isVisibleToUser);
        }
        super.setUserVisibleHint(isVisibleToUser);
        // Stored before the commit attempt, which reads it.
        userVisible = isVisibleToUser;
        commitIfVisible();
        if (recyclerView != null) {
            ViewUtils.nudgeScroll(recyclerView);
        }
    }

    /**
     * Pulling down loads nothing here; it asks the listener that owns the data to reload this day.
     */
    private class DailyRefreshListener implements SwipeRefreshLayout.OnRefreshListener {
        @Override
        public void onRefresh() {
            notifyDayListener();
        }
    }

    private class DailyMangaAdapter extends RecyclerView.Adapter<MangaItemBaseHolder> {
        @Override
        public int getItemCount() {
            return items.size();
        }

        public MangaItemBaseHolder createHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.item_daily_manga, parent, false);
            return new ItemHolder(view);
        }

        @Override
        public void onBindViewHolder(MangaItemBaseHolder holder, int position) {
            bindHolder(holder, position);
        }

        public void bindHolder(MangaItemBaseHolder holder, int position) {
            holder.bind(position);
        }

        @Override
        public MangaItemBaseHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }
    }

    /**
     * Base holder with an empty bind, so the adapter can bind every row through one type.
     */
    private class MangaItemBaseHolder extends RecyclerView.ViewHolder {
        public MangaItemBaseHolder(View itemView) {
            super(itemView);
        }

        public void bind(int position) {
        }
    }

    class ItemHolder extends MangaItemBaseHolder {
        @BindView(R.id.layout)
        LinearLayout layout;
        @BindView(R.id.image)
        SimpleDraweeView image;
        @BindView(R.id.name)
        TextView name;
        @BindView(R.id.update)
        TextView update;
        @BindView(R.id.desc)
        TextView desc;

        public ItemHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }

        @Override
        public void bind(int position) {
            super.bind(position);
            // position indexes items, the committed list, not the pending buffer.
            ComicCard manga = items.get(position);
            layout.setTag(position);
            image.setImageURI(manga.cover);
            // A zero dimension would make the ratio infinite or NaN, so 2.0 is used instead.
            // Otherwise the ratio is width over height: 600 by 300 gives 2.0 and 300 by 400 gives
            // 0.75.
            if(manga.picWidth == 0 || manga.picHeight == 0) {
                image.setAspectRatio(2.0f);
            } else {
                image.setAspectRatio(1.0f * manga.picWidth / manga.picHeight);
            }
            name.setText(manga.title);
            update.setText(getString(R.string.historyUpDate,manga.lastUpdate));
            // Both branches set visibility because a recycled row may have hidden desc.
            if(TextUtils.isEmpty(manga.subtitle)) {
                desc.setVisibility(View.GONE);
            } else {
                desc.setVisibility(View.VISIBLE);
                desc.setText(manga.subtitle);
            }
        }

        @OnClick(R.id.layout)
        void onClickLayout(LinearLayout l) {
            // The tag is the position set in bind. This opens the detail screen for that card and
            // sends a schedule stat with the card's day and id.
            int pos = (int) l.getTag();
            ComicCard card = items.get(pos);
            ActivityMangaDetail.start(getContext(), card.mangaId, 56, null);
            new MainScheduleEvent(card.day,card.mangaId).send();
        }
    }

    /**
     * Called with this page's day when the user asks for a reload.
     */
    public interface DayChangeListener {
        public void onDayChanged(int day);
    }
}
