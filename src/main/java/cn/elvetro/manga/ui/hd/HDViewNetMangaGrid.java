/*
 * Shows network manga in a grid and lazily loads each title's cover through UrlBitmapLoader.
 * requestData asks the listener for data, and parseResult merges the new titles into mangaList
 * without duplicates. GridAdapter draws its cells from that list. getView and onScrollIdle queue
 * covers for up to two screens ahead in the scroll direction, which is tracked through
 * lastFirstPosition and scrollDown; onScrollTouch and onScrollFling set loadPaused to stop getView
 * from queuing. onBitmapLoaded finds the cell by its mid tag, shows the cover and trims the cache.
 * init must run before the other methods, because it creates logoLoader.
 */
package cn.elvetro.manga.ui.hd;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.elvetro.manga.logic.UrlBitmapLoader;
import cn.elvetro.manga.logic.MangaInfo;
import cn.elvetro.manga.logic.MangaListResponse;
import cn.elvetro.manga.logic.PageInfo;
import cn.elvetro.manga.ui.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid of network manga. Covers load through UrlBitmapLoader, only near the visible rows and in the
 * scroll direction, and loading pauses while the user touches or flings.
 */
public class HDViewNetMangaGrid extends HDViewAsyncBaseGrid implements UrlBitmapLoader.OnBitmapListener {

	/**
	 * requestPageData receives the number of titles received so far and returns a result that
	 * parseResult casts to MangaListResponse; onMangaSelected fires only for origin 0 titles.
	 */
	public interface MangaGridListener {	
		Object requestPageData(int currentPage);
		void onMangaSelected(MangaInfo manga);	
	}

	private MangaGridListener listener;

	private List<MangaInfo> mangaList = new ArrayList<MangaInfo>();
	private GridAdapter adapter = new GridAdapter();
	private ItemClickListener itemClickListener = new ItemClickListener();

	/**
	 * Counts every title received since the last onRetry, including ones dropped as duplicates, so
	 * it can exceed mangaList.size(); it is the value passed to requestPageData.
	 */
	private int totalCount = 0;
	
	private UrlBitmapLoader logoLoader;
	/**
	 * True after a touch or fling starts; getView then shows only cached covers or the placeholder
	 * without queuing loads, until onScrollIdle clears it.
	 */
	private boolean loadPaused = false;
	/**
	 * Starts true and keeps its value when the first visible position has not changed between
	 * getView calls.
	 */
	boolean scrollDown = true;
	private int lastFirstPosition = 0;
	
	public HDViewNetMangaGrid(Context context) {
		super(context);
	}

	public HDViewNetMangaGrid(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public HDViewNetMangaGrid(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	//show manga logo
	private void showLogo(ImageView logoView, Bitmap logoBmp) {
		//show manga head image
		if (logoBmp != null) {
			// The keyed tag records whether the cell shows a real cover, which isLogoLoaded reads;
			// a null bitmap restores the placeholder and clears the flag.
			logoView.setImageBitmap(logoBmp);
			logoView.setTag(R.id.key_manga_head_bmp_tag, true);
		} else {
			logoView.setImageResource(R.drawable.cbg);
			logoView.setTag(R.id.key_manga_head_bmp_tag, false);
		}
	}
	
	private boolean isLogoLoaded(int mid) {
		boolean logoLoaded = false;
		// Cells are found by the mid tag that getView sets; if no such cell is on screen, the
		// cover counts as not loaded.
		ImageView logoView = (ImageView) findViewWithTag(mid);
		if (logoView != null) {
			logoLoaded = (Boolean)logoView.getTag(R.id.key_manga_head_bmp_tag);
		}
		return logoLoaded;
	}
	
	@Override
	protected PageInfo parseResult(Object result) {
		PageInfo pageInfo = null;
		if (result != null) {
			MangaListResponse response = (MangaListResponse)result;
			pageInfo = new PageInfo();
			// Packs the response into PageInfo fields as named: code into count, hasMore into
			// selected and, further down, the number of newly added titles into rank.
			pageInfo.count = response.code;
			pageInfo.selected = response.hasMore;
			
			if (response.mangas != null) {
				// Counted before deduplication, so repeated titles still advance the value sent to
				// requestPageData.
				totalCount += response.mangas.length;
				int newCount = 0;
				for (MangaInfo manga : response.mangas) {
					boolean exists = false;
					// Linear scan by mid over the whole list, so a merge costs list size times
					// page size comparisons; a title repeated within one page is also kept once,
					// because each added title joins mangaList before the next check.
					for (MangaInfo cur : mangaList) 
						if (manga.mid == cur.mid) {
							exists = true;
							break;
					}
					if (!exists) {
						mangaList.add(manga);
						newCount++;
					}
				}
				pageInfo.rank = newCount;
			}						
		}
		return pageInfo;
	}
	
	@Override
	public void onBitmapLoaded(int tag, Bitmap bitmap) {
		// A failed load leaves the placeholder in place and caches nothing.
		if (bitmap == null || mangaList == null) {
			//load logo failed.
		} else {
			int firstPosition = getFirstVisiblePosition();
			int lastPosition = getLastVisiblePosition();
			int visibleCount = lastPosition - firstPosition + 1;
			ImageView logoView = (ImageView) findViewWithTag(tag);
			if (logoView != null) {
				showLogo(logoView, bitmap);
			}
			//evict cached logos outside the visible page and the page ahead in the scroll direction
			int startPosition;
			int endPosition;
			// For example, first 10 and last 19 keep positions 10..29 when scrolling down and 0..19
			// when scrolling up. Eviction stops once the cache holds no more than one page.
			if (scrollDown) {
				startPosition = firstPosition;
				endPosition = lastPosition + visibleCount;
			} else {
				startPosition = firstPosition - visibleCount;
				endPosition = lastPosition;
			}
			// List indices match adapter positions and removal goes by mid; the new bitmap is
			// cached only after trimming, so this pass never evicts it.
			for (int i=0; i<mangaList.size() && logoLoader.bitmapCount() > visibleCount; i++) {
				if (i < startPosition || i > endPosition) {
					logoLoader.removeBitmap(mangaList.get(i).mid);
				}
			}
			logoLoader.putBitmap(tag, bitmap);
		}
	}
	
	@Override
	public void init(BaseAdapter adapter2) {
		// The adapter argument is ignored; a fresh GridAdapter bound to mangaList is installed
		// instead.
		adapter = new GridAdapter();
		super.init(adapter);
        Context context = getContext();
        int numColumns = context.getResources().getInteger(R.integer.hd_manga_grid_num_columns);
		setNumColumns(numColumns);
		setOnGridItemClickListener(itemClickListener);
		
		logoLoader = new UrlBitmapLoader();
		// Registers this grid as the loader's listener, so finished covers arrive in
		// onBitmapLoaded.
		logoLoader.setListener(1, this);
		
	}
	
	@Override
	public void release() {
		// Clears titles, the queue and cached covers before the loader itself is released.
		onRetry();
		if (logoLoader != null) {
			logoLoader.release();
		}
		super.release();
	}
	
	@Override
	public void reload() {
		// Empties the list and resets totalCount so reloaded data starts again from zero.
		onRetry();
		super.reload();
	}
	
    @Override
    protected void onScrollIdle() {
    	super.onScrollIdle();
    	loadPaused = false;
		
		int firstPosition = getFirstVisiblePosition();
		int lastPosition = getLastVisiblePosition();
    	int visibleCount = lastPosition - firstPosition + 1;
    	int mangaCount = mangaList.size();
		// Skips queuing when nothing is visible or the visible range reaches past the loaded
		// titles, for example right after a clear.
		if (firstPosition < 0 || mangaCount <= lastPosition) {
			return;
		}

		//load visible logos first
		int[] tempIds = new int[visibleCount];
		// Positions outside the list become mid 0 in the array passed to cancelQueued.
		for (int i = 0; i < tempIds.length; i++) {
			int index = firstPosition + i;
			tempIds[i] = (index >= 0 && index < mangaList.size() ? mangaList.get(index).mid : 0);
		}
		//cancel logo loading.
		logoLoader.cancelQueued(tempIds);
		
		// Queues two screens from the leading edge: with first 10 and last 19, the loop covers
		// 10..29 when scrolling down and 19 down to 0 when scrolling up. It skips positions
		// outside the list and covers already shown.
		int size = visibleCount * 2;
		int step = (scrollDown ? 1 : -1);
		int startPosition;
		if (scrollDown) {
			startPosition = firstPosition;
		} else {
			startPosition = lastPosition;
		}
		for (int i=0; i<size; i++) {
			int position = startPosition + i*step;
			if (position < 0 || position >= mangaList.size()) {
				continue;
			}
			if (!isLogoLoaded(mangaList.get(position).mid)) {
				logoLoader.enqueue(mangaList.get(position).mid, mangaList.get(position).logoPath);
			}
		}
    }
    
    public void onRetry() {
		// Uses logoLoader without a null check, so init must have run.
		totalCount = 0;
		mangaList.clear();
		adapter.notifyDataSetChanged();
		
		logoLoader.clearQueue();
		logoLoader.clearBitmaps();
    }
    
    @Override
    protected void onScrollTouch() {
        super.onScrollTouch();
        loadPaused = true;
    }	
	@Override
	protected void onScrollFling() {
		super.onScrollFling();
        loadPaused = true;
	}

	@Override
	protected void loadData() {
		//Ignore load data
	}
	
	@Override
	protected Object requestData() {
		// Returns null when no listener is set, and parseResult turns that into a null PageInfo.
		Object result = null;
		if (listener != null) {
			result = listener.requestPageData(totalCount);
		}
		return result;
	}

	class ViewHolder {
		ImageView logo;		
		TextView name;
		TextView author;
		TextView lastChapter;
		RatingBar rating;
		View divider;
	}
	
	class GridAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mangaList.size();
		}

		@Override
		public Object getItem(int position) {
			return mangaList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vh = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.hd_item_net_manga, null);
				vh = new ViewHolder();
				vh.logo = (ImageView) convertView.findViewById(R.id.logo);								
				vh.name = (TextView) convertView.findViewById(R.id.name);
				vh.author = (TextView) convertView.findViewById(R.id.author);
				vh.lastChapter = (TextView) convertView.findViewById(R.id.last_chapter);
				vh.rating = (RatingBar) convertView.findViewById(R.id.ratingBar);
				vh.divider = convertView.findViewById(R.id.line);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}

			MangaInfo manga = mangaList.get(position);			
			String name = manga.name;
			String lastup = manga.lastUp;
			// Origin 0 titles get a finished mark and label when finish is 1, and the formatted
			// last update otherwise; origin 1 titles get the outer resource title and keep the raw
			// lastUp.
			if (manga.origin == 0) {
				if (manga.finish == 1) {
					name = String.format(getContext().getString(R.string.hd_detail_mangaName_Finished), manga.name);
					lastup = getContext().getString(R.string.hd_manga_finished); 
				} else {
					lastup = String.format(getContext().getString(R.string.historyUpDate), manga.lastUp); 
				}
			} else if (manga.origin == 1) {
				name = String.format(getContext().getString(R.string.detailOuterResourceTitle), manga.name);
			}			
			vh.name.setText(Html.fromHtml(name));
			vh.author.setText(manga.author);		
			vh.lastChapter.setText(lastup);
			
			//Set manga rate score
			vh.rating.setNumStars(5);
			// Dividing by 20 maps a rate of 100 to five full stars; a rate of 90 gives 4.5.
			vh.rating.setRating((float)manga.rate/20);
			
			// Hides the divider for every cell in the last row: with 3 columns and 8 titles, the
			// last index 7 is in row 2, so positions 6 and 7 get no divider.
			if (position / getNumColumns() == (mangaList.size()-1) / getNumColumns()) {
				vh.divider.setVisibility(View.GONE);
			} else {
				vh.divider.setVisibility(View.VISIBLE);
			}
			
			//save manga mid in logo view
			vh.logo.setTag(manga.mid);

	    	int firstPosition = getFirstVisiblePosition();
	    	int lastPosition = getLastVisiblePosition();
	    	// Compares the first visible position with the one seen on the previous getView call;
	    	// an unchanged position keeps the old direction.
	    	if (firstPosition > lastFirstPosition) {
	    		scrollDown = true;
	    	} else if (firstPosition < lastFirstPosition) {
	    		scrollDown = false;
	    	}
	    	lastFirstPosition = firstPosition;
	    			
			//show manga logo
			Bitmap logoBmp = logoLoader.getBitmap(manga.mid);
			showLogo(vh.logo, logoBmp);
			
			//prepare for loading logo if logo not cached
			if (logoBmp == null && !loadPaused &&
					position >= firstPosition-getNumColumns() &&
					position <= lastPosition+getNumColumns()) {
				//load visible logos first
				int visibleCount = lastPosition - firstPosition + 1;
				// Same queuing as onScrollIdle, but without the isLogoLoaded check, and reached
				// only for an uncached cell within one row of the visible range while loading is
				// not paused.
				int[] tempIds = new int[visibleCount];
				for (int i = 0; i < tempIds.length; i++) {
					int index = firstPosition + i;
					tempIds[i] = (index >= 0 && index < mangaList.size() ? mangaList.get(index).mid : 0);
				}
				//cancel logo loading.
				logoLoader.cancelQueued(tempIds);
				
				int size = visibleCount * 2;
				int step = (scrollDown ? 1 : -1);
				int startPosition;
				if (scrollDown) {
					startPosition = firstPosition;
				} else {
					startPosition = lastPosition;
				}
				// When scrolling down the window starts at firstPosition, so a cell in the row
				// just above it is not covered; that is why the current title is queued again
				// after the loop.
				for (int i=0; i<size; i++) {
					int current = startPosition + i*step;
					if (current < 0 || current >= mangaList.size()) {
						continue;
					}
					logoLoader.enqueue(mangaList.get(current).mid, mangaList.get(current).logoPath);
				}
				//first time, we need to make sure current logo will be loaded.
				logoLoader.enqueue(manga.mid, manga.logoPath);
			}
				
			return convertView;
		}
	}
	
	class ItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Does nothing without a listener; origin 0 titles go to the listener, origin 1 titles
			// only show a toast, and any other origin is ignored.
			if (listener != null) {
				MangaInfo manga = mangaList.get(position);
				if (manga.origin == 0) {
					listener.onMangaSelected(manga);
				} else if (manga.origin == 1) {
					Toast.makeText(getContext(), R.string.hd_not_supoort_outside_manga, Toast.LENGTH_SHORT).show();
				}				
			}						
		}
		
	}

	public void setIViewNetBaseGrid(MangaGridListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Has no effect before init creates logoLoader.
	 */
	public void setLogoloaderMaxTaskCount(int count) {
		if (logoLoader != null) {
			logoLoader.setMaxConcurrent(count);
		}
	}
}
