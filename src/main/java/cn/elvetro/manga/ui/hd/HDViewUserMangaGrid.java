/*
 * Shows the user's mangas as a grid, with name, last read chapter, latest updated chapter, an
 * update flag and a cover. The data comes from a MangaDataProvider through the base grid's
 * requestData and parseResult cycle, which refills the list and notifies the adapter. Covers come
 * from a UrlBitmapLoader: getView and onScrollIdle queue downloads for the visible range in the
 * current scroll direction, and onBitmapLoaded sets the cover on the view tagged with the manga id
 * and trims the loader's cache to about one and a half screens. reset creates the adapter and
 * loader and must run before use; release nulls both along with the list.
 */
package cn.elvetro.manga.ui.hd;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.elvetro.manga.logic.UrlBitmapLoader;
import cn.elvetro.manga.logic.MangaHistoryTable;
import cn.elvetro.manga.logic.UserMangaItem;
import cn.elvetro.manga.logic.PageInfo;
import cn.elvetro.manga.logic.BookshelfItem;
import cn.elvetro.manga.ui.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class HDViewUserMangaGrid extends HDViewAsyncBaseGrid implements UrlBitmapLoader.OnBitmapListener {
	private MangaDataProvider dataProvider;
	private UrlBitmapLoader imageLoader;
	private MangaAdapter adapter;
	// 漫画列表最后更新位置Map,mangaid->chapter
	private HashMap<Integer, String> lastUpChapters = new HashMap<Integer, String>();

	/**
	 * Backing list for the adapter; release sets it to null, which is why readers check for null.
	 */
	private ArrayList<UserMangaItem> mangas = new ArrayList<UserMangaItem>();
	/**
	 * Set during flings and after startLoading, cleared on scroll idle; while set, getView does
	 * not start downloads.
	 */
	private boolean scrolling = false;
	/**
	 * Inferred in getView from how the first visible position moved; it decides the order in which
	 * covers are queued.
	 */
	private boolean scrollDown = true;

	private int lastFirstVisible = 0;

	public HDViewUserMangaGrid(Context context) {
		super(context);
	}

	public HDViewUserMangaGrid(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HDViewUserMangaGrid(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * The key_manga_head_bmp_tag tag records whether a real cover (true) or the cbg placeholder
	 * (false) is shown, which hasLoadedImage reads back.
	 */
	private void setMangaImage(ImageView imageView, Bitmap bitmap) {
		if (null != bitmap) {
			imageView.setImageBitmap(bitmap);
			imageView.setTag(R.id.key_manga_head_bmp_tag, true);
		} else {
			imageView.setImageResource(R.drawable.cbg);
			imageView.setTag(R.id.key_manga_head_bmp_tag, false);
		}
	}

	/**
	 * Looks up the cover by the Integer mangaId tag set in getView; a manga whose view is not
	 * attached counts as not loaded.
	 */
	private boolean hasLoadedImage(int mangaId) {
		ImageView bmpLogoView = (ImageView) findViewWithTag(mangaId);
		if (null != bmpLogoView) {
			return (Boolean) bmpLogoView.getTag(R.id.key_manga_head_bmp_tag);
		}

		return false;
	}

	@Override
	protected void loadData() {

	}

	@Override
	protected Object requestData() {
		if (null != dataProvider) {
			return dataProvider.getData();
		}

		return null;
	}

	@Override
	protected PageInfo parseResult(Object result) {
		PageInfo pageInfo = new PageInfo();
		pageInfo.count = 0;
		pageInfo.rank = 0;
		pageInfo.selected = false;

		if (null == result) {
			if (null == mangas)
				mangas = new ArrayList<UserMangaItem>();
			else
				mangas.clear();
		} else {
			if (null != mangas) {
				mangas.clear();
			} else {
				mangas = new ArrayList<UserMangaItem>();
			}

			// The result must be an ArrayList<UserMangaItem>; the cast is unchecked.
			mangas.addAll((ArrayList<UserMangaItem>) result);
		}

		notifyDataChanged();

		return pageInfo;
	}

	@Override
	protected void showLoadingWithDelay() {

	}

	@Override
	protected void onScrollIdle() {
		super.onScrollIdle();

		scrolling = false;

		int first = getFirstVisiblePosition();
		int last = getLastVisiblePosition();
		int visibleCount = last - first + 1;

		int mc = mangas.size();

		// Stops when the list is shorter than the visible range, e.g. after it was cleared.
		if (first < 0 || mc <= last)
			return;

		// 取消列表里的所有队列
		int[] mangaIds = new int[visibleCount];
		for (int i = 0; i < mangaIds.length; i++) {
			int pos = first + i;
			// Positions outside the list are sent as id 0.
			if (pos < 0 || pos >= mangas.size())
				mangaIds[i] = 0;
			else
				mangaIds[i] = mangas.get(pos).mangaId;
		}
		imageLoader.cancelQueued(mangaIds);

		int loadCount = visibleCount * 2;
		int direction = scrollDown ? 1 : -1;
		int ls = scrollDown ? first : last;
		// 按优先级加入下载
		for (int i = 0; i < loadCount; i++) {
			int pos = ls + direction * i;
			if (pos < 0 || pos >= mangas.size())
				continue;

			if (!hasLoadedImage(mangas.get(pos).mangaId)) {
				imageLoader.enqueue(mangas.get(pos).mangaId, mangas.get(pos).logoUrl);
			}
		}
	}

	@Override
	protected void onScrollFling() {
		super.onScrollFling();
		scrolling = true;
	}

	@Override
	protected void startLoading() {
		super.startLoading();
		scrolling = true;
	}

	/**
	 * Shows the loading indicator immediately instead of after a delay.
	 */
	protected void onAttached() {
		super.showLoadingDelayed(0L);
	}

	@Override
	public void onBitmapLoaded(int mangaId, Bitmap bitmap) {
		if (null != bitmap && null != mangas) {
			int first = this.getFirstVisiblePosition();
			int last = this.getLastVisiblePosition();

			int visibleCount = last - first + 1;
			int count = (int) ((visibleCount) * 1.5f); // 最多保证屏幕可见项和加载可见视图前后1,5倍屏幕
														// 的图片
			ImageView bmpView = (ImageView)findViewWithTag(mangaId);
			if (null != bmpView) {
				setMangaImage(bmpView, bitmap);
			}

			int start = scrollDown ? first : first - (count - visibleCount);
			int end = scrollDown ? last + count - visibleCount : last;

			// 移除多余的,当然也可由LRU来完成
			for (int i = 0; i < mangas.size(); i++) {
				if (imageLoader.bitmapCount() <= count)
					break;

				if (i < start || i > end) {
					imageLoader.removeBitmap(mangas.get(i).mangaId);
				}
			}

			// 缓存该漫画封面
			imageLoader.putBitmap(mangaId, bitmap);
		}
	}

	class MangaViewHolder {
		ImageView coverView;
		TextView nameView;
		TextView readView;
		TextView updateView;
		TextView upFlagView;
		View lineView;
	}

	class MangaAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return (null == mangas ? 0 : mangas.size());
		}

		@Override
		public Object getItem(int index) {
			if (null == mangas || index >= mangas.size()) {
				return null;
			}
			return mangas.get(index);
		}

		@Override
		public long getItemId(int index) {
			return index;
		}

		@Override
		public View getView(int index, View convertView, ViewGroup parent) {
			MangaViewHolder viewHolder = null;
			if (convertView == null) {
				// Inflated without a parent, so the root layout parameters of the item layout are
				// not applied.
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.hd_item_user_manga, null);

				viewHolder = new MangaViewHolder();
				viewHolder.coverView = (ImageView) convertView.findViewById(R.id.logo);
				viewHolder.nameView = (TextView) convertView.findViewById(R.id.name);
				viewHolder.readView = (TextView) convertView.findViewById(R.id.text1);
				viewHolder.updateView = (TextView) convertView.findViewById(R.id.text2);
				viewHolder.upFlagView=(TextView) convertView.findViewById(R.id.upFlag);
				viewHolder.lineView=convertView.findViewById(R.id.line);
				
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (MangaViewHolder) convertView.getTag();
			}

			UserMangaItem item = mangas.get(index);

			viewHolder.nameView.setText(item.name);
			String chapter = lastUpChapters.get(item.mangaId);
			// An empty readChapterName shows a fixed label instead of the formatted read-chapter
			// string.
			String readStr = item.readChapterName.equals("")?"未看":String.format(getContext().getString(R.string.historyRead),item.readChapterName);
			viewHolder.readView.setText(readStr);
			// The update line is blank when lastUpChapters has no entry for this manga or an empty
			// one.
			if(null==chapter || chapter.equals(""))
			{
				viewHolder.updateView.setText("");
			}
			else
			{
				String updateStr = String.format(getContext().getString(R.string.historyUpDate), chapter);
				viewHolder.updateView.setText(updateStr);
			}
			viewHolder.upFlagView.setVisibility(item.upFlag?View.VISIBLE:View.GONE);
			// Hides the divider on the last grid row, e.g. with 3 columns and 8 items the last row
			// is 7/3 = 2, so items 6 and 7 have no line while item 5 does.
			boolean enableLine=(index/getNumColumns()!=(mangas.size()-1)/getNumColumns());
			viewHolder.lineView.setVisibility(enableLine?View.VISIBLE:View.GONE);
			
			viewHolder.coverView.setTag(Integer.valueOf(item.mangaId));
			boolean needLoadImage = true;
			int first = getFirstVisiblePosition();
			int last=getLastVisiblePosition();
			
			// An unchanged first position keeps the previous direction.
			if (first > lastFirstVisible) {
				scrollDown = true;
			} else if (first < lastFirstVisible) {
				scrollDown = false;
			}

			lastFirstVisible = first;
			
			Bitmap bitmap = imageLoader.getBitmap(item.mangaId);
			if (null != bitmap) {
				needLoadImage = false;
			}
			setMangaImage(viewHolder.coverView, bitmap);

			// 加载图片
			if (needLoadImage && !scrolling && index >= first - getNumColumns() && index <= last + getNumColumns()) {
				int count = last - first + 1;
				
				int[] mangaIds = new int[count];
				for (int i = 0; i < mangaIds.length; i++) {
					int pos = first + i;
					if (pos < 0 || pos >= mangas.size())
						mangaIds[i] = 0;
					else
						mangaIds[i] = mangas.get(pos).mangaId;
				}
				imageLoader.cancelQueued(mangaIds);

				int direction = scrollDown ? 1 : -1;
				int ls = scrollDown ? first : last;
				// 按优先级加入下载
				for (int i = 0; i < count; i++) {
					int pos = ls + direction * i;
					if (pos < 0 || pos >= mangas.size())
						continue;
					imageLoader.enqueue(mangas.get(pos).mangaId, mangas.get(pos).logoUrl);
				}

				// The bound item is queued as well, since it may lie up to one row outside the
				// visible range covered above.
				imageLoader.enqueue(item.mangaId, item.logoUrl);
			}

			return convertView;
		}
	}

	protected void onRetry() {
		super.hideLoading();
	}

	public int getMangaCount() {
		return (null == mangas ? 0 : mangas.size());
	}

	/**
	 * Returns null rather than an empty array when there are no mangas.
	 */
	public int[] getMangaIds() {
		if (null == mangas ||mangas.size()==0)
			return null;
		int[] mangaIds = new int[mangas.size()];
		int i = 0;

		for (Iterator<UserMangaItem> iterator = mangas.iterator(); iterator.hasNext();) {
			UserMangaItem item = iterator.next();
			mangaIds[i++] = item.mangaId;
		}

		return mangaIds;
	}

	public interface MangaDataProvider {
		public Object getData();
	}

	@Override
	public void notifyDataChanged() {
		if (null != adapter) {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void notifyDataInvalid() {
		if (null != adapter) {
			adapter.notifyDataSetInvalidated();
		}
	}

	/**
	 * Needs imageLoader, so it only works between reset and release.
	 */
	public void clearMangas() {
		if (null != mangas) {
			mangas.clear();
		}

		imageLoader.clearQueue();

		notifyDataChanged();
	}

	public void setIViewUserMangaGrid(MangaDataProvider provider) {
		dataProvider = provider;
	}

	/**
	 * Replaces the map itself, so later putLastUpChapters and putHistoryUpChapters calls write
	 * into the caller's map.
	 */
	public void setLastUpChapterInfo(HashMap<Integer, String> chapters) {
		lastUpChapters = chapters;
	}
	
	public void putLastUpChapters(SparseArray<BookshelfItem> chapterInfo) {
		for (int i = 0; i < chapterInfo.size(); i++) {
			lastUpChapters.put(chapterInfo.keyAt(i), chapterInfo.valueAt(i).lastUp);
		}
	}
	
	/**
	 * For history items the update chapter is read from the reserved field.
	 */
	public void putHistoryUpChapters(SparseArray<MangaHistoryTable.HistoryItem> chapterInfo) {
		for (int i = 0; i < chapterInfo.size(); i++) {
			lastUpChapters.put(chapterInfo.keyAt(i), chapterInfo.valueAt(i).reserved);
		}
	}

	public void setMaxTaskCount(int maxCount) {
		if (null != imageLoader)
			imageLoader.setMaxConcurrent(maxCount);
	}

	@Override
	public void reset() {
		adapter = new MangaAdapter();
		imageLoader = new UrlBitmapLoader();
		imageLoader.setListener(1, this);

		init(adapter);
	}

	@Override
	public void refresh(AsyncGridListener listener) {
		super.refresh(listener);
	}

	@Override
	public void reload() {
		clearMangas();
		super.reload();
	}

	@Override
	public void release() {
		if (null != mangas)
			mangas.clear();

		mangas = null;
		adapter = null;
		lastUpChapters.clear();
		if (null != imageLoader) {
			imageLoader.release();
		}
		imageLoader = null;

		super.release();
	}

	/**
	 * Only the first entry with the id is removed, and no adapter notification is sent from here.
	 */
	public void removeManga(int mangaId) {
		if (null != mangas) {
			for (int i = 0, size = mangas.size(); i < size; i++) {
				if (mangas.get(i).mangaId == mangaId) {
					mangas.remove(i);
					break;
				}
			}
		}
	}


}
