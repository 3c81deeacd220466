/*
 * Grid fragment that lists the comics of one category, set up through the arguments passed to
 * newInstance. Each requestData call fetches one page of 36 comics from ApiClient and reports the
 * raw response on the main thread to an attached activity that implements OnCategoryLoadListener.
 * It then turns each comic whose id is not already in details into a GridItem. details gains one
 * entry for each GridItem produced, in the same order, so a grid position indexes both lists. A
 * click maps the position back to details and opens the manga detail screen or the animated manga
 * screen, passing refer and referParam.
 */
package cn.elvetro.manga.md.fragment;

import android.os.Looper;
import android.os.Handler;
import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import cn.elvetro.manga.logic.ApiClient;
import cn.elvetro.manga.md.activity.ActivityAnimatedManga;
import cn.elvetro.manga.md.activity.ActivityMangaDetail;
import cn.elvetro.manga.md.model.ResultHolder;
import cn.elvetro.manga.md.model.d.ComicItem;
import cn.elvetro.manga.md.model.d.ComicSortedListResponse;
import cn.elvetro.wbk.ui.R;

import java.util.ArrayList;
import java.util.List;

public class FragmentCategoryDetail extends FragmentBaseItemGrid {
    private int func = 0;
    private int sort = 0;
    private String param = "";
    private int supportSort = 0;
    private boolean needRankIndex = false;
    private int refer = 0;
    private String referParam = "";
    private OnCategoryLoadListener loadListener;
    private String finishedTitleFormat = "%s";
    private String updateFormat = "%s";
    private List<ComicItem> details = new ArrayList<ComicItem>();

    /**
     * swipe_to_refresh, loading_type and show_error_box are put into the arguments but are not
     * read by this class.
     */
    public static FragmentCategoryDetail newInstance(int func, String param,
                                                     int supportSort, boolean needIndex, int sort, int refer, String referParam) {
        Bundle bundle = new Bundle();
        bundle.putInt("sort", sort);
        bundle.putInt("func", func);
        bundle.putString("param", param);
        bundle.putInt("support_sort", supportSort);
        bundle.putBoolean("needRankIndex", needIndex);
        bundle.putInt("refer", refer);
        bundle.putString("refer_param", referParam);
        bundle.putBoolean("swipe_to_refresh", false);
        bundle.putInt("loading_type", 2);
        bundle.putBoolean("show_error_box", true);

        FragmentCategoryDetail fragment = new FragmentCategoryDetail();
        fragment.setArguments(bundle);
        return fragment;
    }

    public interface OnCategoryLoadListener {
        public void onCategoryLoaded(FragmentCategoryDetail fragment, int page, ComicSortedListResponse data);
    }

    private void openMangaDetail(int mangaId) {
        ActivityMangaDetail.start(getActivity(), mangaId, this.refer, this.referParam);
    }

    private void openAnimatedManga(int mangaId) {
        ActivityAnimatedManga.launch(getActivity(), mangaId, this.refer, this.referParam);
    }

    @Override
    public void onItemClick(int position, GridItem item) {
        // Depends on details lining up with the grid positions.
        ComicItem detail = details.get(position);

        // These values come from the type mapping in requestData; viewType 0, used for an
        // unrecognised type, opens nothing.
        switch (item.viewType) {
            case 1:
            case 4:
                openMangaDetail(detail.id);
                break;
            case 2:
                openAnimatedManga(detail.id);
                break;
        }
    }

    @Override
    protected ResultHolder requestData(final int page) {
        final ComicSortedListResponse ret;
        ret = new ApiClient().getGroupItemsList(this.func, this.param, page, 36, supportSort, this.sort);

        if (loadListener != null) {
            // Posting to the main looper runs the listener on the UI thread, whichever thread
            // calls requestData.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    loadListener.onCategoryLoaded(FragmentCategoryDetail.this, page, ret);
                }
            });
        }

        ResultHolder r;
        r = new ResultHolder<List<GridItem>>();

        if (ret != null && ret.code == 0) {
            r.code = 0;
            r.hasMore = ret.hasNext;

            List<GridItem> gridItems = new ArrayList<GridItem>();
            if (ret.comics != null && ret.comics.length > 0) {
                for (ComicItem detail : ret.comics) {
                    // Skip comics that are already in the list
                    boolean newItem = true;

                    // A linear search over every comic kept so far, so each page costs time in
                    // proportion to the total already loaded.
                    if (details.isEmpty() == false) {
                        for (ComicItem d : details) {
                            if (d.id == detail.id) {
                                newItem = false;
                                break;
                            }
                        }
                    }

                    if (newItem == true) {
                        details.add(detail);

                        // Grid item type checked by onItemClick
                        int viewType = 0;
                        // The mapping is type 1 → 2 (animated), type 0 → 1 and type 2 → 4
                        // (detail); any other type stays 0.
                        if (detail.type == 1) {
                            viewType = 2;
                        } else if (detail.type == 0) {
                            viewType = 1;
                        } else if (detail.type == 2) {
                            viewType = 4;
                        }

                        String title = detail.name;
                        if (detail.finished == true) {
                            title = String.format(
                                    finishedTitleFormat,
                                    title);
                        }

                        if (needRankIndex == true) {
                            // details.size() already includes this comic, so it is the 1-based
                            // rank; for example, the third new comic becomes "3.Name". Skipped
                            // duplicates do not take a number.
                            title = details.size() + "." + title;
                        }

                        String subtitle = "";
                        if (TextUtils.isEmpty(detail.lastUpdate) == false) {
                            subtitle = String.format(
                                    updateFormat,
                                    detail.lastUpdate);
                        }

                        // The author becomes the description and the logo the cover, and items
                        // from this fragment are never highlighted.
                        GridItem gridItem = new GridItem(viewType, detail.id, detail.logo, title, detail.author,
                                subtitle, false);
                        gridItems.add(gridItem);
                    }
                }
            }

            r.data = gridItems;
            r.count = gridItems.size();
        }

        return r;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The listener is set only when the hosting activity implements the interface; otherwise
        // the callback is skipped.
        if (activity instanceof OnCategoryLoadListener) {
            loadListener = (OnCategoryLoadListener)activity;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These resource strings replace the plain "%s" defaults used for finished titles and
        // update subtitles.
        finishedTitleFormat = getString(R.string.detailFinishedTitle);
        updateFormat = getString(R.string.historyUpDate);

        Bundle bundle = this.getArguments();
        // Without arguments, every field keeps its default, for example func 0 and an empty param.
        if (bundle != null) {
            func = bundle.getInt("func", 0);
            param = bundle.getString("param", "");
            supportSort = bundle.getInt("support_sort", 0);
            needRankIndex = bundle.getBoolean("needRankIndex", false);
            sort = bundle.getInt("sort", 0);

            refer = bundle.getInt("refer", 0);
            referParam = bundle.getString("refer_param", "");
        }
    }
}
