/*
 * Shows a paged grid of manga for one group, identified by the func and param from the base class,
 * with a tab bar of sort options supplied by the server. requestPageData fetches 36 items per
 * page. It adopts the server's option list, selected sort id and categoryType, and maps the result
 * into a MangaListResponse for the grid. onFinish rebuilds the tabs after the first page has
 * loaded. Picking a different tab stores the new id, saves it to preferences when categoryType is
 * 1, and reloads the grid; picking a manga opens its detail screen.
 */
package cn.elvetro.manga.ui.hd;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import cn.elvetro.common.widget.ViewPagerTabbar;
import cn.elvetro.common.widget.ViewSwitchPagerTabbar;
import cn.elvetro.manga.logic.MangaInfo;
import cn.elvetro.manga.logic.MangaListResponse;
import cn.elvetro.manga.logic.SettingsPrefs;
import cn.elvetro.manga.logic.RequestData_Search;
import cn.elvetro.manga.logic.SortOption;
import cn.elvetro.manga.logic.ApiClient;
import cn.elvetro.manga.ui.R;

public class HDActivityMangaCategoryGrid extends HDActivityNetMangaGrid implements View.OnClickListener, ViewPagerTabbar.TabChangeListener, HDViewAsyncBaseGrid.AsyncGridListener{
	private ViewSwitchPagerTabbar switchTabbar;
	private SortOption categories[];
	/**
	 * Read from the supportsort extra in onCreate and passed unchanged on every request.
	 */
	private int sortSupported;
	/**
	 * Starts from the stored preference, then is overwritten by the server's selectedSort on each
	 * response.
	 */
	private int categoryId = 0;
	private int categoryType = 0;
	private int currentPage;
	private Button backButton;
	
	private void setCategories(SortOption categories[]){
		this.categories = categories;
	}
	
	/**
	 * The bar is inserted at index 0 so it sits above the grid; the back button shows the title
	 * extra.
	 */
	private void initTopBar() {
		LinearLayout layout = this.getContentLayout();
		layout.addView(getLayoutInflater().inflate(R.layout.hd_view_category_topbar, layout, false), 0);	
	
		backButton = (Button)findViewById(R.id.bt_back);
		backButton.setText(title);
		backButton.setOnClickListener(this);
		
		switchTabbar = (ViewSwitchPagerTabbar)findViewById(R.id.switchPagerTabbar);
		switchTabbar.setViewPagerTabBarListener(this);
	}
	
	/**
	 * A null or empty option list leaves the existing tabs as they are. The tab whose value equals
	 * categoryId is made current; if no value matches, no tab is selected here.
	 */
	private void refreshCategoryTabs(){
		if(categories!=null && categories.length>0){
			switchTabbar.clearTabs();
			switchTabbar.setNum(categories.length);
			for(int i=0;i<categories.length;i++){
				switchTabbar.addTab(categories[i].label);
				if(categories[i].value == categoryId){
					switchTabbar.setCurrentTab(i);
				}
			}
		}
	}

	@Override
	public Object requestPageData(int nextPage) {
		currentPage = nextPage;
		RequestData_Search result = new ApiClient().getGroupItems(func, param, nextPage, 36, sortSupported, categoryId);
		MangaListResponse parseResult = null;
		if(result != null){
			if(result.sortOptions != null)
				this.setCategories(result.sortOptions);
			categoryId = result.selectedSort;
			categoryType = result.rememberSort;

			parseResult = new MangaListResponse();
			parseResult.total = result.total;
			parseResult.pageCount = result.pageCount;
			parseResult.hasMore = result.hasNext;
			parseResult.mangas = result.items;
		}
		
		return parseResult;
	}

	@Override
	public void onTabSelected(int oldPos, int currentPos) {
		// Ignores a tap before options arrive, an out-of-range position and a re-tap of the same
		// tab. Example: with 3 tabs, currentPos 3 is rejected.
		if(this.categories!=null && oldPos>=0 && currentPos < categories.length && oldPos!=currentPos){
			int newCategoryId = this.categories[currentPos].value;
			if(this.categoryId!=newCategoryId){
				this.categoryId = newCategoryId;
				//写入首选项
				if(categoryType==1)
					SettingsPrefs.getInstance().setCachedReadQuality(categoryId);
				//执行刷新
				refreshGrid();
			}
		}
	}
	
	@Override
	public void onMangaSelected(MangaInfo manga) {
		if(manga!=null){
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
		// Tabs are rebuilt only after page 0 loads, so loading later pages leaves the selection
		// alone.
		if(currentPage==0){
			refreshCategoryTabs();
		}
		
	}

	@Override
	public void onClick(View view) {
		switch(view.getId()){
		case R.id.bt_back:
			finish();
			break;
		}
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        sortSupported = this.getIntent().getIntExtra("supportsort", 0);
        initTopBar();
        mangaGrid.setViewAsyncGridListener(this);
        
        // The initial id comes from preferences, so the first request asks for the last saved
        // sort.
        categoryId = SettingsPrefs.getInstance().getCachedReadQuality();
        refreshGrid();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		switchTabbar.release();
	}
}
