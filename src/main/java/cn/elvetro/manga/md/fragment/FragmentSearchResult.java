/*
 * Shows the paged result grid for one search keyword and opens the tapped item. onCreate reads the
 * arguments built by newInstance and moves the keyword to the front of the saved search history.
 * requestData, which per its own comment runs on a worker thread, fetches a page of 36 and hands
 * the raw response to the host listener on the UI thread. It also reports the outcome to
 * StatEvents and turns new exhibitions and comics into GridItems. Each added entry is appended to
 * results in grid order, so onItemClick can index it by position.
 */
package cn.elvetro.manga.md.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import cn.elvetro.manga.logic.ApiClient;
import cn.elvetro.manga.logic.Goods;
import cn.elvetro.manga.logic.StatEvents;
import cn.elvetro.manga.logic.SettingsPrefs;
import cn.elvetro.manga.logic.NetworkState;
import cn.elvetro.manga.md.activity.ActivityAnimatedManga;
import cn.elvetro.manga.md.activity.ActivityComicShow;
import cn.elvetro.manga.md.activity.ActivityMangaDetail;
import cn.elvetro.manga.md.model.ResultHolder;
import cn.elvetro.manga.md.model.d.ComicItem;
import cn.elvetro.manga.md.model.d.Exhibition;
import cn.elvetro.manga.md.model.d.RecommendResponse;
import cn.elvetro.manga.util.DateFormatter;
import cn.elvetro.wbk.ui.R;

import java.util.ArrayList;
import java.util.List;

public class FragmentSearchResult extends FragmentBaseItemGrid {
    public static final String TAG = FragmentSearchResult.class.getName();
    /**
     * Set in onAttach when the host implements SearchResultListener, and cleared on detach.
     */
    private SearchResultListener listener;

    private String searchKeyword = "";
    private int searchType = 13;
    private boolean needRecom = false;
    private int refer = 0;
    private String referParam = "";
    /**
     * Raw data of every item added so far across pages, in grid order. It is used for click lookup
     * and deduplication.
     */
    private List<Object> results = new ArrayList<>();

    /**
     * The search-related keys are read back in onCreate with the same defaults the fields start
     * with.
     */
    public static FragmentSearchResult newInstance(String keyword, int searchType, boolean needRecom, int refer, String referParam) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("swipe_to_refresh", false);
        bundle.putInt("loading_type", 2);
        bundle.putBoolean("show_error_box", true);
        bundle.putString("search_key", keyword);
        bundle.putInt("search_type", searchType);
        bundle.putBoolean("need_recom", needRecom);
        bundle.putInt("refer", refer);
        bundle.putString("refer_param", referParam);
        FragmentSearchResult fragment = new FragmentSearchResult();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            searchKeyword = args.getString("search_key", "");
            searchType = args.getInt("search_type", 13);
            needRecom = args.getBoolean("need_recom", false);
            refer = args.getInt("refer", 0);
            referParam = args.getString("refer_param", "");
        }

        //将关键字放入搜索历史
        List<String> keys = SettingsPrefs.getInstance().getSearchHistoryKeys(getContext());
        // Moves the keyword to the front, removing only its first earlier copy. History [a, b, c]
        // with keyword b becomes [b, a, c]; a new keyword just grows the list by one.
        for (int i = 0; i < keys.size(); i++) {
            if (keys.get(i).equals(searchKeyword)) {
                keys.remove(i);
                break;
            }
        }
        keys.add(0, searchKeyword);
        SettingsPrefs.getInstance().setSearchHistoryKeys(getContext(), keys);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView.setBackgroundResource(R.color.bg_base);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof SearchResultListener) {
            listener = (SearchResultListener) activity;
        }
    }

    /**
     * The host is called through onSearchResultAttached before the reference is dropped. Requests
     * finishing afterwards then find a null listener and skip the UI callback.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        if (listener != null) {
            listener.onSearchResultAttached(this);
        }
        listener = null;
    }

    /**
     * Passes refer and referParam through unchanged, next to the goods and category ids.
     */
    private void openComicShow(int goodsId, int categaoryId) {
        Intent intent = new Intent(getActivity(), ActivityComicShow.class);
        intent.putExtra("key_gid", Integer.valueOf(goodsId));
        intent.putExtra("key_clsid", Integer.valueOf(categaoryId));
        intent.putExtra("ref", refer);
        intent.putExtra("ref_param", referParam);
        startActivity(intent);
    }

    /**
     * Maps the response to a code for StatEvents: 1 when comics came back and 0 when the call
     * succeeded without comics. A failure gives 2 only while getNetworkType is above zero;
     * otherwise, or with an empty keyword or null response, nothing is reported. Exhibitions alone
     * still count as 0.
     */
    private void reportSearchResult(String keyword, RecommendResponse rsp) {
        if (!TextUtils.isEmpty(keyword) && rsp != null) {
            int result = -1;
            if (rsp.code == 0) {
                if (rsp.comics != null && rsp.comics.length > 0) {
                    result = 1;
                } else {
                    result = 0;
                }
            } else {
                int uid = NetworkState.getInstance().getNetworkType();
                if (uid > 0) {
                    result = 2;
                }
            }
            if (result != -1) {
                StatEvents.reportSearch(keyword, result);
            }
        }
    }

    private void openMangaDetail(int id) {
        ActivityMangaDetail.start(getActivity(), id, refer, referParam);
    }

    private void openAnimatedManga(int gid) {
        ActivityAnimatedManga.launch(getActivity(), gid, refer, referParam);
    }

    /**
     * pos indexes results, kept in the same order as the GridItems. View types 1 and 4 open the
     * detail screen, 2 the animated screen and 3 the exhibition by goods and category id. Any
     * other type, such as 0 for an unrecognized comic type, does nothing.
     */
    @Override
    public void onItemClick(int pos, GridItem item) {
        Object data = results.get(pos);
        switch (item.viewType) {
            case 1:
            case 4:
                openMangaDetail(((ComicItem)data).id);
                break;
            case 2:
                openAnimatedManga(((ComicItem)data).id);
                break;
            case 3:
                Exhibition e = (Exhibition)data;
                openComicShow(e.goodsId, e.clsId);
                break;
            default:
                break;
        }
    }

    @Override
    protected ResultHolder requestData(int page) {
        // Asks for page size 36 with the stored keyword, search type and recommendation flag.
        ApiClient apiClient = new ApiClient();
        //requestData的方法是运行在工作线程中，所以这里可以做耗时操作
        final RecommendResponse rsp = apiClient.searchMangaItems(searchKeyword,
                0, 0, "", page, 36, needRecom, searchType);
        //通知界面当前拿到的rsp
        final SearchResultListener currentListener = listener;
        // Listener and activity are copied to locals, so the Runnable uses the listener seen now
        // even if onDetach clears the field before it runs.
        Activity activity = getActivity();
        if (currentListener != null && activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    currentListener.onSearchResultLoaded(FragmentSearchResult.this, rsp);
                }
            });
        }
        // For a null response or a non-zero code, the holder is returned with none of its fields
        // set here.
        ResultHolder holder = new ResultHolder();
        if (rsp != null) {
            if (rsp.code == 0) {
                holder.code = 0;
                // hasMore takes the response's hasNext value.
                holder.hasMore = rsp.hasNext;

                //确保每条记录不会重复插入
                List<GridItem> items = new ArrayList<>();
                // Exhibitions come before comics in each page. Each is checked by id only against
                // earlier entries of its own type in results.
                if (rsp.exhibitions != null && rsp.exhibitions.length > 0) {
                    for (Exhibition e : rsp.exhibitions) {
                        boolean shouldAdd = true;
                        if (!FragmentSearchResult.this.results.isEmpty()) {
                            for (Object result : results) {
                                if (result instanceof Exhibition) {
                                    if (((Exhibition) result).id == e.id) {
                                        shouldAdd = false;
                                        break;
                                    }
                                }
                            }
                        }
                        if (shouldAdd) {
                            results.add(e);
                            String goodsTime = DateFormatter.formatChineseDate(e.startTime);
                            String subTitle = Goods.getStatusTextForType(getActivity(), e.status, e.clsId);
                            boolean showRedSubTitle = (e.status == 0);
                            // 生成GridItem
                            GridItem item = new GridItem(3,
                                    e.id, e.logo, e.name, goodsTime,
                                    subTitle, showRedSubTitle);
                            items.add(item);
                        }
                    }
                }

                if (rsp.comics != null && rsp.comics.length > 0) {
                    for (ComicItem comic : rsp.comics) {
                        boolean shouldAdd = true;
                        if (!results.isEmpty()) {
                            for (Object result : results) {
                                if (result instanceof ComicItem) {
                                    if (((ComicItem) result).id == comic.id) {
                                        shouldAdd = false;
                                        break;
                                    }
                                }
                            }
                        }
                        if (shouldAdd) {
                            results.add(comic);
                            // Comic type maps to grid view type: 0 becomes 1, 1 becomes 2, 2
                            // becomes 4, and anything else stays 0, which onItemClick ignores.
                            int type = 0;
                            if (comic.type == 1) {
                                type = 2;
                            } else if (comic.type == 0) {
                                type = 1;
                            } else if (comic.type == 2) {
                                type = 4;
                            }
                            String title = comic.name;
                            // Finished comics get their name wrapped by the detailFinishedTitle
                            // format pattern.
                            if (comic.finished) {
                                String pattern = getActivity().getString(R.string.detailFinishedTitle);
                                title = String.format(pattern, title);
                            }
                            String subTitle = "";
                            // Without a lastUpdate, the subtitle stays an empty string instead of
                            // a formatted blank.
                            if (!TextUtils.isEmpty(comic.lastUpdate)) {
                                subTitle = String.format(getActivity().getString(R.string.historyUpDate),
                                        comic.lastUpdate);
                            }
                            GridItem item = new GridItem(type, comic.id, comic.logo, title,
                                    comic.author, subTitle, false);
                            items.add(item);
                        }
                    }
                }
                holder.data = items;
                // count is the number of new items after deduplication, which can be lower than
                // the number the server returned.
                holder.count = items.size();
            }
            // Reporting runs for every non-null response, failures included, after the holder is
            // filled.
            reportSearchResult(searchKeyword, rsp);
        }
        return holder;
    }

    /**
     * onSearchResultLoaded receives each raw response on the UI thread, whether it succeeded or
     * not.
     */
    public interface SearchResultListener {
        void onSearchResultAttached(FragmentSearchResult fragment);

        void onSearchResultLoaded(FragmentSearchResult fragment, RecommendResponse rsp);
    }
}
