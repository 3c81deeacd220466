/*
 * Shows a manga's chapter sections as a vertical RecyclerView of section headers and rows of up to
 * four chapter buttons, with optional host-supplied top and bottom views. setChapters copies the
 * sections, and rebuildItems splits them into headItems, which are always shown, and foldItems,
 * which are shown only after the "more" row is toggled. displayItems is the live list that
 * GridAdapter reads for item counts, view types and binding. In reading mode a button click goes
 * to DetailGridListener.onChapterClick; in download mode clicks toggle entries in
 * selectedChapterIds and keep selectedTotalSize in step. initLayout installs the layout manager
 * and adapter and must run before scrolling, and setTopView/setBottomView must come before
 * setChapters for their rows to be added.
 */
package cn.elvetro.manga.md.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.elvetro.common.display.ImageSampler;
import cn.elvetro.manga.logic.ChapterInfo;
import cn.elvetro.manga.logic.SettingsPrefs;
import cn.elvetro.manga.logic.SectionInfo;
import cn.elvetro.manga.ui.ViewChapterRow;
import cn.elvetro.manga.util.DisplayUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ViewMangaChapterGrid extends RecyclerView {
	private ArrayList<SectionInfo> chapters = new ArrayList<SectionInfo>();//章节列表
	private GridAdapter gridAdapter = new GridAdapter();//适配器
	private boolean freeMode = false;//漫画是否全文免费
	private boolean downloadMode = false;//是否是下载章节
	private boolean expanded = false;//是否展开所有章节

	/**
	 * Used as a set of selected chapter ids: the value stored is always true and only key presence
	 * is checked.
	 */
	private HashMap<Integer, Boolean> selectedChapterIds = new HashMap<Integer, Boolean>();
	/**
	 * Sum of per-chapter sizes at downloadQuality; raised and lowered by clicks, rebuilt by
	 * selectAllAvailable and updateSelectionTotals.
	 */
	private int selectedTotalSize = 0;//所选章节大小
	private int undownloadedCount;//未下载的章节数量
	/**
	 * Stays -1 until setLastChapter is called; the matching button gets the selected background in
	 * reading mode.
	 */
	private int lastChapterId = -1;//上次阅读的章节
	private int freeUnlockChapterId;//等待免费已解锁的章节ID
	private int downloadQuality = 1;//下载时选择的码率
	private int buttonPadding = 0;//章节按钮的内边距
	private int groupHeaderHeight = 0;//章节分组头的高度
	private int topOffset = 0;//顶端padding高度，等于标题栏高度（含状态栏）
	private DetailGridListener detailListener;//后续处理

	private int accentColor;
	/**
	 * Holds SectionInfo headers, ArrayList<ChapterInfo> rows and GridItemMarker entries;
	 * getItemViewType tells them apart by runtime type.
	 */
	private ArrayList<Object> displayItems = new ArrayList<Object>();//根据章节折叠状况，当前显示的item列表，包含章节
	private ArrayList<Object> headItems = new ArrayList<Object>();//折叠状态下显示的item
	private ArrayList<Object> foldItems = new ArrayList<Object>();//折叠时隐藏的item
	private SmoothLinearLayoutManager linearLayoutManager;//滑动控制管理

	private View topView;//顶部页面
	private View bottomView;//底部页面

	public ViewMangaChapterGrid(Context context) {
		super(context);
	}

	public ViewMangaChapterGrid(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ViewMangaChapterGrid(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Reads the saved quality and computes topOffset as the top bar height, plus 25dp on KitKat
	 * and later, where that much is added for the status bar; scrollToTopOfChapters aligns content
	 * to this offset.
	 */
	public void initLayout() {
		downloadQuality = SettingsPrefs.getInstance().getDownloadQuality(getContext());
		buttonPadding = DisplayUtil.dipToPx(4, getContext());
		topOffset = getResources().getDimensionPixelSize(cn.elvetro.wbk.ui.R.dimen.topbar_height);
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT){
			topOffset += DisplayUtil.dipToPx(25, getContext());
		}

		linearLayoutManager = new SmoothLinearLayoutManager(getContext(), 1, false);//垂直方向
		setLayoutManager(linearLayoutManager);

		setAdapter(gridAdapter);

	}

	public void refreshAdapter() {
		if(gridAdapter!=null) {
			gridAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Undoes scrollToTopOfChapters: clears its padding, shows the extra views' children again and,
	 * when folding applies, removes the fold items and puts the "more" marker back at size-1, just
	 * before the last entry, which is the bottom-view marker when one was added.
	 */
	public void resetLayout() {
		setPadding(0, 0, 0, 0);
		gridAdapter.setExtraViewsVisibility(View.VISIBLE);//重现顶部和底部的其他栏目
		if(needsFold()){//展开的章节需要重新折叠起来
			displayItems.removeAll(foldItems);
			int moreChapterPosition = displayItems.size() - 1;
			displayItems.add(moreChapterPosition, new GridItemMarker(0));
			expanded = false;
		}
		refreshAdapter();
	}

	/**
	 * Recomputes the total from scratch at the current downloadQuality, so it is correct again
	 * after the quality changes. With nothing selected it returns without notifying and leaves
	 * selectedTotalSize unchanged.
	 */
	public void updateSelectionTotals() {
		if(chapters==null || selectedChapterIds==null || detailListener==null){
			return;
		}

		if(selectedChapterIds.size()>0) {
			selectedTotalSize = 0;
			for (SectionInfo sectionInfo : chapters) {
				for (ChapterInfo chapterInfo : sectionInfo.items) {
					if (selectedChapterIds.containsKey(chapterInfo.mangaId)) {
						int chapterSize = ImageSampler.getScaleBits(getContext(), downloadQuality, chapterInfo.pageCount);
						int fileSize = chapterInfo.state.getSize(chapterSize);
						selectedTotalSize += fileSize;
					}
				}
			}
			detailListener.onSelectionSummary(selectedChapterIds.size(), selectedTotalSize);
		}
	}

	public void clearSelection() {
		selectedChapterIds.clear();
		selectedTotalSize = 0;
		refreshAdapter();
		detailListener.onSelectionUpdated(0, 0, 0, false);
	}

	/**
	 * Selects exactly the chapters whose buttons applyButtonStyle leaves enabled in download mode:
	 * status 0 and no unread flag. The selected count is passed as both of the first two callback
	 * arguments, with forSelectAll set to true.
	 */
	public void selectAllAvailable() {
		if (chapters == null || detailListener==null) {
			return;
		}
		// Starts from an empty selection so the running total below is not added on top of an
		// earlier one.
		clearSelection();
		for (SectionInfo sectionInfo : chapters) {
			for (ChapterInfo chapterInfo : sectionInfo.items) {
				if (detailListener.getChapterStatus(chapterInfo.mangaId) == 0 && !chapterInfo.hasUnread()) {
					selectedChapterIds.put(chapterInfo.mangaId, true);
					int chapterSize = ImageSampler.getScaleBits(getContext(), downloadQuality, chapterInfo.pageCount);
					int fileSize = chapterInfo.state.getSize(chapterSize);
					selectedTotalSize += fileSize;
				}
			}
		}
		refreshAdapter();
		detailListener.onSelectionUpdated(selectedChapterIds.size(), selectedChapterIds.size(), selectedTotalSize, true);
	}

	/**
	 * Copies the list, so later changes to the caller's list do not reach the grid until
	 * setChapters is called again.
	 */
	public void setChapters(List<SectionInfo> chapters, boolean isFreeManga) {
		this.freeMode = isFreeManga;
		this.chapters.clear();
		this.chapters.addAll(chapters);
		rebuildItems();
		refreshAdapter();
	}

	public void setChaptersWithFreeId(List<SectionInfo> chapters, boolean isFreeManga, int freeId) {
		this.freeUnlockChapterId = freeId;
		setChapters(chapters, isFreeManga);
	}

	/**
	 * Besides setting freeMode, marks each chapter locked if its id is in localIds and clears the
	 * flag on all others; onBindViewHolder then shows the paid flag for locked chapters.
	 */
	public void applyChapterFlags(List<Integer> localIds, boolean purchased) {
		freeMode = purchased;
		setSelectedFlags(localIds);
		refreshAdapter();
	}

	//重新组织展示时的布局
	private void rebuildItems() {
		displayItems.clear();
		headItems.clear();
		foldItems.clear();
		if(chapters!=null && chapters.size()>0) {
			for (int i = 0; i < chapters.size(); i++) {//根据章节分组生成相关信息。
				SectionInfo sectionInfo = chapters.get(i);
				if (i == 0) {//第一分组显示头部信息
					headItems.add(sectionInfo);//添加到章节头中
				} else {
					foldItems.add(sectionInfo);//添加到分组可折叠信息中
				}

				//显示具体的章节
				if (sectionInfo.items != null && sectionInfo.items.size() > 0) {
					int maxIndex = sectionInfo.items.size()-1;//每行显示COLUMN个章节
					int rows = maxIndex / GridAdapter.COLUMN + 1;
					for (int j = 0; j < rows; j++) {
						ArrayList<ChapterInfo> rowChapters = new ArrayList<ChapterInfo>();
						for (int k = 0; k < GridAdapter.COLUMN; k++) {
							int index = j*GridAdapter.COLUMN + k;
							if(index<sectionInfo.items.size()) {
								rowChapters.add(sectionInfo.items.get(index));
							}
						}
						// Only the first section's first three rows are visible while folded; this
						// matches the COLUMN * 3 threshold in needsFold.
						if(i==0){//章节头下显示
							//第一个分组显示前三行
							if (j < 3) {
								headItems.add(rowChapters);
							}else {
								foldItems.add(rowChapters);
							}
						}else{//折叠部分显示
							foldItems.add(rowChapters);
						}
					}
				}
			}
		}

		// When folding is not needed the list is always fully shown, so expanded is forced true.
		// When folding is needed, the list starts folded, so expanded is reset to false.
		if (needsFold()) {//没有展开，章节分组结束之后加一行
			headItems.add(new GridItemMarker(0));
			expanded = false;
		} else {//处于展开状态。
			expanded = true;
		}

		// Final order: top marker (if topView is set), headItems ending with the "more" marker
		// when folding applies, then the bottom marker (if bottomView is set).
		displayItems.addAll(headItems);//保证章节头部不改变
		if(topView!=null){
			displayItems.add(0, new GridItemMarker(1));//设置顶端的视图
		}
		if(bottomView!=null){
			displayItems.add(new GridItemMarker(2));//设置底端部的视图
		}
	}

	/**
	 * True for more than one section, or for a single section with more than 12 chapters (three
	 * full rows). A single section of exactly 12 chapters fits in the head and needs no "more"
	 * row.
	 */
	private boolean needsFold() {
		return chapters !=null &&
				!chapters.isEmpty () &&
				(chapters.size() > 1
						|| (chapters.get(0).items!=null && chapters.get(0).items.size() > GridAdapter.COLUMN * 3));//只有一组章节时，超过三行才需要折叠
	}

	/**
	 * Unfolds every chapter and scrolls so the first section header sits just below the title bar,
	 * then hides the extra views and pins the list under topOffset. The bottom padding of one
	 * screen height leaves room to scroll the header up even when little content follows it.
	 */
	private void scrollToTopOfChapters() {
		gridAdapter.rebuildDisplayItems();
		setPadding(0, 0, 0, DisplayUtil.screenHeightPx);//添加留白，方便滑动
		boolean hasScroll = true;
		// Position 1 is the first section header when a top view occupies position 0.
		View groupView = linearLayoutManager.findViewByPosition(1);
		if (groupView == null){
			int lastPos = linearLayoutManager.findFirstVisibleItemPosition();
			if (lastPos != -1) {
				View lastView = linearLayoutManager.findViewByPosition(lastPos);
				if (lastView != null) {
					int[] loc = new int[2];
					lastView.getLocationOnScreen(loc);
					if (lastPos == 0) { //顶部视图的底边滑动到标题栏下方
						int dy = topOffset - lastView.getBottom();
						smoothScrollBy(0, dy);
					} else {//按分组头和章节行的高度推算第一个分组头的位置
						// Estimates the header's place by assuming each row above it has the same
						// height as the first visible one. Example: lastPos 5, row height 100,
						// screen y 250, topOffset 200, header height 60 gives dy = -(3*100 - 250 +
						// 200 + 60) = -310.
						int dy = -((lastPos - 2) * lastView.getHeight() - loc[1] + topOffset + groupHeaderHeight);
						smoothScrollBy(0, dy);
					}
				} else {
					hasScroll = false;
				}
			} else {
				hasScroll = false;
			}
		} else {
			int dy = groupView.getTop() - topOffset;
			smoothScrollBy(0, dy);
		}
		//添加延迟，等待滑动完成
		postDelayed(new Runnable() {
			@Override
			public void run() {
				gridAdapter.setExtraViewsVisibility(View.GONE);//隐藏其他的栏目
				scrollToPosition(0);
				setPadding(0, topOffset, 0, 0);
			}
		},hasScroll ? 300 : 0);
	}

	private void setSelectedFlags(List<Integer> localIds) {
		for (SectionInfo sectionInfo : chapters) {//标记在列表中的章节
			for (ChapterInfo chapterInfo : sectionInfo.items) {
				boolean isBuyed = false;
				for (int mangaId : localIds) {
					if (mangaId == chapterInfo.mangaId) {
						isBuyed = true;
						break;
					}
				}
				chapterInfo.locked = isBuyed;
			}
		}
	}

	/**
	 * Each call first resets the button to the normal enabled style, because RecyclerView reuses
	 * views and a state from an earlier chapter could otherwise remain.
	 */
	private void applyButtonStyle(int localId, Button button, boolean showUnread) {
		button.setEnabled(true);
		button.setBackgroundResource(cn.elvetro.wbk.ui.R.drawable.bg_manga_chapter_normal);
		button.setTextColor(getResources().getColor(cn.elvetro.wbk.ui.R.color.text_title));

		// Without a listener every chapter is treated as status 0.
		int status = detailListener!=null?detailListener.getChapterStatus(localId):0;

		if (downloadMode) {
			if (status != 0 || showUnread) {//已有下载状态或需付费的章节不可选
				button.setEnabled(false);
				button.setBackgroundResource(cn.elvetro.wbk.ui.R.drawable.bg_manga_chapter_disable);
				button.setTextColor(getResources().getColor(cn.elvetro.wbk.ui.R.color.text_title));
			} else {
				if (selectedChapterIds.get(localId) != null) {
					button.setBackgroundDrawable(getSelectedChapterBackground());
					button.setTextColor(getResources().getColor(cn.elvetro.wbk.ui.R.color.text_embed));
				}
			}
		} else {
			// The last-read highlight takes precedence over the completed (status 3) style.
			if (lastChapterId == localId) {
				button.setBackgroundDrawable(getSelectedChapterBackground());
				button.setTextColor(getResources().getColor(cn.elvetro.wbk.ui.R.color.text_embed));
			} else if (status == 3) {
				button.setBackgroundResource(cn.elvetro.wbk.ui.R.drawable.bg_manga_chapter_completed);
				button.setTextColor(getResources().getColor(cn.elvetro.wbk.ui.R.color.item_completed));
			}
		}
		button.setPadding(buttonPadding, 0, buttonPadding, 0);
	}

	/**
	 * An accentColor of 0 means the drawable resource is used. Otherwise it builds a 4dp rounded
	 * shape in the accent color, with a pressed variant at alpha 192 of 255.
	 */
	private Drawable getSelectedChapterBackground(){
		if(accentColor == 0){
			return getResources().getDrawable(cn.elvetro.wbk.ui.R.drawable.bg_manga_chapter_selected);
		}
		int radius = DisplayUtil.dipToPx(4, getContext());

		GradientDrawable drawable = new GradientDrawable();
		drawable.setColor(accentColor);
		drawable.setCornerRadius(radius);

		GradientDrawable pressedDrawable = new GradientDrawable();
		int pressedColor = Color.argb(192, Color.red(accentColor), Color.green(accentColor), Color.blue(accentColor));
		pressedDrawable.setColor(pressedColor);
		pressedDrawable.setCornerRadius(radius);

		StateListDrawable stateDrawable = new StateListDrawable();
		// The pressed state is added first because a StateListDrawable uses the first matching
		// entry, and the empty state set matches any state.
		stateDrawable.addState(new int[]{android.R.attr.state_pressed}, pressedDrawable);
		stateDrawable.addState(new int[]{}, drawable);

		return stateDrawable;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Only height changes are reported to the listener; width-only changes are ignored.
		if(detailListener!=null && h!=oldh) {
			detailListener.onGridResized();
		}
	}

	public void setAccentColor(int color){
		accentColor = color;
		refreshAdapter();
	}

	// 显示章节重新更新的状态
	public void setChapLoadState(boolean checking) {//章节加载状态
		if(chapters!=null) {
			for (SectionInfo sectionInfo : chapters) {
				sectionInfo.setChecked(checking);
			}
		}
		refreshAdapter();
	}

	//设置章节显示的模式：下载选择或章节阅读
	public void setDownloadMode(boolean isDowload) {
		downloadMode = isDowload;
		if(!downloadMode){
			clearSelection();//删除所有选中的章节
		}else{
			//重新计算未下载的章节数
			if(chapters!=null) {
				undownloadedCount = 0;
				for (SectionInfo sectionInfo : chapters) {
					for (ChapterInfo chapterInfo : sectionInfo.items) {
						if (detailListener.getChapterStatus(chapterInfo.mangaId) == 0) {
							undownloadedCount++;
						}
					}
				}

				//滚动到章节列表的顶部。
				scrollToTopOfChapters();
			}
		}

	}

	/**
	 * Persists the quality only when it differs. selectedTotalSize is not recomputed here;
	 * updateSelectionTotals or getSelectedSizeForQuality does that.
	 */
	public void setDownloadQuality(int quality){
		if(downloadQuality != quality){
			downloadQuality = quality;
			SettingsPrefs.getInstance().setDownloadQuality(getContext(), quality);
		}
	}

	public void setIViewDetailGrid(DetailGridListener detailGrid) {
		this.detailListener = detailGrid;
	}

	public void setLastChapter(int localId) {
		lastChapterId = localId;
		refreshAdapter();
	}

	public int getDownQuality(){
		return downloadQuality;
	}

	public int getSelChapterNum() {
		return selectedChapterIds.size();
	}

	public int getSelTotalSize() {
		return selectedTotalSize;
	}

	public boolean isChapterSelected(int mangaId) {
		return selectedChapterIds.get(mangaId) != null;
	}

	//按指定码率重新计算所选章节的大小
	public int getSelectedSizeForQuality(int quality) {
		int mangaSize = 0;
		for (SectionInfo sectionInfo : chapters) {
			for (ChapterInfo chapterInfo : sectionInfo.items) {
				if (selectedChapterIds.containsKey(chapterInfo.mangaId)) {
					int chapterSize = ImageSampler.getScaleBits(getContext(), quality, chapterInfo.pageCount);
					int fileSize = chapterInfo.state.getSize(chapterSize);
					mangaSize += fileSize;
				}
			}
		}
		return mangaSize;
	}

	//设置等待免费已解锁章节的Id
	public void setUnlockFreeCId(int cid) {
		this.freeUnlockChapterId = cid;
	}

	/**
	 * A null argument is ignored, so a view once set stays set. The marker is added only on the
	 * next rebuildItems, which runs from setChapters.
	 */
	public void setTopView(View topView) {//设置顶端的视图
		if(topView!=null){
			this.topView = topView;
		}
	}

	public void setBottomView(View bottomView) {//设置底端的视图
		if(bottomView!=null){
			this.bottomView = bottomView;
		}
	}

	//一个item显示GridAdapter.COLUMN 个章节
	private class GridAdapter extends Adapter{
		public static final int COLUMN = 4;
		private final int viewTypeGroup = 0;
		private final int viewTypeChapter = 1;
		private final int viewTypeMore = 2;
		private final int viewTypeTopView = 3;
		private final int viewTypeBottomView = 4;

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			ViewHolder holder = null;
			if(viewType==viewTypeGroup){
				final View itemView = LayoutInflater.from(getContext()).inflate(cn.elvetro.wbk.ui.R.layout.item_detail_grid_group, parent, false);
				GroupHeaderHolder groupHeaderHolder = new GroupHeaderHolder(itemView);
				groupHeaderHolder.groupTitle = (TextView) itemView.findViewById(cn.elvetro.wbk.ui.R.id.dtGroupTitle);
				groupHeaderHolder.groupText = (TextView) itemView.findViewById(cn.elvetro.wbk.ui.R.id.dtGroupText);
				groupHeaderHolder.groupProgress = (ProgressBar) itemView.findViewById(cn.elvetro.wbk.ui.R.id.dtProg);
				// The height is known only after layout, so it is read in a posted runnable. It is
				// recorded once, the first time a header is created, for scrollToTopOfChapters.
				if(groupHeaderHeight==0){//记录分组头的高度，用于滑动定位
					itemView.post(new Runnable() {
						@Override
						public void run() {
							groupHeaderHeight = itemView.getHeight();
						}
					});
				}
				holder = groupHeaderHolder;
			}else if(viewType==viewTypeChapter){
				View itemView = LayoutInflater.from(getContext()).inflate(cn.elvetro.wbk.ui.R.layout.item_new_detail_grid, parent, false);
				ChapterRowHolder chapterRowHolder = new ChapterRowHolder(itemView);
				chapterRowHolder.chapterRow = (ViewChapterRow)itemView.findViewById(cn.elvetro.wbk.ui.R.id.chapterItem);
				chapterRowHolder.chapterRow.bindItems();
				holder = chapterRowHolder;
			}else if(viewType==viewTypeMore){
				View itemView = LayoutInflater.from(getContext()).inflate(cn.elvetro.wbk.ui.R.layout.item_detail_more_chapter, parent, false);
				MoreChapterHolder moreChapterHolder = new MoreChapterHolder(itemView);
				moreChapterHolder.moreLayout = itemView.findViewById(cn.elvetro.wbk.ui.R.id.moreChapterLayout);
				moreChapterHolder.tipsText = (TextView) itemView.findViewById(cn.elvetro.wbk.ui.R.id.tips);
				holder = moreChapterHolder;
			}else if(viewType==viewTypeTopView) {//顶部视图
				// The holder stays null if the view is absent; rebuildItems adds the top and
				// bottom markers only when these views are set.
				if(topView!=null) {
					ExtraViewHolder topExtraHolder = new ExtraViewHolder(topView);
					holder = topExtraHolder;
					topExtraHolder.extraView = topView;
				}
			}else if(viewType==viewTypeBottomView){//底部视图
				if(bottomView!=null) {
					ExtraViewHolder bottomExtraHolder = new ExtraViewHolder(bottomView);
					holder = bottomExtraHolder;
					bottomExtraHolder.extraView = bottomView;
				}
			}
			return holder;
		}

		/**
		 * Removes the "more" marker, found at size-2 in front of the bottom marker, and inserts
		 * foldItems there unless they are already shown. The result is every section laid out in
		 * order.
		 */
		private void rebuildDisplayItems() {
			if(displayItems.isEmpty()){
				return;
			}
			int moreChapterPosition = displayItems.size() - 1;
			if(needsFold()){
				moreChapterPosition = displayItems.size() - 2;
				displayItems.remove(moreChapterPosition);
			}
			if (!expanded){
				displayItems.addAll(moreChapterPosition, foldItems);
			}
			notifyDataSetChanged();
		}

		@Override
		public void onBindViewHolder(ViewHolder holder, int position) {
			int layoutType = holder.getItemViewType();
			if(layoutType==viewTypeGroup){
				final GroupHeaderHolder groupHeaderHolder = (GroupHeaderHolder) holder;
				final SectionInfo sectionInfo = (SectionInfo) displayItems.get(position);
				groupHeaderHolder.groupTitle.setText(sectionInfo.title);
				if(sectionInfo.checked){
					groupHeaderHolder.groupText.setText(getContext().getString(cn.elvetro.wbk.ui.R.string.chapterCheckingNew));
					groupHeaderHolder.groupProgress.setVisibility(View.VISIBLE);
				}else{
					groupHeaderHolder.groupText.setText("");
					groupHeaderHolder.groupProgress.setVisibility(View.GONE);
				}
			}else if(layoutType==viewTypeChapter){
				ChapterRowHolder chapterRowHolder = (ChapterRowHolder)holder;
				ArrayList<ChapterInfo> itemSections = (ArrayList<ChapterInfo>) displayItems.get(position);
				int mangaId;
				// Always visits all COLUMN slots. Slots past the end of a short last row are made
				// INVISIBLE rather than GONE, so the remaining buttons keep their column widths.
				for(int i = 0; i < COLUMN; i++) {
					ChapterInfo chapterInfo = i >= 0 && i < itemSections.size() ? itemSections.get(i) : null;
					if (chapterInfo != null) {
						mangaId = chapterInfo.mangaId;//章节ID
						chapterRowHolder.chapterRow.chapterButtons[i].setVisibility(View.VISIBLE);
						chapterRowHolder.chapterRow.chapterButtons[i].setText(chapterInfo.pageUrl);
						chapterRowHolder.chapterRow.chapterButtons[i].setTag(mangaId);
						//显示付费状态
						if (chapterInfo.hasUnread()) {
							chapterRowHolder.chapterRow.flagImages[i].setVisibility(View.VISIBLE);
							if(freeMode || chapterInfo.locked){
								chapterRowHolder.chapterRow.flagImages[i].setImageResource(cn.elvetro.wbk.ui.R.drawable.flag_payment_paid);
							}else{
								if(chapterInfo.sortIndex == 1){
									if(freeUnlockChapterId == chapterInfo.mangaId){
										chapterRowHolder.chapterRow.flagImages[i].setImageResource(cn.elvetro.wbk.ui.R.drawable.ic_wait_free_unlock);
									}else{
										chapterRowHolder.chapterRow.flagImages[i].setImageResource(cn.elvetro.wbk.ui.R.drawable.ic_wait_free_locked);
									}
								}else{
									chapterRowHolder.chapterRow.flagImages[i].setImageResource(cn.elvetro.wbk.ui.R.drawable.flag_payment);
								}

							}
						} else {
							chapterRowHolder.chapterRow.flagImages[i].setVisibility(View.INVISIBLE);
						}

						//设置样式和处理事件
						applyButtonStyle(mangaId, chapterRowHolder.chapterRow.chapterButtons[i], chapterInfo.hasUnread());
						final int chapterId = mangaId;
						final boolean unreadState = chapterInfo.hasUnread();
						// The size is computed at click time with the current quality, so select and
						// deselect match the recomputed totals.
						final ChapterInfo clickedInfo = chapterInfo;
						// A new listener replaces the old one on each bind, so a recycled button
						// acts on the chapter now shown. Buttons disabled by applyButtonStyle get
						// no clicks.
						chapterRowHolder.chapterRow.chapterButtons[i].setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (downloadMode) {
									int scaleBits = ImageSampler.getScaleBits(getContext(), downloadQuality, clickedInfo.pageCount);
									int chapterSize = clickedInfo.state.getSize(scaleBits);//获取对应的码率的文件大小
									if (selectedChapterIds.get(chapterId) != null) {
										selectedChapterIds.remove(chapterId);
										selectedTotalSize -= chapterSize;
									} else {
										selectedChapterIds.put(chapterId, true);
										selectedTotalSize += chapterSize;
									}
									// Restyles only the clicked button instead of refreshing the
									// whole list.
									applyButtonStyle(chapterId, (Button) v, unreadState);
									if(detailListener!=null){//更新界面的状态
										detailListener.onSelectionUpdated(selectedChapterIds.size(), undownloadedCount, selectedTotalSize, false);
									}
								} else {
									if(detailListener!=null){//打开相应的章节
										detailListener.onChapterClick(chapterId);
									}
								}
							}
						});
					}else{
						chapterRowHolder.chapterRow.chapterButtons[i].setVisibility(View.INVISIBLE);
						chapterRowHolder.chapterRow.flagImages[i].setVisibility(View.INVISIBLE);

					}
				}

			}else if(layoutType==viewTypeMore){
				final MoreChapterHolder moreChapterHolder = (MoreChapterHolder) holder;
				moreChapterHolder.tipsText.setText(expanded ? cn.elvetro.wbk.ui.R.string.new_detail_more_chapter_fold : cn.elvetro.wbk.ui.R.string.new_detail_more_chapter_unfold);
				// Expanding inserts foldItems at size-2, in front of the "more" and bottom
				// markers, so the toggle row moves below the added sections. Collapsing removes
				// them again.
				moreChapterHolder.moreLayout.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						expanded = !expanded;
						if(expanded){
							moreChapterHolder.tipsText.setText(cn.elvetro.wbk.ui.R.string.new_detail_more_chapter_fold);
							int moreChapterPosition = displayItems.size() - 2;
							displayItems.addAll(moreChapterPosition, foldItems);
							notifyDataSetChanged();
						}else{
							moreChapterHolder.tipsText.setText(cn.elvetro.wbk.ui.R.string.new_detail_more_chapter_unfold);
							displayItems.removeAll(foldItems);
							notifyDataSetChanged();

						}
					}
				});
			}
		}

		@Override
		public int getItemCount() {
			return displayItems.size();
		}

		/**
		 * Returns -1 for any entry that matches none of the known kinds.
		 */
		@Override
		public int getItemViewType(int position) {
			int type = -1;
			Object obj = displayItems.get(position);
			if(obj instanceof SectionInfo){//章节分组
				type = viewTypeGroup;
			}else if(obj instanceof ArrayList){//章节行
				type = viewTypeChapter;
			}else if(obj instanceof GridItemMarker){
				GridItemMarker marker = (GridItemMarker) obj;
				if(marker.kind==0){
					type = viewTypeMore;
				}else if(marker.kind==1) {
					type = viewTypeTopView;
				}else if(marker.kind==2) {
					type = viewTypeBottomView;
				}
			}
			return type;
		}

		/**
		 * Changes the children's visibility, not the views themselves, so the top and bottom rows
		 * stay in the list while their content is hidden or shown.
		 */
		private void setExtraViewsVisibility(int visibility){
			if(topView!=null) {
				ViewGroup headerView = (ViewGroup) topView;
				for (int i = 0; i < headerView.getChildCount(); i++) {
					View child = headerView.getChildAt(i);
					child.setVisibility(visibility);
				}
			}
			if(bottomView!=null) {
				ViewGroup footerView = (ViewGroup) bottomView;
				for (int i = 0; i < footerView.getChildCount(); i++) {
					View child = footerView.getChildAt(i);
					child.setVisibility(visibility);
				}
			}
		}
	}

	//适应两种模式的回调
	public interface DetailGridListener{
		void onGridResized();//根据控件大小更新相应的界面
		void onSelectionSummary(int selectedChapterNum, int selectedTotalSize);//更新章节选择的状态
		/**
		 * The second argument is undownloadedCount for click updates, the selected count after
		 * selectAllAvailable, and 0 after clearSelection; forSelectAll is true only from
		 * selectAllAvailable.
		 */
		void onSelectionUpdated(int selectedChapterNum, int unselectedChapterNum, int selectedTotalSize, boolean forSelectAll);
		void onChapterClick(int chapterId);//打开章节
		/**
		 * Status 0 makes a chapter selectable for download, and 3 shows the completed style in
		 * reading mode.
		 */
		int getChapterStatus(int locaId);//获取章节的状态
	}

	private class GroupHeaderHolder extends ViewHolder{
		public TextView groupTitle;
		public TextView groupText;
		public ProgressBar groupProgress;

		public GroupHeaderHolder(View itemView) {
			super(itemView);
		}
	}

	private class ChapterRowHolder extends ViewHolder{
		public ViewChapterRow chapterRow;

		public ChapterRowHolder(View itemView) {
			super(itemView);
		}
	}

	private class MoreChapterHolder extends ViewHolder{
		public View moreLayout;
		public TextView tipsText;

		public MoreChapterHolder(View itemView) {
			super(itemView);
		}
	}

	private class ExtraViewHolder extends ViewHolder{
		public View extraView;

		public ExtraViewHolder(View itemView) {
			super(itemView);
		}
	}

	/**
	 * Placeholder entry in displayItems: kind 0 is the "more" toggle row, 1 the top view and 2 the
	 * bottom view.
	 */
	private class GridItemMarker{
		public int kind;

		public GridItemMarker(int kind) {
			this.kind = kind;
		}
	}

}
