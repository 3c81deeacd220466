/*
 * A RelativeLayout page that shows one manga's cover, name, author, popularity and rating, above
 * an expandable list where each group is a ChapterGroup and each child row packs up to columnCount
 * chapter buttons. Callers run initViews once the child views exist, then fill it through the
 * setters and setDataSource, and refresh it with notifyDataChanged. Each button's look comes from
 * styleChapterButton, which asks the ChapterSelectionListener for the chapter's state and
 * selection. Clicks go through one shared ChapterClickListener: in selection mode it toggles the
 * chapter, otherwise it reports it. onMeasure recomputes the column count from the width and
 * refreshes rows when it changes, while UrlBitmapLoader delivers the cover to onBitmapLoaded.
 */
package cn.elvetro.manga.ui.hd;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.elvetro.common.widget.ViewBukaViewPager;
import cn.elvetro.manga.util.DisplayUtil;
import cn.elvetro.manga.logic.UrlBitmapLoader;
import cn.elvetro.manga.ui.R;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

public class HDViewMamgaInfo extends RelativeLayout
									implements ViewBukaViewPager.Page, UrlBitmapLoader.OnBitmapListener
{
	/**
	 * Last accepted cover url; setCover ignores a request for the same url.
	 */
	private String coverUrl;
	/**
	 * The list passed to setDataSource is held directly, not copied, so release clears the
	 * caller's list too.
	 */
	private ArrayList<HDActivityMangaDetail.ChapterGroup> chapterGroups = new ArrayList<HDActivityMangaDetail.ChapterGroup>();
	
	private ImageView coverView;
	private RatingBar rateBar;
	private TextView mangaNameView;
	private TextView popularView;
	private TextView authorView;
	
	private ExpandableListView chapterList;
	/**
	 * Replaced by a fresh adapter in initViews, which is the instance attached to the list.
	 */
	private ChapterExpandableAdapter adapter = new ChapterExpandableAdapter();
	
	private ChapterSelectionListener listener;
	private UrlBitmapLoader imageLoader;

	private ColorStateList emphasizeTextColors;//最新章节时的颜色
	private ColorStateList chapterTextColors;
	
	private int emphasizedChapter = -1;	    //最新章节序号
	/**
	 * Switches buttons between selection and reading styles, and makes dispatchTouchEvent keep
	 * parents from intercepting touches.
	 */
	private boolean selMode = false;
	
	/**
	 * Only used by updateColumnCount to detect whether the count changed.
	 */
	private int lastColumnCount;			//最后列数
	private int columnCount;				//列数
	private int sideWidth;					//侧边宽度，排除maingrid之后的宽度
	/**
	 * One instance serves every chapter button; it reads the chapter id from the button's tag.
	 */
	private ChapterClickListener chapterClickListener = new ChapterClickListener();
	private boolean loaded = false;
	
	@Override
	public void onAttached() {
		
	}
	
	@Override
	public void onBitmapLoaded(int req, Bitmap bitmap) {
		// The loader may deliver null, and coverView stays null until initViews has run.
		if(bitmap!=null && coverView!=null) {
			coverView.setImageBitmap(bitmap);
		}
	}
	
	public HDViewMamgaInfo(Context context) {
    	super(context);
	}

	public HDViewMamgaInfo(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
    public HDViewMamgaInfo(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }
    
    /**
     * Buttons are recycled across rows, so each call first restores the default style and then
     * overlays the state. In selection mode a nonzero state disables the button, and a selectable
     * selected chapter gets the check style. Otherwise state 3 gets the free style, and the
     * emphasized chapter overrides its background, keeping the free text colour if
     * emphasizeTextColors is null.
     */
    public void styleChapterButton(int chapterId, Button button) {
    	// Resets any disabled state left on a recycled button by an earlier selection-mode pass.
    	button.setEnabled(true);
    	button.setBackgroundResource(R.drawable.flat_common_btn);
    	if(chapterTextColors!=null)
    		button.setTextColor(chapterTextColors);
    	
    	//章节状态
    	int state = (listener!=null)
    					?listener.getChapterState(chapterId):0;
    	if(selMode) {
    		if(state!=0) {
    			button.setEnabled(false);
    		}
    		else {
	    		if(listener!=null && listener.isChapterSelected(chapterId)) {
	    			button.setBackgroundResource(R.drawable.flat_emphasize_check_btn);
	    			button.setTextColor(getResources().getColor(R.color.hd_emphasizeBg));
	    		}
    		}
    	}
    	else {
    		if(state==3) {
    			//免费章节
    			button.setBackgroundResource(R.drawable.flat_free_btn);
        		button.setTextColor(getResources().getColor(R.color.hd_freeBg));
    		}
    		
        	// Checked after the state-3 branch, so the latest chapter's background wins over the
        	// free one.
        	if(emphasizedChapter==chapterId) {
        		button.setBackgroundResource(R.drawable.flat_emphasize_btn);
        		if(emphasizeTextColors!=null)
        			button.setTextColor(emphasizeTextColors);
        	}
    	}
    }
    
	/**
	 * Must run after the child views are inflated, because it looks them up by id; onMeasure later
	 * reads chapterList, which is set here.
	 */
	public void initViews(View headerView) {
		XmlResourceParser parser0 = null;
		XmlResourceParser parser1 = null;
		// Parse failures are ignored, which leaves the colour lists null; styleChapterButton
		// checks for that.
		try{
			parser0 = getResources().getXml(R.drawable.flat_emphasize_btn_text_color);
			emphasizeTextColors = ColorStateList.createFromXml(getResources(), parser0);

			parser1 = getResources().getXml(R.drawable.flat_chapter_btn_text_color);
			chapterTextColors = ColorStateList.createFromXml(getResources(), parser1);
			
		}catch(XmlPullParserException e){
		}catch(IOException e){
		}finally{
			if(parser0!=null) parser0.close();
			if(parser1!=null) parser1.close();
		}
		
		// Starting column count; the first onMeasure replaces it with a width-based value.
		columnCount = getResources().getInteger(R.integer.hd_manga_detail_row_chapter_num_columns);
		// Width of the side area, subtracted from the measured width before columns are computed.
		sideWidth = DisplayUtil.dipToPx(200.0F, getContext());
		
		mangaNameView = (TextView)findViewById(R.id.mangaName);
		authorView = (TextView)findViewById(R.id.author);
		popularView = (TextView)findViewById(R.id.popular);
		coverView = (ImageView)findViewById(R.id.cover);
		rateBar = (RatingBar)findViewById(R.id.rateBar);
		
		chapterList = (ExpandableListView)findViewById(R.id.expGridView);
		//add header view
		if(headerView!=null)
			chapterList.addHeaderView(headerView);

		adapter = new ChapterExpandableAdapter();
		chapterList.setAdapter(adapter);
		
		// Returning true consumes group taps so groups cannot be collapsed; together with
		// expandAllGroups they stay open.
		chapterList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View view,
					int groupPosition, long id) {
				return true;
			}
		});
	}
	
	public void setAuthor(final String author) {
		if(author!=null && authorView!=null) {
			authorView.setText(
					Html.fromHtml(getContext().getString(R.string.hd_detail_Author
		                    , author)));
		    
		    // An empty author clears the click handler; a non-empty one forwards taps to the
		    // listener.
		    if(!author.equals(""))
		    {
		        authorView.setOnClickListener(new OnClickListener(){
		
		            @Override
		            public void onClick(View v)
		            {
		                if(listener!=null)
		                   listener.onAuthorClick(author);
		            }
		        });
		    }
		    else
		    {
		        authorView.setOnClickListener(null);
		    }
		}
	}
	
	public void setPopular(String popular) {
		if(popular!=null && popularView!=null) {
			popularView.setText(
					Html.fromHtml(getContext().getString(R.string.hd_detail_Popular
		                    , popular)));
		}
	}

	public void notifyDataChanged() {
		if(adapter!=null) adapter.notifyDataSetChanged();
	}
	
	public void notifyDataInvalidated() {
		if(adapter!=null) adapter.notifyDataSetInvalidated();
	}

	/**
	 * Null, empty or repeated urls are ignored. The first call creates the loader and registers
	 * this view; later calls clear the loader's queue before enqueuing the new url.
	 */
	public void setCover(String aurl) {
		if(aurl!=null && aurl.length()>0 ) {
			if(!aurl.equals(coverUrl)) {
				coverUrl = aurl;
				if(imageLoader==null) {
					imageLoader = new UrlBitmapLoader();
					imageLoader.setListener(1, this);
				}
				else {
					imageLoader.clearQueue();
				}
				imageLoader.enqueue(0, aurl);
			}
		} 
	}
	
	public void setDataSource(ArrayList<HDActivityMangaDetail.ChapterGroup> src) {
		chapterGroups = src;
	}

	public void setIHDViewMamgaInfo(ChapterSelectionListener listener) {
		this.listener = listener; 
	}
	
	/**
	 * Rate is on a 0–100 scale divided by 20 into five stars, e.g. 70 → 3.5 stars; negative rates
	 * leave the bar untouched.
	 */
	public void setRate(int rate) {
		if(rate>=0 && rateBar!=null) {
			rateBar.setNumStars(5);
			rateBar.setRating(rate/20.0f);
			rateBar.setVisibility(View.VISIBLE);
		}
	}
	
	public void setMangaName(String name, boolean finished) {
		if(name!=null && name.length()>0 && mangaNameView!=null) {
			if(finished)
				mangaNameView.setText(Html.fromHtml(String.format(getContext().getString(R.string.hd_detail_mangaName_Finished), name)));
			else
				mangaNameView.setText(name);
		}
	}
	
	@Override
	public void onSelectedChanged(boolean isSelected) {
		
	}

	/**
	 * After this, adapter and chapterList are null, so notifyDataChanged and expandAllGroups do
	 * nothing.
	 */
	public void release() {
		chapterList = null;
		chapterGroups.clear();
		
		adapter = null;
		listener = null;
		chapterClickListener = null;
		
		if(imageLoader!=null)
			imageLoader.clearQueue();
		imageLoader = null;
	}

	public void onPause() {
		
	}

	/**
	 * Expands each group in turn.
	 */
	public void expandAllGroups() {
		if(adapter!=null && chapterList!=null) {
			final int count = adapter.getGroupCount();
			for(int i=0; i<count; i++) {
				chapterList.expandGroup(i);
			}
		}
	}

	public void setLastChapter(int id) {
		emphasizedChapter = id;
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Requested on every event so that it follows the current selMode; in selection mode
		// parent views cannot steal drags from the buttons.
		requestDisallowInterceptTouchEvent(selMode);
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * No refresh happens here; buttons restyle only when rows are rebound, e.g. after
	 * notifyDataChanged.
	 */
	public void setSelMode(boolean selMode) {
		this.selMode = selMode;
	}
	
	private class GroupViewHolder {
		TextView titleView;
		TextView contentView;
		ProgressBar progressBar;
	}
	
	/**
	 * Children are rows rather than single chapters: child n of a group holds that group's items
	 * n*columnCount through n*columnCount+columnCount-1.
	 */
	public class ChapterExpandableAdapter extends BaseExpandableListAdapter {

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return chapterGroups==null?null
					 :chapterGroups.get(groupPosition).items.get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// Ids are plain positions, which hasStableIds reports as stable.
			return childPosition;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			View curView = null;
			if(chapterGroups==null
				|| groupPosition>=chapterGroups.size()
				|| childPosition>=chapterGroups.get(groupPosition).items.size())
			{
				return  null;
			}
			
			ArrayList<Button> btnList;
			// A new row gets columnCount buttons, and the button list is stored in the row's tag
			// for reuse.
			if(convertView==null) {
				LayoutInflater inflater = LayoutInflater.from(getContext());
				ViewGroup v = (ViewGroup)inflater.inflate(R.layout.hd_item_manga_chapter_row, parent, false);
				// Initial capacity 5 matches the upper bound that updateColumnCount allows.
				btnList = new ArrayList<Button>(5);
				//为新行添加按钮
				for(int i=0; i<columnCount; i++) {
					Button btn = (Button)LayoutInflater.from(getContext())
											.inflate(R.layout.hd_item_manga_chapter, v, false);
					btnList.add(btn);
					v.addView(btn);
				}
				//set the tag
				v.setTag(btnList);
				
				curView = v;
			}
			else {
				//row
				final ViewGroup v = (ViewGroup) convertView;
				//row buttons - tag
				btnList = (ArrayList<Button>) convertView.getTag();
				final int size = btnList.size();
				
				// A recycled row may have been built for another column count: missing buttons are
				// appended, and surplus ones are set GONE so they take no space.
				if(size<columnCount) {
					//为新行添加按钮
					for(int i=size; i<columnCount; i++) {
						Button btn = (Button)LayoutInflater.from(getContext())
												.inflate(R.layout.hd_item_manga_chapter, v, false);
						btnList.add(btn);
						v.addView(btn);
					}
				}
				else if(columnCount<size) {
					//屏蔽掉
					for(int i=columnCount; i<size; i++) {
						final Button btn = btnList.get(i);
						btn.setVisibility(View.GONE);
					}
				}	
				curView = convertView;
			}
			
			//set the button - content
			final ArrayList<HDActivityMangaDetail.ChapterItem> items = chapterGroups.get(groupPosition).items;
			// Example: with 4 columns, child 2 binds items 8–11; a group with 10 items leaves
			// buttons for 10 and 11 INVISIBLE, keeping their space so the last row lines up.
			for(int i=0; i<columnCount; i++) {
				final int pos = childPosition*columnCount + i;
				final HDActivityMangaDetail.ChapterItem item = (pos>=0 && pos<items.size())?items.get(pos):null;
				final Button btn = btnList.get(i);
				if(item!=null) {
					btn.setVisibility(View.VISIBLE);
					btn.setText(item.label);
					// The chapter id tag is what ChapterClickListener parses back.
					btn.setTag(item.chapterId);
					
					styleChapterButton(item.chapterId, btn);
					btn.setOnClickListener(chapterClickListener);
				}
				else {
					btn.setVisibility(View.INVISIBLE);
				}
			}
			
			return curView;
		}

		@Override
		public int getChildrenCount(int groupIndex) {
			int count = 0;
			if(chapterGroups!=null) {
				final int size = chapterGroups.get(groupIndex).items.size();
				// Ceiling division: 10 items in 4 columns gives 2 full rows plus 1 partial row, so
				// 3 rows.
				count = size/columnCount + ((size%columnCount==0)?0:1);
			}
			return count;
		}

		@Override
		public Object getGroup(int groupPosition) {
			return chapterGroups==null?null
					:chapterGroups.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return chapterGroups==null?0:chapterGroups.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			
			if(chapterGroups==null || groupPosition>=chapterGroups.size()) {
				return null;
			}
			
			GroupViewHolder holder = null;
			if(convertView==null) {
				LayoutInflater inflater = LayoutInflater.from(getContext());
				convertView = inflater.inflate(R.layout.hd_item_detail_grid_group, parent, false);
				
				holder = new GroupViewHolder();
				holder.titleView = (TextView) convertView.findViewById(R.id.dtGroupTitle);
				holder.contentView = (TextView) convertView.findViewById(R.id.dtGroupText);
				holder.progressBar = (ProgressBar) convertView.findViewById(R.id.dtProg);
				
				convertView.setTag(holder);
			}
			else {
				holder = (GroupViewHolder) convertView.getTag();
			}
			holder.titleView.setText(chapterGroups.get(groupPosition).title);
			// A highlighted group shows the checking-new text with a spinner instead of its tips.
			if(chapterGroups.get(groupPosition).highlighted) {
				holder.contentView.setText(getContext().getString(R.string.chapterCheckingNew));
				holder.progressBar.setVisibility(View.VISIBLE);
			}
			else {
				holder.contentView.setText(chapterGroups.get(groupPosition).tips);
				holder.progressBar.setVisibility(View.GONE);
			}
			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
	}
	
	/**
	 * Flags every group at once and refreshes the list so the group headers redraw.
	 */
	public void setChapLoadState(boolean highlighted) {
		if(chapterGroups!=null)
			for(HDActivityMangaDetail.ChapterGroup g : chapterGroups) {
				g.setHighlighted(highlighted);
			}

		notifyDataChanged();
	}
	
	/**
	 * Fits as many 92dp cells as the width allows, clamped to 3–5 columns, e.g. a width of 480dp
	 * gives 5.2, so 5. The adapter is refreshed only when the count actually changes, so repeated
	 * measure passes do not rebind rows.
	 */
	private void updateColumnCount(int listWidth) {
		lastColumnCount =  columnCount;

		final int cellWidth = DisplayUtil.dipToPx(92.0F, getContext());
		columnCount = listWidth/cellWidth;
		
		if(columnCount<3) {
			columnCount = 3;
		}
		else if(columnCount>5){
			columnCount = 5;
		}
		
		if(lastColumnCount!=columnCount) {
			notifyDataChanged();
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		// Width left for the buttons: the measured width minus the side area and the list's
		// horizontal padding.
		int listWidth = MeasureSpec.getSize(widthMeasureSpec) - sideWidth;
	    listWidth -=  chapterList.getListPaddingLeft() + chapterList.getListPaddingRight();
		updateColumnCount(listWidth);
	}
	
	/**
	 * Only state values 0 (selectable) and 3 (free) are given meaning in styleChapterButton; any
	 * other nonzero state only disables the button in selection mode.
	 */
	public interface ChapterSelectionListener {
		void onChapterClick(int chapterId);
		void onAuthorClick(String author);
		
		int getChapterState(int chapId);
		void setChapterSelected(int chapId, boolean selected);
		boolean isChapterSelected(int chapId);
	}
	
	
	/**
	 * In selection mode it flips the chapter's selection and restyles just the tapped button;
	 * otherwise it reports the chapter through onChapterClick.
	 */
	class ChapterClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			if(listener!=null) {
				// The tag is the chapter id set in getChildView.
				int mangaId = Integer.valueOf(v.getTag().toString());
				if(selMode)	{
					listener.setChapterSelected(mangaId, !listener.isChapterSelected(mangaId));	
					styleChapterButton(mangaId, (Button)v);
				}
				else if(listener!=null) {
					listener.onChapterClick((int)mangaId);
				}
			}
		}
	}

	@Override
	public View getView() {
		return this;
	}
}
