/*
 * Lists the comics for one tag in a grid, fetched from ApiClient a page at a time from startPos.
 * requestData turns each new comic into a GridItem and also appends it to mangaItems, so the two
 * stay aligned and onItemClick can map a grid position back to a comic id. Comics already held are
 * skipped by id. A tap opens the detail or the animated screen by view type, passing on the refer
 * values read from arguments in onCreate.
 */
package cn.elvetro.manga.md.fragment;

import android.os.Bundle;
import android.text.TextUtils;

import cn.elvetro.manga.logic.ApiClient;
import cn.elvetro.manga.md.activity.ActivityAnimatedManga;
import cn.elvetro.manga.md.activity.ActivityMangaDetail;
import cn.elvetro.manga.md.model.d.ComicItem;
import cn.elvetro.manga.md.model.d.ComicSortedListResponse;
import cn.elvetro.manga.md.model.ResultHolder;
import cn.elvetro.wbk.ui.R;

import java.util.ArrayList;
import java.util.List;

public class FragmentTagMangaList extends FragmentBaseItemGrid {
    private List<ComicItem> mangaItems = new ArrayList<>();
    private String tag;
    private int refer = 0;// 来源
    private String referParam = "";// 来源参数

    public static FragmentTagMangaList newInstance(String tag, int refer, String referParam) {
        Bundle data = new Bundle();
        data.putString("tag", tag);
        data.putInt("refer", refer);
        data.putString("refer_param", referParam);
        data.putBoolean("swipe_to_refresh", false);// 禁止下拉刷新
        data.putInt("loading_type", 2);
        data.putBoolean("show_error_box", true);// 在加载失败时显示提示内容

        FragmentTagMangaList fragment = new FragmentTagMangaList();
        fragment.setArguments(data);
        return fragment;
    }

    private void openMangaDetail(int mid) {
        ActivityMangaDetail.start(getActivity(), mid, refer, referParam);
    }

    private void openAnimatedManga(int mid) {
        ActivityAnimatedManga.launch(getActivity(), mid, refer, referParam);
    }

    @Override
    public void onItemClick(int position, GridItem item) {
        // Depends on grid positions matching mangaItems indexes, which holds because each GridItem
        // is created together with its appended comic.
        ComicItem manga = mangaItems.get(position);
        // 1: manga, 2: animated manga
        switch (item.viewType) {
            case 1:
                openMangaDetail(manga.id);
                break;
            case 2:
                openAnimatedManga(manga.id);
                break;
            default:
                break;
        }
    }

    @Override
    protected ResultHolder requestData(int startPos) {
        ComicSortedListResponse response;
        ApiClient logic = new ApiClient();
        // Fetched before the context check below; when the fragment is detached the response is
        // discarded.
        response = logic.getTagItems(tag, startPos, 36);

        ResultHolder<List<GridItem>> result = new ResultHolder<>();
        android.content.Context context = getActivity();
        // getActivity is null once detached; the result then keeps its default fields and no items
        // are added.
        if (context == null) {
            return result;
        }
        if (response != null && 0 == response.code) {
            result.code = 0;
            // hasMore carries the server's hasNext flag.
            result.hasMore = response.hasNext;

            List<GridItem> dataSource = new ArrayList<>();
            if (response.comics != null && response.comics.length > 0) {
                // 新数据
                for (ComicItem comicItem : response.comics) {
                    // Linear search of held comics by id, so a comic already shown is neither
                    // stored nor shown again.
                    boolean found = false;
                    if (!mangaItems.isEmpty()) {
                        for (ComicItem item : mangaItems) {
                            if (item.id == comicItem.id) {
                                found = true;
                                break;
                            }
                        }
                    }

                    if (!found) {
                        mangaItems.add(comicItem);

                        // Comic type 1 maps to view type 2 and type 0 to view type 1, matching the
                        // cases in onItemClick; any other type stays 0, which onItemClick ignores.
                        int viewType = 0;
                        if (comicItem.type == 1) {
                            viewType = 2;
                        } else if (comicItem.type == 0) {
                            viewType = 1;
                        }

                        String title = comicItem.name;
                        // Finished comics have their name wrapped by the finished-title format
                        // string.
                        if (comicItem.finished) {
                            title = String.format(context.getString(R.string.detailFinishedTitle), title);
                        }
                        String extra = "";
                        // The extra text stays empty unless lastUpdate is set.
                        if (!TextUtils.isEmpty(comicItem.lastUpdate)) {
                            extra = String.format(context.getString(R.string.historyUpDate), comicItem.lastUpdate);
                        }

                        GridItem item = new GridItem(viewType, comicItem.id, comicItem.logo, title, comicItem.author, extra, false);
                        dataSource.add(item);
                    }
                }
            }

            result.data = dataSource;
            // count is the number of new items, which drops below the page size when duplicates
            // are skipped, e.g. 36 comics with 4 already held gives 32.
            result.count = dataSource.size();
        }

        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Missing keys fall back to empty strings and 0.
            tag = bundle.getString("tag", "");
            refer = bundle.getInt("refer", 0);
            referParam = bundle.getString("refer_param", "");
        }
    }
}
