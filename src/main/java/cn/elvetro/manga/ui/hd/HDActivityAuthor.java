/*
 * Shows in a paged grid the manga found by searching for the author name passed in the "author"
 * extra, and opens the detail screen for a selected manga. The base grid calls requestPageData for
 * each page, and onCreate starts the first load with refreshGrid once the top bar is set up.
 */
package cn.elvetro.manga.ui.hd;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import cn.elvetro.manga.logic.ApiClient;
import cn.elvetro.manga.logic.MangaInfo;
import cn.elvetro.manga.logic.MangaListResponse;
import cn.elvetro.manga.logic.RequestData_Search;
import cn.elvetro.manga.ui.R;

public class HDActivityAuthor extends HDActivityNetMangaGrid {
	private Button backButton;
	private String authorName;
	
	@Override
	public Object requestPageData(int page) {
		ApiClient apiClient = new ApiClient();
		RequestData_Search searchRs;
		// Requests 36 results per page with the other search arguments fixed; a null result goes
		// back to the grid as null.
		searchRs = apiClient.searchManga(authorName, 0, 0, "", page, 36, false, 1);
		MangaListResponse loadRs = null;
		if (searchRs != null) {
			loadRs = new MangaListResponse();
			loadRs.code = searchRs.code;
			loadRs.message = searchRs.message;
			loadRs.hasMore = searchRs.hasNext;
			loadRs.mangas = searchRs.items;
		}
		return loadRs;
	}
	
	@Override
	public void onMangaSelected(MangaInfo manga) {
		Intent intent = new Intent();
		intent.setClass(this, HDActivityMangaDetail.class);
		intent.putExtra("mid", manga.mid);
		intent.putExtra("mname", manga.name);
		intent.putExtra("author", manga.author);
		intent.putExtra("cover", manga.logoPath);
		intent.putExtra("rate", manga.rate);
		// Sent as a boolean that is true only when finish is 1.
		intent.putExtra("finished", manga.finish == 1);
		startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		authorName = intent.getStringExtra("author");
		addTopBarLayout(R.layout.hd_view_common_topbar);
		backButton = (Button)findViewById(R.id.bt_back);
		// The author name doubles as the back button label, and tapping it finishes the activity.
		backButton.setText(authorName);
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				HDActivityAuthor.this.finish();
			}
		});
		// authorName is set above before this first load, since requestPageData reads it.
		refreshGrid();
	}
}
