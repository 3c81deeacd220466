/*
 * Shows a paged grid of the manga that one user has marked as favorite, taking that user's id from
 * the "uid" argument. requestPageData fetches 24 items per page through ApiClient and copies the
 * search result's code, message, paging flag and items into the MangaListResponse the base grid
 * consumes. An empty grid shows a message that depends on whether the viewer is that user.
 */
package cn.elvetro.manga.ui.hd;

import android.os.Bundle;

import cn.elvetro.manga.logic.ApiClient;
import cn.elvetro.manga.logic.MangaListResponse;
import cn.elvetro.manga.logic.RequestData_Search;
import cn.elvetro.manga.logic.SessionUser;
import cn.elvetro.manga.logic.UserSession;
import cn.elvetro.manga.ui.R;

/**
 * page control:
 * 1, back
 * 2, select manga
 */
public class FragmentUserFavoriteGrid extends FragmentNetMangaGrid {
	/* client listener */
	public interface FavoriteGridListener extends MangaSelectListener {
		public void onClose();
	}
	private FavoriteGridListener listener;
	
	/**
	 * Stays 0 when no arguments bundle is given.
	 */
	protected int uid;
	
	@Override
	public Object requestPageData(int page) {
		ApiClient apiClient = new ApiClient();
		RequestData_Search searchRs;
		searchRs = apiClient.getUserFavorites(uid, page, 24);
		MangaListResponse loadRs = null;
		// A null search result goes back to the base grid as null.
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
	protected void onBackClicked() {
		// When a FavoriteGridListener is set, closing is left to it; otherwise the back stack is
		// popped to the FragmentNetMangaGrid entry, falling back to removing this fragment.
		if (this.listener!=null) this.listener.onClose();
		else {
			if (!getActivity().getSupportFragmentManager().popBackStackImmediate("cn.elvetro.manga.ui.hd.FragmentNetMangaGrid", 0)) {
				getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
			}
		}
	}
	
	public void setMangaSelectListener(FavoriteGridListener listener) {
		super.setMangaSelectListener(listener);
		// Kept as the subtype too, so onBackClicked can call onClose.
		this.listener = listener;
	}
	
	@Override
	public void onEmpty() {
		super.onEmpty();
		// The own-favorites message appears only when the logged-in getUserId() value equals uid.
		// Logged-out viewers always get the other-user message.
		boolean isSelf = false;
		if (UserSession.getInstance().isLoggedIn()) {
			SessionUser userInfo = UserSession.getInstance().getUserInfo();
			if (userInfo.getUserId() == uid) isSelf = true;
		}
		String tipMsg = getActivity().getString((isSelf?R.string.hd_user_favorite_none:R.string.hd_other_user_favorite_none));
		mangaGrid.showTipsMessage(tipMsg);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = this.getArguments();
		if (bundle != null) {
			uid = bundle.getInt("uid");
		}
	}
}
