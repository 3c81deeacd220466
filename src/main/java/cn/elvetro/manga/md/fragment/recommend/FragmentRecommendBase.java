/*
 * Shows a mixed recommendation feed in a RecyclerView with a 12-span grid, for subclasses that
 * fill `items` and implement addItem/addEntry. Each ViewItem's kind picks the view type, which in
 * turn picks the holder, the span size and the spacing added by the inner decoration. When the
 * list has more pages, a trailing row is appended past the last item and bound by MoreHolder. Taps
 * on cards, pictures and "more" links end in the abstract addItem followed by addEntry or addRow.
 * EventBus events force a full rebind, and onResume triggers reload once the refresh interval has
 * passed. onCreate must run before onViewCreated, because the decoration it builds is attached
 * there.
 */
package cn.elvetro.manga.md.fragment.recommend;

import android.graphics.Rect;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.elvetro.manga.logic.ActivityLauncher;
import cn.elvetro.manga.logic.SettingsPrefs;
import cn.elvetro.manga.md.fragment.FragmentRecyclerView;
import cn.elvetro.manga.md.image.FrescoLoader;
import cn.elvetro.manga.md.model.order.GameUpdateTipsEvent;
import cn.elvetro.manga.md.model.order.GoodsUpdateTipsEvent;
import cn.elvetro.manga.md.model.order.GuardedFlag;
import cn.elvetro.manga.md.model.k.b.FeedItem;
import cn.elvetro.manga.md.model.k.b.SectionHeader;
import cn.elvetro.manga.md.model.k.b.ViewItem;
import cn.elvetro.manga.md.widget.AutoScrollBanner;
import cn.elvetro.manga.md.widget.AutoScrollGallery;
import cn.elvetro.wbk.ui.R;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

abstract public class FragmentRecommendBase extends FragmentRecyclerView {

	// 自定义类型
	public final int typeCarousel = 1;
	/**
	 * View-type codes returned by getItemViewType and matched in createHolder, RecommendSpanLookup
	 * and SpacingDecoration; a ViewItem's kind must be one of them. typeMore is also returned for
	 * the trailing row.
	 */
	public final int typeCategory = 2;
	public final int typeDivider = 3;
	public final int typeTitle = 4;
	public final int typePortrait = 5;
	public final int typeLandscape = 6;
	public final int typeBanner = 7;
	public final int typeTopic = 8;
	public final int typeSpace = 9;
	public final int typeHalf = 10;
	public final int typeMore = 11;
	public final int typeFooter = 12;
	public final int typePictureGrid = 13;
	public final int typeUserRecommend = 14;

	// 刷新间隔
	private long refreshIntervalMs = 86400000;
	// 最近刷新时间
	private long lastResumeTime = 0;

	/**
	 * Built once in onCreate, because it needs resources; onViewCreated reattaches the same
	 * instance to each new view.
	 */
	protected SpacingDecoration itemDecoration;
	protected RecommendAdapter adapter;
	protected GridLayoutManager layoutManager;

	/**
	 * Read by MoreHolder on bind: true shows the spinner, false shows the retry prompt.
	 */
	protected boolean loadingMore = false;
	/**
	 * Set from GuardedFlag events and read by CategoryHolder for ctrlType 17.
	 */
	protected boolean loggedIn = false;
	/**
	 * One listener is shared by every holder; it tells clicks apart by view id and reads its data
	 * from the view's tag.
	 */
	protected ItemClickListener clickListener = new ItemClickListener();
	/**
	 * Feed rows in adapter order; adapter position i maps to items.get(i), except for the trailing
	 * more row at position items.size().
	 */
	protected List<ViewItem> items = new ArrayList<>();

	/**
	 * Called after addItem from the click handlers with the tapped item's span, id, flags (as
	 * column count) and position.
	 */
	abstract protected void addEntry(int uiSpanSize,int uiType, int uiColCount, int uiRowIndex);
	abstract protected void addItem(int ctrlType, String ctrlParam, String keyword, int sort, int uiSpanSize,int uiType);
	/**
	 * Same as addEntry with a column count of 0; used by the picture and "more" clicks, which have
	 * no column.
	 */
	protected void addRow(int uiSpanSize,int uiType, int uiRowIndex) {
		addEntry(uiSpanSize, uiType, 0, uiRowIndex);
	}

	/**
	 * Adds per-type gaps around cells; column gaps are split between neighbours so that cells in a
	 * row keep equal widths.
	 */
	private class SpacingDecoration extends RecyclerView.ItemDecoration {
		/**
		 * Gap sizes in dp, converted to pixels and truncated; at density 2.75 the 1.5 dp gap
		 * becomes (int) 4.125 = 4 px.
		 */
		private int hairlineGap;
		private int tinyGap;
		private int smallGap;
		private int gap4;
		private int gap6;
		private int gap8;
		private int gap10;
		private int gap12;
		private int gap15;
		private int gap18;
		private int gap20;
		private int gap25;

		public SpacingDecoration() {
			super();
			float density = getResources().getDisplayMetrics().density;
			hairlineGap = (int) (1 * density);
			tinyGap = (int) (1.5f * density);
			smallGap = (int) (2f * density);
			gap4 = (int) (4f * density);
			gap6 = (int) (6f * density);
			gap8 = (int) (8f * density);
			gap10 = (int) (10f * density);
			gap12 = (int) (12f * density);
			gap15 = (int) (15f * density);
			gap18 = (int) (18f * density);
			gap20 = (int) (20f * density);
			gap25 = (int) (25f * density);
		}

		@Override
		public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
				RecyclerView.State state) {
			// 按条目类型及其在行内的位置设置间距
			outRect.set(0, 0, 0, 0);
			// Uses the inherited recyclerView to find the holder, whose adapter position indexes
			// `items`.
			RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(view);
			int index = holder.getAdapterPosition();

			// do/while(false) lets the trailing-row check leave with all offsets still at zero.
			do {
				// The trailing more row has no ViewItem; without this check
				// items.get(items.size()) would throw.
				if (isHasMore() && index == items.size()) {
					break;
				}
				ViewItem item = items.get(index);

				int type = holder.getItemViewType();
				// Carousels and banners get vertical gaps except at position 0, so a feed that
				// opens with one has no top gap.
				if (type == typeCarousel || type == typeBanner) {
					if(index != 0){
						outRect.top = gap15;
						outRect.bottom = gap20;
					}
				} else if (type == typeCategory) {
					// Four category cells fill a row (span 3 of 12), and offset % 4 picks the
					// column. Each cell gets 18 dp in total: 18+0, 12+6, 6+12 and 0+18. So the
					// widths stay equal and each inner gap is 0+12, 6+6 or 12+0 = 12 dp.
					switch(item.offset % 4){
					case 0:
						outRect.left = gap18;
						break;
					case 1:
						outRect.left = gap12;
						outRect.right = gap6;
						break;
					case 2:
						outRect.left = gap6;
						outRect.right = gap12;
						break;
					case 3:
						outRect.right = gap18;
						break;
					}
				} else if (type == typePortrait) {
					// Three portrait cells per row (span 4): each gets 2 dp in total (0+2, 1+1,
					// 2+0), so both inner gaps are 3 dp.
					switch(item.offset % 3){
					case 0:
						outRect.right = smallGap;
						break;
					case 1:
						outRect.left = hairlineGap;
						outRect.right = hairlineGap;
						break;
					case 2:
						outRect.left = smallGap;
						break;
					}
					outRect.bottom = gap20;
				} else if (type == typeLandscape) {
					outRect.bottom = gap20;
				} else if (type == typeHalf) {
					// Two half cells per row (span 6): 1.5 dp on each inner side gives a 3 dp gap
					// in the middle.
					switch(item.offset % 2){
					case 0:
						outRect.right = tinyGap;
						break;
					case 1:
						outRect.left = tinyGap;
						break;
					}
					outRect.bottom = gap20;
				} else if (type == typeTopic) {
					outRect.bottom = gap10;
				}
			} while (false);
		}

	};

	/**
	 * Registers for the tip and login events handled below. The decoration is created here because
	 * its constructor reads display density through getResources.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EventBus.getDefault().register(this);
		itemDecoration = new SpacingDecoration();
	}

	/**
	 * Pairs with the registration in onCreate; without it the bus would keep delivering to a
	 * destroyed fragment.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	/**
	 * Stores the flag, then rebinds every row so that CategoryHolder.updateTips rechecks ctrlType
	 * 17 against the new value.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(GuardedFlag event) {
		loggedIn = event.getPending();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Rebinds so that category tips for ctrlType 15 reread the game setting.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(GameUpdateTipsEvent event) {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Rebinds so that category tips for ctrlType 14 reread the goods setting.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(GoodsUpdateTipsEvent event) {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	
	/**
	 * The first resume only records a time. Later resumes call reload() once more than 86,400,000
	 * ms (24 h) have passed since that time. The stored time changes only on reload, not on every
	 * resume. For example, after a first resume at 1,000 ms, a resume at 86,401,001 ms reloads.
	 */
	@Override
    public void onResume() {
        super.onResume();
        
        long now = SystemClock.elapsedRealtime();
        if(lastResumeTime == 0){
        	lastResumeTime = now;
        } else {
	        if(Math.abs(now - lastResumeTime)>refreshIntervalMs){
	           reload();
	           lastResumeTime = now;
	        } 
        }
    }
	
	/**
	 * A null or empty url passes a null URI, which clears the image, so a recycled view does not
	 * keep its previous picture.
	 */
	private void loadImage(SimpleDraweeView img, String url) {
		if (TextUtils.isEmpty(url)) {
			img.setImageURI((String) null);
		} else {
			img.setImageURI(url);
		}
	}


	/**
	 * The 12-span grid gives 4, 3, 2 or 1 cells per row for spans of 3, 4, 6 or 12. The decoration
	 * is removed before it is added, so a recreated view with the same decoration does not get
	 * doubled offsets. Turning off clipping lets children draw past the padding.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		adapter = new RecommendAdapter();
		layoutManager = new GridLayoutManager(getActivity(), 12);
		layoutManager.setSpanSizeLookup(new RecommendSpanLookup());
		recyclerView.setAdapter(adapter);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.removeItemDecoration(itemDecoration);
		recyclerView.addItemDecoration(itemDecoration);
		recyclerView.setClipToPadding(false);
		recyclerView.setClipChildren(false); 
		recyclerView.setBackgroundColor(getResources().getColor(R.color.bg_main));
	}

	/**
	 * Exposes `items` plus the optional trailing more row to the RecyclerView, and delegates
	 * binding to each holder's bind.
	 */
	protected class RecommendAdapter extends RecyclerView.Adapter {
		public RecommendAdapter() {
			super();
		}

		public View inflateView(int res, ViewGroup parent){
			return getActivity().getLayoutInflater().inflate(res,parent, false);
		}
		
		/**
		 * Carousel and picture-grid rows build their widget in code; every other type inflates a
		 * layout without attaching it, and the parent adds it.
		 */
		public BaseHolder createHolder(ViewGroup parent, int uiType){
			switch (uiType) {
			case typeCarousel:
				return new PictureListHolder(new AutoScrollBanner(getActivity()));
			case typeCategory:
				return new CategoryHolder(inflateView(R.layout.item_recommend_category,parent));
			case typeDivider:
				return new BaseHolder(inflateView(R.layout.item_recommend_divider,parent));
			case typeTitle:
				return new TitleHolder(inflateView(R.layout.item_recommend_title,parent));
			case typePortrait:
				return new PortraitHolder(inflateView(R.layout.item_recommend_portrait,parent));
			case typeLandscape:
				return new LandscapeHolder(inflateView(R.layout.item_recommend_landscape,parent));
			case typeBanner:
				return new BannerHolder(inflateView(R.layout.item_recommend_banner,parent));
			case typeTopic:
				return new TopicHolder(inflateView(R.layout.item_recommend_topic,parent));
			case typeSpace:
				return new BaseHolder(inflateView(R.layout.item_recommend_space,parent));
			case typeHalf:
				return new HalfHolder(inflateView(R.layout.item_recommend_half,parent));
			case typeMore:
				return new MoreHolder(inflateView(R.layout.item_recommend_more,parent));
			case typeFooter:
				return new BaseHolder(inflateView(R.layout.item_recommend_footer,parent));
			case typePictureGrid:
				return new PictureGridHolder(new AutoScrollGallery(getActivity()));
			case typeUserRecommend:
				return new UserRecommendHolder(inflateView(R.layout.item_recommend_by_user,parent));
			}
			
			return null;
		}
		
		public void bindHolder(BaseHolder holder, int index){
			holder.bind(index);
		}
		
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
				int viewType) {
			return createHolder(parent, viewType);
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder vh,
				int position) {
			// The cast holds because createHolder only produces BaseHolder subclasses.
			bindHolder((BaseHolder) vh, position);
		}

		/**
		 * The extra row is added only when more pages exist and the list is not empty, so an empty
		 * feed shows no loading or retry row.
		 */
		@Override
		public int getItemCount() {
			int size = items.size();
			if (isHasMore() && size > 0) {
				size += 1;
			}
			return size;
		}

		/**
		 * The position one past the last item is the trailing row; every other position uses its
		 * ViewItem's kind.
		 */
		@Override
		public int getItemViewType(int index) {
			if (index == items.size()) {
				return typeMore;
			}
			return items.get(index).kind;
		}
	}

	/**
	 * While a picture strip is being dragged, pull-to-refresh is turned off so that sideways
	 * swipes do not start a refresh; it is turned back on at release or cancel. Returning false
	 * leaves touch handling to the view.
	 */
	private class PictureTouchListener implements View.OnTouchListener {
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				refreshLayout.setEnabled(true);
				break;
			case MotionEvent.ACTION_MOVE:
				refreshLayout.setEnabled(false);
				break;
			}
			return false;
		}

	};

	/**
	 * Maps a tapped picture index to the FeedItem at that index in the bound row's payload array.
	 * Clicks are ignored before a row is bound, when there is no payload, or when the index is
	 * past the array.
	 */
	private class PictureClickHandler implements AutoScrollBanner.PictureClickListener,
			AutoScrollGallery.OnPictureClickListener {
		private ViewItem item;

		@Override
		public void onPictureClick(int index, String url) {
			do {
				if (item == null || item.payload == null) {
					break;
				}
				FeedItem[] feeds = (FeedItem[]) item.payload;
				if (feeds.length <= index) {
					break;
				}
				FeedItem feed = feeds[index];
				// Opens the feed with no keyword and sort 0, using the feed id as the type
				// argument, then records the row position through addRow.
				addItem(feed.ctrlType, feed.ctrlParam, null, 0, item.span,feed.id);
				addRow(item.span, feed.id, item.position);
			} while (false);
		}

		public void setItem(ViewItem item) {
			this.item = item;
		}

	};

	/**
	 * Gallery row: its payload is a FeedItem array whose picture urls become the gallery data.
	 */
	private class PictureGridHolder extends BaseHolder {

		private PictureClickHandler clickHandler;
		private AutoScrollGallery gallery;

		public PictureGridHolder(View view) {
			super(view);
			clickHandler = new PictureClickHandler();
			gallery = (AutoScrollGallery) view;
			gallery.setOnPictureClickListener(clickHandler);
			gallery.setOnTouchListener(new PictureTouchListener());
		}

		@Override
		public void bind(int index) {
			ViewItem item = items.get(index);
			FeedItem[] feeds = (FeedItem[]) item.payload;
			List<String> list = new ArrayList<String>();
			for (FeedItem feed : feeds) {
				list.add(feed.picUrl);
			}
			gallery.setData(list);
			// Holders are reused, so the click handler is pointed at the row bound now; otherwise
			// clicks would read a previous row's feeds.
			clickHandler.setItem(item);
		}

	}

	/**
	 * Banner row whose payload is a single FeedItem; the tagged root view carries the row to
	 * ItemClickListener.
	 */
	private class BannerHolder extends ItemHolder {
		private View rootView;

		public BannerHolder(View view) {
			super(view);
			rootView = view.findViewById(R.id.banner_layout);
			imageView = (SimpleDraweeView) view.findViewById(R.id.image);
		}

		@Override
		public void bind(int index) {
			ViewItem item = items.get(index);
			FeedItem banner = (FeedItem) item.payload;
			rootView.setOnClickListener(clickListener);
			rootView.setTag(item);
			loadImage(imageView, banner.picUrl);
		}

	}

	/**
	 * Topic row: title, subtitle and image from one FeedItem, with the whole layout clickable.
	 */
	private class TopicHolder extends ItemHolder {
		public TextView titleView;
		public TextView subtitleView;
		public View rootView;

		public TopicHolder(View view) {
			super(view);
			rootView = view.findViewById(R.id.topic_layout);
			imageView = (SimpleDraweeView) view.findViewById(R.id.image);
			titleView = (TextView) view.findViewById(R.id.title);
			subtitleView = (TextView) view.findViewById(R.id.subtitle);
		}

		@Override
		public void bind(int index) {
			ViewItem item = items.get(index);
			FeedItem topic = (FeedItem) item.payload;
			rootView.setOnClickListener(clickListener);
			rootView.setTag(item);
			titleView.setText(topic.title);
			subtitleView.setText(topic.subtitle);
			loadImage(imageView, topic.picUrl);
		}

	}

	/**
	 * Portrait cell; the subtitle is hidden when it is empty.
	 */
	private class PortraitHolder extends ItemHolder {
		public TextView titleView;
		public TextView subtitleView;
		public View rootView;

		public PortraitHolder(View view) {
			super(view);
			rootView = view.findViewById(R.id.item_layout);
			imageView = (SimpleDraweeView) view.findViewById(R.id.image);
			titleView = (TextView) view.findViewById(R.id.title);
			subtitleView = (TextView) view.findViewById(R.id.subtitle);
		}

		@Override
		public void bind(int index) {
			ViewItem item = items.get(index);
			FeedItem feed = (FeedItem) item.payload;
			rootView.setOnClickListener(clickListener);
			rootView.setTag(item);
			titleView.setText(feed.title);
			if(TextUtils.isEmpty(feed.subtitle)){
				subtitleView.setVisibility(View.GONE);
			} else {
				// Visibility is set back explicitly because a recycled holder may have hidden the
				// subtitle for an earlier row.
				subtitleView.setVisibility(View.VISIBLE);
				subtitleView.setText(feed.subtitle);
			}
			loadImage(imageView, feed.picUrl);
		}
	}

	/**
	 * Landscape cell; it binds the same way as the portrait cell.
	 */
	private class LandscapeHolder extends ItemHolder {
		public TextView titleView;
		public TextView subtitleView;
		public View rootView;

		public LandscapeHolder(View view) {
			super(view);
			rootView = view.findViewById(R.id.item_layout);
			imageView = (SimpleDraweeView) view.findViewById(R.id.image);
			titleView = (TextView) view.findViewById(R.id.title);
			subtitleView = (TextView) view.findViewById(R.id.subtitle);
		}

		@Override
		public void bind(int index) {
			ViewItem item = items.get(index);
			FeedItem feed = (FeedItem) item.payload;
			rootView.setOnClickListener(clickListener);
			rootView.setTag(item);
			titleView.setText(feed.title);
			if(TextUtils.isEmpty(feed.subtitle)){
				subtitleView.setVisibility(View.GONE);
			} else {
				subtitleView.setVisibility(View.VISIBLE);
				subtitleView.setText(feed.subtitle);
			}
			loadImage(imageView, feed.picUrl);
		}
	}

	/**
	 * Half-width cell; super.bind reaches BaseHolder's empty bind.
	 */
	private class HalfHolder extends ItemHolder {
		public TextView titleView;
		public TextView subtitleView;
		public View rootView;

		public HalfHolder(View view) {
			super(view);
			rootView = view.findViewById(R.id.half_layout);
			imageView = (SimpleDraweeView) view.findViewById(R.id.image);
			titleView = (TextView) view.findViewById(R.id.title);
			subtitleView = (TextView) view.findViewById(R.id.subtitle);
		}

		@Override
		public void bind(int index) {
			super.bind(index);
			ViewItem item = items.get(index);
			FeedItem feed = (FeedItem) item.payload;
			rootView.setOnClickListener(clickListener);
			rootView.setTag(item);
			titleView.setText(feed.title);
			if(TextUtils.isEmpty(feed.subtitle)){
				subtitleView.setVisibility(View.GONE);
			} else {
				subtitleView.setVisibility(View.VISIBLE);
				subtitleView.setText(feed.subtitle);
			}
			loadImage(imageView, feed.picUrl);
		}
	}

	/**
	 * For card layouts the tag is the ViewItem with a FeedItem payload. For "more" it holds a
	 * SectionHeader. Retry calls loadMore, and the avatar tag is an Integer user id.
	 */
	private class ItemClickListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.banner_layout:
			case R.id.category_layout:
			case R.id.user_recommend_layout:
			case R.id.half_layout:
			case R.id.topic_layout:
			case R.id.item_layout:{
				ViewItem item = (ViewItem) view.getTag();
				FeedItem data = (FeedItem) item.payload;
				addItem(data.ctrlType, data.ctrlParam,data.title,data.supportSort,
						item.span,data.id);
			    // Passes the row's flags as the column count and its position as the row index.
			    addEntry(item.span, data.id, item.flags, item.position);
				}break;
			case R.id.more: {
				ViewItem item = (ViewItem) view.getTag();
				SectionHeader data = (SectionHeader) item.payload;
				addItem(data.ctrlType, data.ctrlParam,data.title,0,item.span,0);
			    // Section links have no feed id, so 0 is passed as the type.
			    addRow(item.span, 0, item.position);
			}break;
			case R.id.retry: {
				loadMore();
			}break;
			case R.id.user_avatar:{
				// Unboxes the Integer user id stored by UserRecommendHolder.bind.
				int userId = (Integer)view.getTag();
				ActivityLauncher.openUserCenter(getContext(), userId);
			}break;
			}
		}

	}

	/**
	 * Carousel row; it binds like PictureGridHolder but on an AutoScrollBanner.
	 */
	private class PictureListHolder extends BaseHolder {

		private PictureClickHandler clickHandler;
		private AutoScrollBanner banner;

		public PictureListHolder(View view) {
			super(view);
			clickHandler = new PictureClickHandler();
			banner = (AutoScrollBanner) view;
			banner.setPictureClickListener(clickHandler);
			banner.setOnTouchListener(new PictureTouchListener());
		}

		@Override
		public void bind(int index) {
			ViewItem item = items.get(index);
			FeedItem[] feeds = (FeedItem[]) item.payload;
			List<String> list = new ArrayList<String>();
			for (FeedItem feed : feeds) {
				list.add(feed.picUrl);
			}
			banner.setData(list);
			clickHandler.setItem(item);
		}
	}

	/**
	 * Adds the image view shared by card holders; each subclass constructor assigns it from its
	 * own layout.
	 */
	private class ItemHolder extends BaseHolder {
		public SimpleDraweeView imageView;

		public ItemHolder(View view) {
			super(view);
		}

	}

	private class CategoryHolder extends ItemHolder {
		public TextView titleView;
		public View rootView;
		public View tipsView;

		public CategoryHolder(View view) {
			super(view);
			rootView = view.findViewById(R.id.category_layout);
			imageView = (SimpleDraweeView) view.findViewById(R.id.image);
			titleView = (TextView) view.findViewById(R.id.title);
			tipsView = view.findViewById(R.id.tips);
		}

		// 仅类型 15、14、17 按设置或状态显示提示，其余隐藏
		private void updateTips(View tips, int type) {
			// A missing tips view is skipped. Any other ctrlType hides the tip explicitly, because
			// a recycled view may still show a tip from an earlier row. The update events above
			// call notifyDataSetChanged, which runs this again.
			do {
				if (tips == null) {
					break;
				}
				if (type == 15) {
					if (SettingsPrefs.getInstance().isGameUpdateTips(
							getActivity())) {
						tips.setVisibility(View.VISIBLE);
					} else {
						tips.setVisibility(View.GONE);
					}
					break;
				}
				if (type == 14) {
					if (SettingsPrefs.getInstance().isGoodsUpdateTips(
							getActivity())) {
						tips.setVisibility(View.VISIBLE);
					} else {
						tips.setVisibility(View.GONE);
					}
					break;
				}
				if (type == 17) {
					if ( loggedIn) {
						tips.setVisibility(View.VISIBLE);
					} else {
						tips.setVisibility(View.GONE);
					}
					break;
				}
				tips.setVisibility(View.GONE);
			} while (false);
		}

		@Override
		public void bind(int index) {
			ViewItem item = items.get(index);
			FeedItem data = (FeedItem) item.payload;
			rootView.setOnClickListener(clickListener);
			rootView.setTag(item);
			titleView.setText(data.title);
			loadImage(imageView, data.picUrl);
			// The FeedItem's ctrlType decides the tip rule.
			updateTips(tipsView,data.ctrlType);
		}

	}

	/**
	 * Section title row. The "more" link is shown only when the header has text.
	 */
	private class TitleHolder extends BaseHolder {
		public TextView titleView;
		public TextView moreView;

		public TitleHolder(View view) {
			super(view);
			titleView = (TextView) view.findViewById(R.id.title);
			moreView = (TextView) view.findViewById(R.id.more);
		}

		@Override
		public void bind(int index) {
			ViewItem item = items.get(index);
			SectionHeader data = (SectionHeader) item.payload;
			titleView.setText(data.title);
			if (!TextUtils.isEmpty(data.text)) {
				moreView.setVisibility(View.VISIBLE);
				moreView.setText(data.text);
				moreView.setOnClickListener(clickListener);
				moreView.setTag(item);
			} else {
				// INVISIBLE keeps the link's space. Its listener and tag are cleared so that a
				// recycled view cannot open a stale section.
				moreView.setVisibility(View.INVISIBLE);
				moreView.setText("");
				moreView.setOnClickListener(null);
				moreView.setTag(null);
			}
		}
	}

	/**
	 * Trailing row: it shows either progress or a retry prompt, depending on loadingMore.
	 */
	private class MoreHolder extends BaseHolder {
		public LinearLayout retryLayout;
		public ProgressBar progressBar;
		public TextView textView;

		public MoreHolder(View view) {
			super(view);
			retryLayout = (LinearLayout) view.findViewById(R.id.retry);
			progressBar = (ProgressBar) view.findViewById(R.id.progress);
			textView = (TextView) view.findViewById(R.id.text);
		}

		@Override
		public void bind(int index) {
			super.bind(index);
			if (loadingMore) {
				retryLayout.setOnClickListener(null);
				progressBar.setVisibility(View.VISIBLE);
				textView.setText(R.string.loading);
			} else {
				// The retry layout has id R.id.retry, which ItemClickListener turns into a
				// loadMore call. While loading, the listener is removed so taps do nothing.
				retryLayout.setOnClickListener(clickListener);
				progressBar.setVisibility(View.GONE);
				textView.setText(R.string.requestRetryTips);
			}
		}
	}

	/**
	 * Plain holder whose empty bind is used as-is by the divider, space and footer rows.
	 */
	private class BaseHolder extends RecyclerView.ViewHolder {
		public BaseHolder(View view) {
			super(view);
		}

		public void bind(int index) {
		}
	}

	/**
	 * Last visible position, partly visible rows included, or -1 when nothing is laid out.
	 */
	@Override
	protected int getPreloadCount() {
		return layoutManager.findLastVisibleItemPosition();
	}

	/**
	 * Spans out of 12: categories 3, portraits 4, halves 6, and every other type (including the
	 * trailing row) the full width.
	 */
	private class RecommendSpanLookup extends GridLayoutManager.SpanSizeLookup {
		@Override
		public int getSpanSize(int index) {
			int type = adapter.getItemViewType(index);
			if (type == typeCategory) {
				return 3;
			}
			if (type == typePortrait) {
				return 4;
			}
			if (type == typeHalf) {
				return 6;
			}
			return 12;
		}

	}
	
	

	/**
	 * Row showing an article with its author, a comment count and a strip of square thumbnails
	 * sized to fill the screen width.
	 */
	private class UserRecommendHolder extends BaseHolder{
		public LinearLayout userLayout;//用户信息布局
		public TextView titleView;//标题
		public TextView descView;//描述
		public LinearLayout picLayout;//图片布局
		public List<SimpleDraweeView> pictureViews = new ArrayList<>();//图片
		public SimpleDraweeView avatarView; //用户头像
		public TextView userNameView;//用户名
		public TextView commentCountView;//评论数量

		public UserRecommendHolder(View view) {
			super(view);
			userLayout = (LinearLayout) view.findViewById(R.id.user_recommend_layout);
			titleView = (TextView) view.findViewById(R.id.title);
			descView = (TextView) view.findViewById(R.id.desc);
			picLayout = (LinearLayout) view.findViewById(R.id.pic_layout);
			avatarView = (SimpleDraweeView) view.findViewById(R.id.user_avatar);
			userNameView = (TextView) view.findViewById(R.id.user_name);
			commentCountView = (TextView) view.findViewById(R.id.comment_num);
		}

		@Override
		public void bind(int index) {
			super.bind(index);
			// The local named items shadows the outer list, so the outer list is reached through
			// FragmentRecommendBase.this.
			ViewItem items = FragmentRecommendBase.this.items.get(index);
			FeedItem feedItem = (FeedItem)items.payload;

			userLayout.setOnClickListener(clickListener);
			userLayout.setTag(items);//标签点击事件

			titleView.setText(feedItem.title);//设置文章标题
			descView.setText(feedItem.subtitle);//设置文章描述

			avatarView.setOnClickListener(clickListener);
			// The user id is boxed into the tag and unboxed by ItemClickListener for the avatar
			// click.
			avatarView.setTag(feedItem.userId);
			//用户头像
            FrescoLoader.display(avatarView, feedItem.avatar);
			userNameView.setText(getString(R.string.user_s_recommend,feedItem.nickname));
			commentCountView.setText(feedItem.discuss);
			//显示图片
			if(feedItem.pics != null && feedItem.pics.length > 0){
				picLayout.setVisibility(View.VISIBLE);
				int picNum = feedItem.pics.length;
				float density = getResources().getDisplayMetrics().density;
				int width = getResources().getDisplayMetrics().widthPixels;
				// Subtracts 10 dp plus 5 dp per gap between pictures, then splits the rest evenly.
				// With 3 pictures at density 2 on a 1080 px screen: 1080 − 20×2 = 1040, and 1040 /
				// 3 = 346 px. The strip height is set to this width so the cells come out square.
				width -= (10 + 5 * (picNum -1)) * density;
				int itemWidth = (int) (width / picNum);
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) picLayout.getLayoutParams();
				params.height = itemWidth;
				picLayout.requestLayout();
				int viewSize = pictureViews.size();
				// Thumbnail views are kept across binds. Missing ones are inflated and added,
				// extra ones are hidden, and none are ever removed, so the pool only grows.
				int maxSize = Math.max(viewSize, picNum);
				for (int i = 0; i < maxSize; i++) {
					if(i < picNum){
						SimpleDraweeView picView;
						if(i < viewSize){
							picView = pictureViews.get(i);
						} else {
							picView = (SimpleDraweeView) getActivity().getLayoutInflater().inflate(R.layout.item_user_recommend_pic, picLayout, false);
							pictureViews.add(picView);
							picLayout.addView(picView);
						}
						picView.setVisibility(View.VISIBLE);
						picView.setImageURI(feedItem.pics[i]);
					}else{
						SimpleDraweeView picView = pictureViews.get(i);
						picView.setVisibility(View.GONE);
					}
				}
			}else{
				picLayout.setVisibility(View.GONE);
			}
		}
	}
}
