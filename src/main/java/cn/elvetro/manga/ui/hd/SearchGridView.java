/*
 * Page of the top HD manga ranking shown as a grid. requestPageData asks ApiClient.getHdTop for 36
 * entries and copies them into a MangaListResponse, putting a rank number before each name.
 * onAttached reloads only on first show or after 30 minutes, and selecting the page raises the
 * logo loader's task limit from 1 to 2. Picking a manga opens HDActivityMangaDetail.
 */
package cn.elvetro.manga.ui.hd;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.widget.BaseAdapter;

import cn.elvetro.common.widget.ViewBukaViewPager;
import cn.elvetro.manga.logic.ApiClient;
import cn.elvetro.manga.logic.MangaInfo;
import cn.elvetro.manga.logic.MangaListResponse;
import cn.elvetro.manga.logic.RequestData_Search;

public class SearchGridView extends HDViewNetMangaGrid implements ViewBukaViewPager.Page, HDViewNetMangaGrid.MangaGridListener{
	private boolean autoRefresh = false;
	private long lastLoadTime = 0;
	
	public SearchGridView(Context context) {
		super(context);
	}

	@Override
	public View getView() {
		return this;
	}

	@Override
	public Object requestPageData(int pageIndex) {
		ApiClient hc = new ApiClient();
		RequestData_Search sd = hc.getHdTop(pageIndex, 36);
		// Stores the load time, which onAttached compares with 30 minutes.
		lastLoadTime = SystemClock.elapsedRealtime();
		MangaListResponse response = null;
		if(sd != null){
			response = new MangaListResponse();
			response.code = sd.code;
			response.message = sd.message;
			response.hasMore = sd.hasNext;
			response.mangas = sd.items;
			if(response.mangas!=null){
				for(int i=0; i<response.mangas.length; i++){
					// Puts the rank before the name; with pageIndex 0, the first entry becomes
					// "1.Name".
					response.mangas[i].name = (pageIndex+i+1)+"."+response.mangas[i].name;
				}
			}
		}
		return response;
	}

	@Override
	public void onAttached() {
		// 距上次加载超过30分钟时刷新
		long now = SystemClock.elapsedRealtime();
		long delta = now - this.lastLoadTime;
		// 30*60*1000 = 1,800,000 ms. Math.abs also covers a stored time later than now.
		if(lastLoadTime==0 || Math.abs(delta) > 30*60*1000){
			lastLoadTime = now;
			reload();
		}	
	}

	@Override
	public void init(BaseAdapter adapter) {
		super.init(adapter);
		
		this.setIViewNetBaseGrid(this);
		this.setLogoloaderMaxTaskCount(1);
	}

	@Override
	public void onMangaSelected(MangaInfo mi) {
		Intent intent = new Intent();
		intent.setClass(getContext(), HDActivityMangaDetail.class);
		intent.putExtra("mid", mi.mid);
		intent.putExtra("mname", mi.name);
		intent.putExtra("author", mi.author);
		intent.putExtra("cover", mi.logoPath);
		intent.putExtra("rate", mi.rate);
		// The finished flag is true only when finish equals 1.
		intent.putExtra("finished", (mi.finish==1));
		getContext().startActivity(intent);
	}
	
	@Override
	public void onSelectedChanged(boolean isSelected) {
		this.setLogoloaderMaxTaskCount((isSelected)?2:1);
		if(isSelected){
			onAttached();					
		}
	}
}
