/*
 * Fills the network manga grid with search results for an author name. The name is read from the
 * "author" fragment argument in onCreate and is empty if that argument is absent. Each page
 * request converts the search result into a MangaListResponse. An empty result shows an "author
 * has no manga" tip, and back either pops the back stack or removes this fragment.
 */
package cn.elvetro.manga.ui.hd;

import android.os.Bundle;

import cn.elvetro.manga.logic.ApiClient;
import cn.elvetro.manga.logic.MangaListResponse;
import cn.elvetro.manga.logic.RequestData_Search;
import cn.elvetro.manga.ui.R;

public class FragmentAuthorMangaGrid extends FragmentNetMangaGrid {
	private String authorName = "";

	@Override
	public Object requestPageData(int targetPage) {
		RequestData_Search result = new ApiClient().searchManga(authorName, 0, 0, "", targetPage, 24,
				false, 1);
		// Stays null when the search returns null, and that null is returned unchanged.
		MangaListResponse response = null;
		if (result != null) {
			response = new MangaListResponse();
			response.code = result.code;
			response.message = result.message;
			// The search's hasNext flag tells the base grid whether more pages can be requested.
			response.hasMore = result.hasNext;
			response.mangas = result.items;
		}

		return response;
	}

	@Override
	protected void onBackClicked() {
		// If the back stack has nothing to pop, this returns false, and the fragment removes
		// itself instead.
		boolean bhandle = getActivity().getSupportFragmentManager().popBackStackImmediate();
		if (!bhandle) {
			getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
		}
	}

	@Override
	public void onEmpty() {
		super.onEmpty();
		this.mangaGrid.showTipsMessage(getActivity().getString(R.string.hd_author_manga_none));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		if (args != null) {
			if (args.containsKey("author")) {
				authorName = args.getString("author");
			}
		}
	}
}
