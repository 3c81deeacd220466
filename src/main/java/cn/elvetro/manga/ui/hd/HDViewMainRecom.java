/*
 * Builds the recommendation page: a banner gallery followed by manga groups, filled by an
 * AsyncTask that fetches banners and groups through ApiClient. initView must run first, because it
 * creates the container, the loading box and the logo loader used by everything else. Logos go
 * through one UrlBitmapLoader. Views are tagged "logo_<id>" so a finished download can be matched
 * to its view: negative ids are banners and positive ids are manga covers. The page refreshes on
 * first show or after 30 minutes. Tapping the error tip forces a refresh whose load lasts at least
 * one second. release must be the last call, since it nulls the grid list and the loading box.
 */
package cn.elvetro.manga.ui.hd;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.elvetro.common.widget.ViewBukaViewPager;
import cn.elvetro.manga.logic.ApiClient;
import cn.elvetro.manga.logic.BannerListResult;
import cn.elvetro.manga.logic.BitmapLoader;
import cn.elvetro.manga.logic.UrlBitmapLoader;
import cn.elvetro.manga.logic.MangaInfo;
import cn.elvetro.manga.logic.MangaListData;
import cn.elvetro.manga.logic.RecomItem;
import cn.elvetro.manga.logic.RecomViewFactory;
import cn.elvetro.manga.logic.ShareLauncher;
import cn.elvetro.manga.ui.R;
import cn.elvetro.manga.util.BaseAsyncTask;
import cn.elvetro.manga.util.DisplayUtil;

import java.util.ArrayList;
import java.util.List;

public class HDViewMainRecom extends FrameLayout implements 
		ViewBukaViewPager.Page, BitmapLoader, UrlBitmapLoader.OnBitmapListener, HDViewLoadingBox.LoadingBoxListener, HDViewMangaGridLayout.MangaClickListener {

	/**
	 * Opens a titled share page for a group, using the group's count as the category id and its
	 * description as the parameter.
	 */
	class GroupMoreClickListener implements OnClickListener {
		public int categoryId;
		public String param;
		public String title;
		
		public GroupMoreClickListener(int categoryId, String param, String title) {
			this.categoryId = categoryId;
			this.param = param;
			this.title = title;
		}

		@Override
		public void onClick(View v) {
			ShareLauncher.openSharePageTitled(getContext(), categoryId, param, title);
		}
	}

	class RecomLoadTask extends BaseAsyncTask {

		protected BannerListResult loadRecom(Void... args) {
			long now = SystemClock.elapsedRealtime();
			ApiClient apiClient = new ApiClient();
			BannerListResult result = apiClient.getHdRecom();
			// On a forced refresh the load lasts at least one second; a fetch of 300 ms sleeps for
			// 700 ms more. An interrupt ends the wait early and is ignored.
			if (forceRefresh) {
				long delta = Math.abs(SystemClock.elapsedRealtime() - now);
				if (delta < 1000L) {
					try {
						Thread.sleep(1000L - delta);
					} catch (InterruptedException e) {
					}
				}
				forceRefresh = false;
			}
			return result;
		}

		protected void onRecomLoaded(BannerListResult result) {
			if (null != loadingBox)
				loadingBox.hide();
			// Both a null result and a nonzero code show the error state in the loading box.
			if (null == result || result.code != 0) {
				if (null != loadingBox)
					loadingBox.showError(0);
				return;
			}

			// The gallery is added before the groups, so it sits at the top of the container.
			if (null != result.banners)
				addGallery(result.banners);
			if (null != result.groups)
				addGroups(result.groups);
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return loadRecom((Void[]) params);

		}

		@Override
		protected void onPostExecute(Object result) {
			onRecomLoaded((BannerListResult) result);
		}

		@Override
		protected void onPreExecute() {
			if (null != container)
				container.removeAllViews();
			gridLayouts.clear();
			if (null != loadingBox)
				loadingBox.showLoading();
			lastRefreshTime = SystemClock.elapsedRealtime();
		}
	}

	private long lastRefreshTime = 0;
	private boolean forceRefresh = false;
	
	private HDViewLoadingBox loadingBox;
	private RecomLoadTask loadTask;

	private UrlBitmapLoader logoLoader;
	
	private RecomGalleryClickListener recomClickListener;
	private RecomGallery gallery;
	private LinearLayout container;
	private List<HDViewMangaGridLayout> gridLayouts = new ArrayList<HDViewMangaGridLayout>();

	public HDViewMainRecom(Context context) {
		super(context);
	}

	private void startLoading() {
		// A new task starts only when none exists or the previous one has finished, so refresh
		// requests made while a load is running are ignored.
		if(null == loadTask || loadTask.getStatus() == AsyncTask.Status.FINISHED) {
			loadTask = new RecomLoadTask();
			loadTask.executeTask(new Void[0]);
		}
	}
	
	@Override
	public void onMangaClick(View view, MangaInfo manga){
		Intent intent = new Intent();
		intent.setClass(getContext(), HDActivityMangaDetail.class);
		intent.putExtra("mid", manga.mid);
		intent.putExtra("mname", manga.name);
		intent.putExtra("author", manga.author);
		intent.putExtra("cover", manga.logoPath);
		intent.putExtra("rate", manga.rate);
		intent.putExtra("finished", manga.finish == 1);
		getContext().startActivity(intent);
	}

	@Override
	public Bitmap getBitmap(int bookid) {
		return logoLoader.getBitmap(bookid);
	}

	@Override
	public void onAttached() {
		long now = SystemClock.elapsedRealtime();
		// Zero means the page has never loaded; otherwise it refreshes after 1800000 ms, which is
		// 30 minutes.
		if (lastRefreshTime == 0) {
			lastRefreshTime = now;
			refresh();
		} else if (Math.abs(now - lastRefreshTime) > 1800000L) {
			lastRefreshTime = now;
			refresh();
		}
	}

	@Override
	public void onBitmapLoaded(int bookid, Bitmap bm) {
		if (null != bm) {
			// Only banner logos are cached. Cover bitmaps are applied to the matching view in
			// every grid, since one manga can appear in several groups.
			if (bookid < 0) {
				ImageView iconView = (ImageView) gallery.findViewWithTag(String
						.format("logo_%d", bookid));
				if (null != iconView)
					iconView.setImageBitmap(bm);
				//Banner logos are kept in the memory cache
				logoLoader.putBitmap(bookid, bm);
			} else {
				for (HDViewMangaGridLayout gridLayout : gridLayouts) {
					if (null == gridLayout)
						continue;
					ImageView iconView = (ImageView) gridLayout
							.findViewWithTag(String.format("logo_%d", bookid));
					if (null != iconView)
						iconView.setImageBitmap(bm);
				}
			}
		}
	}

	@Override
	public void loadImage(int bookid, String imagePath, ImageView view) {
		// The tag must match the format that onBitmapLoaded searches for, or the loaded bitmap is
		// never shown.
		view.setTag(String.format("logo_%d", bookid));
		logoLoader.enqueue(bookid, imagePath);
	}

	@Override
	public void onSelectedChanged(boolean selected) {
		if (selected)
			onAttached();
	}

	class RecomGalleryClickListener implements RecomGallery.RecomGalleryListener {

		@Override
		public void onRecomClicked(View view, int position, RecomItem recom) {
			ShareLauncher.openSharePage(getContext(), recom.id, recom.title);
		}

	}

	public void addGallery(RecomItem[] banners) {
		if (null != banners && banners.length > 0) {
			RecomViewFactory viewFactory = new RecomViewFactory();
			viewFactory.setLoader(this);

			gallery = new RecomGallery(getContext());
			gallery.setItems(banners);
			gallery.setRecomGalleryListener(recomClickListener);
			gallery.startAutoScrollDefault();
			gallery.setViewFactory(viewFactory);
			gallery.setLayoutParams(new FrameLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

			View maskView = new View(getContext());
			maskView.setLayoutParams(new FrameLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			maskView.setBackgroundResource(R.drawable.hd_logo_mask);

			// The banner block is 200 dp tall with 24 dp margins on every side. The mask view is
			// stacked on top of the gallery.
			int standardMargin = DisplayUtil.dipToPx(24, getContext());
			int recomHeight = DisplayUtil.dipToPx(200, getContext());
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, recomHeight);
			params.topMargin = standardMargin;
			params.bottomMargin = standardMargin;
			params.leftMargin = standardMargin;
			params.rightMargin = standardMargin;

			FrameLayout recomLayout = new FrameLayout(getContext());
			recomLayout.setLayoutParams(params);
			recomLayout.addView(gallery);
			recomLayout.addView(maskView);

			container.addView(recomLayout);
		}
	}

	public void addGroups(MangaListData[] groups) {
		if (null != groups) {
			for (MangaListData group : groups) {
				View groupView = LayoutInflater.from(getContext())
						.inflate(R.layout.hd_view_recom_group, container, false);
				if (!TextUtils.isEmpty(group.name)) {
					TextView nameView = (TextView) groupView.findViewById(R.id.group_name);
					nameView.setText(group.name);
				}
				if (!TextUtils.isEmpty(group.url)) {
					TextView moreView = (TextView) groupView.findViewById(R.id.group_more);
					moreView.setText(group.url);
					// The more link is clickable only when the group has a url, whose text is
					// shown as the link label.
					moreView.setOnClickListener(new GroupMoreClickListener(group.count, group.description, group.name));
				}
				if (null != group.mangas) {
					HDViewMangaGridLayout gridLayout = (HDViewMangaGridLayout) groupView
							.findViewById(R.id.layout_manga);
					// Each group grid is limited to two lines, and it is tracked in gridLayouts
					// for bitmap delivery, column updates and release.
					gridLayout.setMaxLine(2);
					gridLayout.setMangaGridLayoutListener(this);
					gridLayout.setLoadLogo(this);
					gridLayout.setMangas(group.mangas);
					gridLayouts.add(gridLayout);
				}
				container.addView(groupView);
			}
		}
	}

	public void initView() {
		LayoutInflater.from(getContext()).inflate(R.layout.hd_view_main_recom, this);
		container = (LinearLayout)findViewById(R.id.layout_container);
		loadingBox = (HDViewLoadingBox) findViewById(R.id.loading_box);
		loadingBox.setViewLoadingBoxListener(this);
		logoLoader = new UrlBitmapLoader();
		logoLoader.setListener(1, this);
		recomClickListener = new RecomGalleryClickListener();
	}

	public void release() {
		// cancel(true) may interrupt the background fetch, including its minimum-duration sleep.
		if (null != loadTask)
			loadTask.cancel(true);
		loadTask = null;
		if (null != gallery) {
			gallery.clear();
			gallery = null;
		}
		for (HDViewMangaGridLayout gridLayout : gridLayouts) {
			gridLayout.onFinish();
		}
		gridLayouts.clear();
		gridLayouts = null;
		loadingBox.reset();
		loadingBox = null;
		if (null != logoLoader) {
			logoLoader.release();
			logoLoader = null;
		}
	}

	@Override
	public View getView() {
		return this;
	}

	@Override
	public void onTipsClick(int errorCode) {
		// The flag is set before refresh so the new task pads its duration; the task clears it
		// afterwards.
		forceRefresh = true;
		refresh();
	}

	public void refresh() {
		// Queued downloads and cached banners are dropped so the new load starts from an empty
		// cache.
		if (null != logoLoader) {
			logoLoader.clearQueue();
			logoLoader.clearBitmaps();
		}
		startLoading();
	}

	public void startAutoScroll() {
		if (null != gallery)
			gallery.startAutoScrollDefault();
	}

	public void stopAutoScroll() {
		if (null != gallery)
			gallery.stopAutoScroll();
	}

	public void updateGridColumns() {
		// Reads the current column count from resources and applies it to every group grid already
		// built.
		int numColumns = getContext().getResources().getInteger(R.integer.hd_manga_layout_num_columns);
		for (HDViewMangaGridLayout gridLayout : gridLayouts) {
			gridLayout.setNumColumns(numColumns);
		}
	}
}
