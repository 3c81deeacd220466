/*
 * Pages through the posts for one tag, fetched from ApiClient, into a lazily loading list of
 * ArticleItemView rows. requestData fetches a page starting at the held count, or at 0 on refresh,
 * and keeps the parsed page in tagList. onDataLoaded then merges that page into the tags list,
 * which backs getDataCount and bindItemHolder. Pictures load only while the list is not scrolling,
 * and again for on-screen rows once scrolling stops. The tag comes from arguments or saved state,
 * and the first load starts in onCreate.
 */
package cn.elvetro.manga.md.fragment;

import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import cn.elvetro.manga.logic.ApiClient;
import cn.elvetro.manga.md.model.PageResult;
import cn.elvetro.manga.md.model.PostEntry;
import cn.elvetro.manga.md.widget.ArticleItemView;
import cn.elvetro.wbk.ui.R;

import java.util.ArrayList;
import java.util.List;

public class FragmentTagList extends FragmentLazyLoadRecycler {
    private String tag;
    /**
     * Parsed page from the most recent request; null after a failed parse.
     */
    private PageResult tagList;
    protected List<PostEntry> tags = new ArrayList<>();

    static public Bundle newArguments(String tag) {
        Bundle bundle = new Bundle();
        bundle.putString("tag", tag);
        return bundle;
    }

    /**
     * Linear scan by post id, so merging a page costs held count times page size.
     */
    private boolean containsTag(PostEntry tag) {
        boolean contains = false;
        for (int i = 0; i < tags.size(); ++i) {
            if (tags.get(i).post.id == tag.post.id) {
                contains = true;
                break;
            }
        }
        return contains;
    }

    @Override
    protected RecyclerView.ViewHolder createItemHolder(ViewGroup viewGroup) {
        // Every row is given the fragment's tag.
        return createHolder(new ArticleItemView(getActivity(), null, 45, tag));
    }

    @Override
    protected void setItemOffsets(Rect outRect, int position) {
        // No spacing between rows.
        outRect.set(0, 0, 0, 0);
    }

    @Override
    protected void bindItemHolder(RecyclerView.ViewHolder holder, int position) {
        ArticleItemView itemView = (ArticleItemView)(holder.itemView);
        itemView.setDataSource(tags.get(position));
        // While scrolling, rows get their data but not their pictures; onScrollIdle loads them
        // later.
        if (!scrolling) {
            itemView.loadPictures();
        }
    }

    @Override
    protected void onDataLoaded(Result result, boolean append) {
        // Reads the tagList field set by the latest requestData, so this relies on being called
        // right after its own request. Posts already held are dropped by id, so overlapping pages
        // add nothing twice. The base class passes its refresh flag as append, so a refresh
        // replaces the held posts with the new page.
        if (result.code == 0) {
            if (append) {
                tags.clear();
            }
            for (int i = 0; i < tagList.items.size(); ++i) {
                PostEntry tag = tagList.items.get(i);
                if (!containsTag(tag)) {
                    tags.add(tag);
                }
            }
        }
        super.onDataLoaded(result, append);
    }

    @Override
    protected int getLoadMoreThreshold() {
        return layoutManager.findLastVisibleItemPosition();
    }

    @Override
    protected Result requestData(boolean refresh) {
        Result result = new Result();
        ApiClient client = new ApiClient();
        // Refresh starts at row 0; otherwise the next page starts at the held count, e.g. 40 held
        // posts request from row 40.
        int startRow = refresh ? 0 : getDataCount();
        tagList = PageResult.parse(client.getArticleTagItems(tag, startRow, 20));
        // A null parse marks failure with code -1 and leaves hasMore at its default.
        if (tagList != null) {
            result.code = 0;
            result.hasMore = tagList.hasNext;
        } else {
            result.code = -1;
        }
        return result;
    }

    @Override
    protected int getDataCount() {
        return tags.size();
    }

    @Override
    protected void onScrollIdle() {
        // Only attached children are visited, so only rows on screen load pictures.
        for (int i = 0; i < recyclerView.getChildCount(); ++i) {
            View child = recyclerView.getChildAt(i);
            if (child instanceof ArticleItemView) {
                ((ArticleItemView)child).loadPictures();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // Falls back to saved state when no arguments were set; onSaveInstanceState stores the tag
        // under the same key.
        if (bundle == null) {
            bundle = savedInstanceState;
        }
        if (bundle != null) {
            tag = bundle.getString("tag");
        }
        // Starts the first load as a non-refresh request.
        loadData(false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putAll(newArguments(tag));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        int topPadding = (int)(getResources().getDimension(R.dimen.top_bar_margin_bottom));
        recyclerView.setPadding(0, topPadding, 0, 0);
        recyclerView.setClipToPadding(false);
        recyclerView.setClipChildren(false);
        recyclerView.setBackgroundResource(R.color.bg_base);
    }
}
