/*
 * Shows the search results for the keyword passed in the "searchKeyWord" extra, in the grid that
 * the base activity provides. The base grid calls requestData with a start and a count. This class
 * fetches that page, puts exhibition entries in front of the normal results, shows the
 * empty-result header when the server marks the page as recommended, and reports the outcome.
 * Clicks open one of four screens, chosen by the item's type, and the keyword is passed along as
 * the referrer parameter.
 */
package cn.elvetro.manga.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import cn.elvetro.manga.logic.ApiClient;
import cn.elvetro.manga.logic.NetworkState;
import cn.elvetro.manga.logic.ComicShowSearchInfo;
import cn.elvetro.manga.logic.StatReporter;
import cn.elvetro.manga.logic.MangaInfo;
import cn.elvetro.manga.logic.ReferConstants;
import cn.elvetro.manga.logic.RequestData_Search;
import cn.elvetro.manga.logic.StatEvents;
import cn.elvetro.manga.md.activity.ActivityAnimatedManga;
import cn.elvetro.manga.md.activity.ActivityComicShow;
import cn.elvetro.manga.md.activity.ActivityMangaDetail;

//搜索结果页面
public class ActivitySearchResult extends ActivityMangaGrid {
    private String keyword = ""; //搜索的KEY
    private int pageSize = 15;

    // 上报搜索结果
    private void recordSearch(String keyword, RequestData_Search rlt) {
        // Nothing is reported for an empty keyword or a null response.
        if (!TextUtils.isEmpty(keyword) && rlt != null) {
            int flag;
            if (rlt.code == 0) {
                // 1有搜索结果，0无搜索结果
                flag = rlt.items != null && rlt.items.length > 0 ? 1 : 0;
            } else {
                // 请求失败时为2，无网络时不上报
                flag = NetworkState.getInstance().getNetworkType() > 0 ? 2 : -1;
            }

            if (flag != -1) {
                StatEvents.reportSearch(keyword, flag);
            }
        }
    }

    private void openMangaDetail(int disid) {
        ActivityMangaDetail.start(this, disid, ReferConstants.ref, keyword);
    }

    private void openDetailWeb(int osmId) {
        Intent intent = new Intent(this, ActivityDetailWeb.class);
        intent.putExtra("osmid_flag", osmId);
        startActivity(intent);
    }

    private void openComicShow(int gid, int clsId) {
        Intent intent = new Intent(this, ActivityComicShow.class);
        intent.putExtra("key_gid", Integer.valueOf(gid));
        intent.putExtra("key_clsid", Integer.valueOf(clsId));
        intent.putExtra("ref", ReferConstants.ref);
        intent.putExtra("ref_param", keyword);
        startActivity(intent);
    }

    private void openAnimatedManga(int disId) {
        ActivityAnimatedManga.launch(this, disId, ReferConstants.ref, keyword);
    }

    @Override
    public void onGridItemClick(int position, int id) {
        // Types 0, 1 and 3 use the clicked id. Type 2 reads the goods and class ids from the
        // item's data instead. Any other type does nothing.
        GridItem item = (GridItem) mangaGrid.getItem(position);
        switch (item.type) {
            case 0:
                openMangaDetail(id);
                break;
            case 1:
                openDetailWeb(id);
                break;
            case 2:
                ComicShowSearchInfo info = (ComicShowSearchInfo) item.data;
                openComicShow(info.goodsId, info.classId);
                break;
            case 3:
                openAnimatedManga(id);
                break;
        }
    }

    @Override
    public RequestData_Search requestData(int start, int count) {
        ApiClient webClt = new ApiClient();
        RequestData_Search rlt = webClt.searchManga(keyword, 0, 0, "", start, count, true, 1);
        if (rlt != null) {
            if (rlt.code == 0) {
                // Exhibitions come first. Example: 2 exhibitions and 15 results become a 17-entry
                // array, with the exhibitions at 0–1 and the results at 2–16. Clearing recommended
                // stops the empty-result header from appearing when there are exhibitions to show.
                if (rlt.exhibitions != null && rlt.exhibitions.length > 0) {
                    int exLen = rlt.exhibitions.length;
                    int itemLen = rlt.items != null && rlt.items.length > 0 ? rlt.items.length + exLen : exLen;
                    MangaInfo[] items = new MangaInfo[itemLen];
                    System.arraycopy(rlt.exhibitions, 0, items, 0, exLen);
                    if (rlt.items != null && rlt.items.length > 0) {
                        System.arraycopy(rlt.items, 0, items, exLen, rlt.items.length);
                    }

                    rlt.items = items;
                    rlt.recommended = false;
                }

                if (rlt.recommended) {
                    // The header change is posted to the UI thread because it changes the view
                    // tree.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            inflateTopLayout(R.layout.layout_search_result_empty_top);
                        }
                    });
                }
            }

            // The report is based on the merged items, so exhibitions alone count as a search with
            // results.
            recordSearch(keyword, rlt);
        }
        return rlt;
    }

    @Override
    protected String getToolbarTitle() {
        // Reads the extra directly instead of using keyword, so the title does not depend on
        // onCreate having set that field.
        return String.format(getString(R.string.searchResTitle), getIntentExtra("searchKeyWord", ""));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // keyword must be set before reloadGrid, because the reload calls requestData, which
        // searches with it.
        keyword = getIntentExtra("searchKeyWord", "");
        reloadGrid();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Statistics tracking stops before the base pause and starts again before the base resume.
        StatReporter.onActivityStopped(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        StatReporter.onActivityStarted(this);
        super.onResume();
    }
}
