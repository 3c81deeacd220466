/*
 * Specialises the discovery list for the followed-posts tab: when the list is empty and no user is
 * logged in, its adapter shows a login prompt in place of the empty view. After every successful
 * refresh the id and time of the first item are stored in UserPrefs. getItemViewType records
 * whether the prompt was shown, and the session callback uses that to reload once a user is logged
 * in or to empty the list when nobody is.
 */
package cn.elvetro.manga.md.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import cn.elvetro.manga.logic.UserPrefs;
import cn.elvetro.manga.logic.UserSession;
import cn.elvetro.manga.md.activity.ActivityUserLogin;
import cn.elvetro.manga.md.model.PostEntry;
import cn.elvetro.manga.md.widget.ArticleItemView;
import cn.elvetro.manga.md.widget.DiscoveryNotLoginView;
import cn.elvetro.manga.md.widget.LoadMoreViewHolder;
import cn.elvetro.wbk.ui.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FragmentDiscoveryRecyclerFollow extends FragmentDiscoveryRecycler implements UserSession.LogoutListener{
	/**
	 * Set by getItemViewType when the list is empty and nobody is logged in; onLogout reloads only
	 * in that case.
	 */
	private boolean loginViewShown;

	@Override
	protected void onDataLoaded(Result result, boolean isRefresh) {
		super.onDataLoaded(result, isRefresh);
		if(getActivity()!=null && !isDetached()) {
			if (isRefresh && result.code == 0) {
				if (items.size() > 0) {
					// Takes the first item of the refreshed list as the one recorded in the
					// preferences.
					PostEntry lastEntry = items.get(0);
					UserPrefs prefs = UserPrefs.getInstance();
					prefs.setDiscoveryFollowNewId(getActivity(), lastEntry.post.id);
					try {
						// The post time is parsed with this pattern and stored in seconds; a parse
						// failure only prints the trace, so the id is stored but the time is not.
						SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd H:m:s");
						Date date = format.parse(lastEntry.post.time);
						prefs.setDiscoveryFollowNewTime(getActivity(), date.getTime() / 1000);
					}catch (ParseException t){
						t.printStackTrace();
					}
				}
			}
		}
	}

	@Override
	public void onLogout() {
		// A logged-in user who was looking at the login prompt gets a fresh load; with nobody
		// logged in the list is emptied, which makes the adapter show the login prompt.
		if(UserSession.getInstance().isLoggedIn()){
			if(loginViewShown) {
				loadData(true);
			}
		}else{
			items.clear();
			refreshAdapter();
		}
	}

	@Override
	public String getEmptyText(){
		return getString(R.string.discovery_follow_empty);
	}

	public View createNotLoginView(){
		DiscoveryNotLoginView view = new DiscoveryNotLoginView(getActivity(), null);
		view.setEmptyText(getString(R.string.discovery_not_login));
		view.setLoginListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent loginIntent = new Intent(getActivity(), ActivityUserLogin.class);
				getActivity().startActivity(loginIntent);
			}
		});
		return view;
	}

	@Override
	public RecyclerView.Adapter createAdapter() {
		return new FollowAdapter();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UserSession.getInstance().addListener(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		UserSession.getInstance().removeListener(this);
	}

	// 视图类型：0 空数据，1 文章，2 加载更多，3 未登录
	private class FollowAdapter extends RecyclerView.Adapter {
		@Override
		public int getItemCount() {
			int itemCount = getDataCount();
			// An empty list that has loaded still shows one full-height row (empty view or login
			// view); otherwise a load-more row is added while pages remain, e.g. 20 items with
			// hasMore gives 21 rows.
			if (itemCount == 0 && loaded) {
				itemCount = 1;
			} else if (hasMore) {
				itemCount++;
			}
			return itemCount;
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			RecyclerView.ViewHolder holder;
			// The empty row and the login row both fill the recycler's inner height.
			if (viewType == 0){
				View view = createHeaderView(parent);
				holder = FragmentDiscoveryRecyclerFollow.this.createHolder(view);
				RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT,
						parent.getHeight() - parent.getPaddingTop() - parent.getPaddingBottom());
				holder.itemView.setLayoutParams(params);
			}else if(viewType == 3){
				View view = createNotLoginView();
				holder = FragmentDiscoveryRecyclerFollow.this.createHolder(view);
				RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT,
						parent.getHeight() - parent.getPaddingTop() - parent.getPaddingBottom());
				holder.itemView.setLayoutParams(params);
			}else if(viewType == 1){
				holder = FragmentDiscoveryRecyclerFollow.this.createItemHolder(parent);
				RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT,
						RecyclerView.LayoutParams.WRAP_CONTENT);
				holder.itemView.setLayoutParams(params);
			}else{
				holder = LoadMoreViewHolder.create(getActivity(), parent);
			}
			return holder;
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			// Only article rows bind data; the other rows have no data to show.
			if (holder.itemView instanceof ArticleItemView) {
				FragmentDiscoveryRecyclerFollow.this.bindItemHolder(holder, position);
			}
		}

		@Override
		public int getItemViewType(int position) {
			int type = 0;
			int count = getDataCount();
			// With no data the type is 3 when logged out and 0 otherwise; with data, position ==
			// count marks the load-more row, e.g. 20 items make position 20 type 2.
			if (count == 0){
				if(!UserSession.getInstance().isLoggedIn()) {
					loginViewShown = true;
					type = 3;
				}else{
					loginViewShown = false;
				}
			}else {
				loginViewShown = false;
				if (position == count) {
					type = 2;
				} else {
					type = 1;
				}
			}
			return type;
		}
	}
}
