/*
 * Shows search results in the shared online manga grid, with its own search box overlaid on the
 * screen. Every search replaces the keyword, sets it as the back button text and reloads the grid.
 * requestPageData fetches 36 results per page and records whether the server marked them as
 * recommended. onFinish then shows the recommendation tip and divider only for a first page of
 * recommended results.
 */
package cn.elvetro.manga.ui.hd;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.elvetro.common.widget.ViewSearchBox;
import cn.elvetro.manga.logic.MangaInfo;
import cn.elvetro.manga.logic.MangaListResponse;
import cn.elvetro.manga.logic.RequestData_Search;
import cn.elvetro.manga.logic.ApiClient;
import cn.elvetro.manga.ui.R;
import cn.elvetro.manga.ui.ViewSearchAutoComplete;

public class HDActivitySearchResult extends HDActivityNetMangaGrid implements ViewSearchBox.SearchBoxListener, HDViewAsyncBaseGrid.AsyncGridListener {
    private String keyWord;
    private Button backButton;
    private ViewSearchBox searchBox;
    private int currentPage;
    /**
     * Set from the response's recommended flag, not from whether any items came back.
     */
    private boolean hasResult;
    private TextView recomTips;
    private View divider;
    
    private int lastOrientation = Configuration.ORIENTATION_UNDEFINED;
    
    @Override
    public Object requestPageData(int nextPage) {
        currentPage = nextPage;
        // Page size 36; the other arguments are fixed on every search.
        RequestData_Search result = new ApiClient().searchManga(keyWord, 0, 0, "", nextPage, 36, true, 1);
        MangaListResponse parseResult = null;
        if(result != null){
            hasResult = result.recommended;
            
            parseResult = new MangaListResponse();
            parseResult.total = result.total;
            parseResult.pageCount = result.pageCount;
            parseResult.hasMore = result.hasNext;
            parseResult.mangas = result.items;
        }
        
        return parseResult;
    }

    @Override
    public void onMangaSelected(MangaInfo manga) {
        // Only results with origin 0 open the detail screen; selecting any other result does
        // nothing.
        if(manga.origin == 0){
            Intent intent = new Intent();
            intent.setClass(this, HDActivityMangaDetail.class);
            intent.putExtra("mid", manga.mid);
            intent.putExtra("mname", manga.name);
            intent.putExtra("author", manga.author);
            intent.putExtra("cover", manga.logoPath);
            intent.putExtra("rate", manga.rate);
            intent.putExtra("finished", manga.finish==1);
            startActivity(intent);
        }
    }
    
    @Override
    public void onEmpty() {
    	
    }

    @Override
    public void onLoadStart() {
    	
    }

    @Override
    public void onFinish() {
        // Both views are hidden for every page after the first and for results that are not
        // recommended.
        if(currentPage == 0 && hasResult){
            recomTips.setVisibility(View.VISIBLE);
            divider.setVisibility(View.VISIBLE);
        }else{
            recomTips.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
        }
    }
    

    @Override
    public void onSearch(String keyWord) {
        this.keyWord = keyWord;
        backButton.setText(this.keyWord);
        refreshGrid();
    }
    
    @Override
    public void onBackPressed() {
        // Back first closes the search tips; otherwise it finishes as usual.
        if(searchBox.isTipsShowing()){
            searchBox.hideTips();
        }else{
            super.onBackPressed();
        }
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (lastOrientation != newConfig.orientation) {
            searchBox.adjustLayout();
            lastOrientation = newConfig.orientation;
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lastOrientation = getResources().getConfiguration().orientation;
        // The async listener is set on the grid the base class created in super.onCreate.
        mangaGrid.setViewAsyncGridListener(this);
        keyWord = getIntent().getStringExtra("searchKeyWord");
        
        addTopBarLayout(R.layout.hd_view_search_result_topbar);
        backButton = (Button)findViewById(R.id.bt_back);
        backButton.setText(keyWord);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
            }
        });
        
        recomTips = (TextView)findViewById(R.id.recom_tips);
        divider = findViewById(R.id.line);
        
        // The autocomplete and search box layouts are added to the root layout so they overlay the
        // grid. They must be inflated before the findViewById calls that searchBox.init needs.
        getLayoutInflater().inflate(R.layout.view_searchautocomplete, this.getRootLayout());
        getLayoutInflater().inflate(R.layout.view_searchbox, this.getRootLayout());
        searchBox = (ViewSearchBox)findViewById(R.id.searchBox);
        searchBox.init((ViewSearchAutoComplete)findViewById(R.id.searchTips), findViewById(R.id.searchTipsLayout), this);
        refreshGrid();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(searchBox!=null)
            searchBox.release();
        searchBox = null;
    }
}
