/*
 * Shows a paged rank list of comics. requestData asks ApiClient for 20 items per page, using the
 * func and param that newInstance stored and onCreate read back. appendData appends the items to
 * rankList, clearing it first on reload, and then refreshes the adapter. The adapter puts the
 * first three entries together in row 0 and gives each later entry its own landscape row. Both row
 * kinds store a rankList index in the clicked view's tag, and openRankItem turns that index into a
 * detail screen.
 */
package cn.elvetro.manga.md.fragment;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.elvetro.manga.logic.ApiClient;
import cn.elvetro.manga.logic.MangaLauncher;
import cn.elvetro.manga.md.model.d.ComicItem;
import cn.elvetro.manga.md.model.d.ComicSortedListResponse;
import cn.elvetro.manga.md.model.ResultHolder;
import cn.elvetro.wbk.ui.R;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class FragmentMonthlyTicketRank extends FragmentRecyclerView {

    public static final String TAG = FragmentMonthlyTicketRank.class.getSimpleName();

    private LinearLayoutManager layoutManager;

    private FragmentMonthlyTicketRank.RankAdapter adapter;
    /**
     * This list is shared by the adapter and all holders. Adapter positions are derived from it
     * rather than mapping one to one.
     */
    private List<ComicItem> rankList;

    public int func;
    public String param;

    /**
     * func and param are read back in onCreate and passed to every page request.
     */
    public static FragmentMonthlyTicketRank newInstance(int func, String param) {
        Bundle args = new Bundle();
        args.putInt("func", func);
        args.putString("param", param);
        args.putBoolean("swipe_to_refresh", true);
        args.putInt("loading_type", 1);
        args.putBoolean("show_error_box", true);
        args.putBoolean("show_empty_view", true);
        FragmentMonthlyTicketRank fragment = new FragmentMonthlyTicketRank();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * This holder is not a RecyclerView holder. Each one wraps one of the three cells inside the
     * top-three row.
     */
    class TopItemHolder {
        @BindView(R.id.layout)
        public ViewGroup layout;
        @BindView(R.id.cover)
        public SimpleDraweeView cover;
        @BindView(R.id.name)
        public TextView name;
        @BindView(R.id.update)
        public TextView lastUpdate;

        public TopItemHolder(View itemView) {
            ButterKnife.bind(this, itemView);
        }

        /**
         * index is a rankList index. When the list is shorter than that, the cell becomes
         * INVISIBLE, keeping its space, and its tag is cleared so clicks are ignored. For example,
         * with 2 entries, index 2 hides the third cell.
         */
        public void bind(int index) {
            if (index < rankList.size()) {
                ComicItem item = rankList.get(index);
                layout.setVisibility(View.VISIBLE);
                // The tag carries the rankList index to onMangaClick.
                layout.setTag(Integer.valueOf(index));
                cover.setImageURI(item.logo);
                name.setText(item.name);
                lastUpdate.setText(getString(R.string.historyUpDate, item.lastUpdate));
            } else {
                layout.setVisibility(View.INVISIBLE);
                layout.setTag(null);
            }
        }

        @OnClick(R.id.layout)
        void onMangaClick(View button) {
            Object tagObject = button.getTag();
            if (tagObject != null) {
                // This unboxes the Integer that bind stored. A null tag, meaning a hidden cell, is
                // skipped above.
                int index = (int)tagObject;
                openRankItem(index);
            }
        }
    }

    class RankViewHolder extends RecyclerView.ViewHolder {

        public RankViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * The base version does nothing. Each row kind overrides it and reads the adapter position
         * in its own way.
         */
        public void bind(int index) {

        }
    }

    class TopThreeHolder extends RankViewHolder {

        private List<TopItemHolder> topItems;

        public TopThreeHolder(View itemView) {
            super(itemView);
            topItems = new ArrayList<>();
            ViewGroup layout = (ViewGroup)itemView;
            // The top-three layout must have at least three children. Child i is wrapped by
            // topItems[i].
            for (int idx = 0; idx < 3; idx++) {
                topItems.add(new TopItemHolder(layout.getChildAt(idx)));
            }
        }

        @Override
        public void bind(int index) {
            for (int idx = 0; idx < 3; idx++) {
                // The index argument is ignored, because this row is only ever at position 0. The
                // children map to ranks as follows: child 0 shows entry 1 (second place), child 1
                // shows entry 0 (first place) and child 2 shows entry 2 (third place).
                int rankIndex = idx == 0 ? 1 : idx == 1 ? 0 : idx;
                topItems.get(idx).bind(rankIndex);
            }
        }
    }

    class LandscapeHolder extends RankViewHolder {

        @BindView(R.id.layout)
        public ViewGroup layout;

        @BindView(R.id.cover)
        public SimpleDraweeView cover;

        @BindView(R.id.name)
        public TextView name;

        @BindView(R.id.author)
        public TextView author;

        @BindView(R.id.update)
        public TextView lastUpdate;

        @BindView(R.id.rank)
        public TextView rank;

        public LandscapeHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }

        @Override
        public void bind(int index) {
            // Position 0 holds the top three, so position p maps to list index p + 2. Position 1
            // gives index 3, the fourth entry.
            index = index + 3 - 1;
            ComicItem item = rankList.get(index);
            layout.setTag(Integer.valueOf(index));
            cover.setImageURI(item.logo);
            name.setText(item.name);
            author.setText(item.author);
            lastUpdate.setText(getString(R.string.historyUpDate, item.lastUpdate));
            // The rank is shown 1-based and padded to at least two digits. Index 3 shows "04", and
            // index 99 shows "100".
            rank.setText(String.format(Locale.getDefault(), "%02d", index + 1));
        }

        @OnClick({R.id.layout})
        void onMangaClick(View button) {
            Object tagObject = button.getTag();
            if (tagObject != null) {
                int index = (int)tagObject;
                openRankItem(index);
            }
        }
    }

    private class RankAdapter extends RecyclerView.Adapter {

        private View inflateItem(ViewGroup parent, int layout) {
            return LayoutInflater.from(getContext()).inflate(layout, parent, false);
        }

        @Override
        public int getItemCount() {
            // 第一项是前三名, 其余项为其他三名之后
            int count = rankList.size();
            // Here is how the count works out. 0 entries give 0 rows. 1 to 3 entries give the
            // single top-three row. More entries give 1 + (count - 3) rows, so 20 entries give 18
            // rows.
            int itemCount = count == 0 ? 0 : (count <= 3 ? 1 : count - 3 + 1);
            return itemCount;
        }

        @Override
        public int getItemViewType(int position) {
            // Type 1 is the top-three row and type 2 is a landscape row. createHolder relies on
            // exactly these two values.
            return position == 0 ? 1 : 2;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        /**
         * An unknown viewType returns null, but getItemViewType only produces 1 or 2.
         */
        public FragmentMonthlyTicketRank.RankViewHolder createHolder(ViewGroup parent, int viewType) {
            RankViewHolder holder = null;
            if (viewType == 1) {
                holder = new TopThreeHolder(inflateItem(parent, R.layout.item_manga_rank_top3));
            } else if (viewType == 2) {
                holder = new LandscapeHolder(inflateItem(parent, R.layout.item_manga_rank_landscape));
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((FragmentMonthlyTicketRank.RankViewHolder)holder, position);
        }

        public void bindHolder(FragmentMonthlyTicketRank.RankViewHolder holder, int position) {
            holder.bind(position);
        }
    }

    public FragmentMonthlyTicketRank() {
        rankList = new ArrayList<>();
    }

    @Override
    protected int getPreloadCount() {
        // This returns an adapter position, not a list index: row 0 alone covers three entries.
        return layoutManager.findLastVisibleItemPosition();
    }

    @Override
    protected void appendData(ResultHolder result, boolean reload) {
        // A null result or a non-zero code leaves the list and adapter untouched.
        if (result != null && result.code == 0) {
            if (reload) {
                rankList.clear();
            }
            if (result.data != null) {
                // The cast relies on requestData having stored a ComicItem[] in data.
                Collections.addAll(rankList, (ComicItem[]) result.data);
            }

            // The adapter is notified even when data is null, so a reload with no data empties the
            // visible list.
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected ResultHolder requestData(int page) {
        ResultHolder holder = null;
        ComicSortedListResponse response = new ApiClient()
                .getGroupItemsDefault(
                        func, param, page, 20);
        // A null response produces a null holder, which appendData ignores.
        if (response != null) {
            holder = new ResultHolder();
            holder.code = response.code;
            holder.hasMore = response.hasNext;
            // When comics is null, data stays unset and appendData adds nothing.
            if (response.comics != null) {
                holder.data = response.comics;
                holder.count = response.comics.length;
            }
        }
        return holder;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            func = args.getInt("func");
            param = args.getString("param");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The layout manager and adapter are created here. getPreloadCount and appendData
        // dereference them, so both must run after this.
        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);

        adapter = new FragmentMonthlyTicketRank.RankAdapter();
        recyclerView.setAdapter(adapter);
    }

    private void openRankItem(int index) {
        // index is a rankList index taken from a view tag, not an adapter position.
        ComicItem item = rankList.get(index);
        MangaLauncher.openMangaDetail(getContext(), item.id, 54, null);
    }
}
