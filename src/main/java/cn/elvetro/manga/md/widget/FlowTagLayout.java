/*
 * Shows one child view per adapter item and flows them left to right, starting a new row when the
 * next child would not fit inside the padded width. setAdapter registers a data observer, resets
 * selectedItems and calls refreshTags. refreshTags rebuilds the children and, when tags are
 * clickable, attaches click handlers that toggle selection in single mode (0) or multi mode (1)
 * and report to OnTagSelectListener. onMeasure and onLayout walk the children in the same order
 * with the same wrap test, so the measured size matches where children are placed. The selection
 * setters read adapter and selectedItems, so setAdapter must run before them.
 */
package cn.elvetro.manga.md.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import cn.elvetro.manga.ui.R;

/**
 * 标签布局
 * 
 */
public class FlowTagLayout extends ViewGroup {

	/**
	 * Supplies the tag views. refreshTags asks it for a fresh view for each position and never
	 * passes a convertView, so child index always equals adapter position.
	 */
	private BaseAdapter adapter;
	private DataChangeObserver dataSetObserver; // 适配器数据监听
	private boolean clickable;
	/**
	 * Recounted from selectedItems in each refreshTags and adjusted by multi-select clicks;
	 * compared against selectCountMax.
	 */
	private int selectCount = 0; // 已选的个数
	/**
	 * Selection keyed by adapter position; a position with no entry reads as unselected.
	 */
	private SparseBooleanArray selectedItems;
	private int selectMode; // 选择的模式: 0 单选, 1 多选
	private int verticalSpacing = 0; // 竖直方向的间距
	private int horizontalSpacing = 0; // 水平方向的间距
	/**
	 * -1 means no limit; both limit checks test for -1 before comparing.
	 */
	private int selectCountMax; // 限制最多能被选择的个数

	OnTagSelectListener tagSelectListener;

	/**
	 * Without attributes the fields keep Java defaults: mode 0 (single select), non-clickable tags
	 * and zero spacing.
	 */
	public FlowTagLayout(Context context) {
		super(context);
	}

	public FlowTagLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(context, attrs);
	}

	public FlowTagLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readAttributes(context, attrs);
	}

	/**
	 * 重新加载所有的标签
	 */
	private void refreshTags() {
		// Rebuilds from scratch: old children are dropped and selectCount is recounted below so it
		// matches selectedItems.
		removeAllViews();
		selectCount = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			View convertView = adapter.getView(i, null, this);
			final View tagView = convertView;
			final int position = i;
			boolean state = selectedItems.get(position, false);
			tagView.setSelected(state);
			// Children are added in position order, which the single-select handler relies on when
			// it clears getChildAt(i) for each adapter position.
			addView(tagView, generateDefaultLayoutParams());
			if (selectedItems.get(position)) {
				selectCount++;
			}
			if (clickable) {
				tagView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// 单选模式
						if (selectMode == 0) {
							// Clicking the already selected tag clears it; clicking another tag
							// first clears every tag, so at most one stays selected.
							if (selectedItems.get(position)) {
								selectedItems.put(position, false);
								tagView.setSelected(false);

								if (tagSelectListener != null)
									tagSelectListener.onTagSelected(position, false);
							}
							else {
								for (int i = 0; i < adapter.getCount(); i++) {
									selectedItems.put(i, false);
									getChildAt(i).setSelected(false);
								}

								selectedItems.put(position, true);
								tagView.setSelected(true);

								if (tagSelectListener != null)
									tagSelectListener.onTagSelected(position, true);
							}
						}
						// 多选模式
						else if (selectMode == 1) {
							if (selectedItems.get(position)) {
								selectedItems.put(position, false);
								tagView.setSelected(false);
								selectCount--;

								if (tagSelectListener != null)
									tagSelectListener.onTagSelected(position, false);

							}
							else {
								// Example: with selectCountMax 3 and 3 tags selected, a fourth
								// click leaves that tag unselected and reports
								// onSelectLimitExceeded instead of onTagSelected.
								if (selectCountMax != -1 && selectCount >= selectCountMax) {
									if (tagSelectListener != null && selectCountMax != -1) {
										tagSelectListener.onSelectLimitExceeded();
									}
									return;
								}
								else {
									selectedItems.put(position, true);
									tagView.setSelected(true);
									selectCount++;

									if (tagSelectListener != null)
										tagSelectListener.onTagSelected(position, true);

								}
							}

						}
					}

				});
			}
		}
	}

	private void readAttributes(Context context, AttributeSet attrs) {
		// Values are read by styleable index; the defaults give multi mode (1), zero spacing,
		// non-clickable tags and no limit (-1).
		TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.FlowTagLayout);

		selectMode = array.getInt(4, 1);
		horizontalSpacing = array.getDimensionPixelSize(2, 0);
		verticalSpacing = array.getDimensionPixelSize(1, 0);
		clickable = array.getBoolean(0, false);
		selectCountMax = array.getInt(3, -1);
		array.recycle();
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		// Params given to the tags added in refreshTags, margin-aware like the XML and converted
		// variants below.
		return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}

	@Override
	public LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new MarginLayoutParams(getContext(), attrs);
	}

	@Override
	protected LayoutParams generateLayoutParams(LayoutParams p) {
		return new MarginLayoutParams(p);
	}

	public BaseAdapter getAdapter() {
		return adapter;
	}

	public int getSelectCount() {
		return selectCount;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		final int width = getWidth();

		// xpos is the right edge of the current row measured from the left padding, and ypos is
		// that row's top without padding; spacing is added only before a child that is not first
		// in its row and before rows after the first.
		int xpos = 0;
		int ypos = 0;
		int rowHeight = 0;

		int childCount = getChildCount();
		for (int i = 0; i < childCount; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == View.GONE) {
				continue;
			}

			// 获取测量view的宽高,在onmeasure中设置的
			int childWidth = child.getMeasuredWidth();
			int childHeight = child.getMeasuredHeight();

			// 增加横向的padding判断
			if (xpos > 0 && xpos + horizontalSpacing + childWidth > width - getPaddingLeft() - getPaddingRight()) {
				xpos = 0;
				ypos += (ypos == 0 ? rowHeight : verticalSpacing + rowHeight);
				rowHeight = 0;
			}

			int left = getPaddingLeft() + (xpos == 0 ? xpos : horizontalSpacing + xpos);
			int top = getPaddingTop() + (ypos == 0 ? ypos : verticalSpacing + ypos);

			child.layout(left, top, left + childWidth, top + childHeight);
			rowHeight = Math.max(rowHeight, childHeight);
			xpos += xpos == 0 ? childWidth : horizontalSpacing + childWidth;

		}

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Uses the same wrap test as onLayout, so rows counted here match the rows placed there.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int selfWidth = MeasureSpec.getSize(widthMeasureSpec);
		int selfHeight = MeasureSpec.getSize(heightMeasureSpec);
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);

		int totalW = 0;
		int totalH = 0;
		int xpos = 0;
		int ypos = 0;
		int childCount = getChildCount();
		for (int i = 0; i < childCount; i++) {
			View child = getChildAt(i);

			// 这里，就避免了测量不可见的view(测量的顺序和布局的顺序一致)
			if (child.getVisibility() == View.GONE) {
				// The normal end-of-list flush below is skipped by continue, so a GONE last child
				// must add the open row to the totals here.
				if (i == childCount - 1) {
					totalW = Math.max(xpos, totalW);
					totalH += ypos;
				}
				continue;
			}

			// 这里已经测量好view了，在onlayout中通过child.getMeasuredWidth()获得测量的宽高
			measureChild(child, widthMeasureSpec, heightMeasureSpec);

			int childWidth = child.getMeasuredWidth();
			int childHeight = child.getMeasuredHeight();

			// 当宽度超出时换行
			if (xpos > 0 && xpos + horizontalSpacing + childWidth > selfWidth - getPaddingLeft() - getPaddingRight()) {
				totalW = Math.max(totalW, xpos);
				// The finished row's height plus one vertical spacing is added, and the new row
				// starts with this child. Example: two rows of height 40 with spacing 8 add 48
				// here and 40 at the end, 88 in total.
				totalH += (verticalSpacing + ypos);
				xpos = childWidth;
				ypos = childHeight;

			}
			else {
				// 第一个view前面不增加水平间距
				xpos += xpos == 0 ? childWidth : horizontalSpacing + childWidth;
				ypos = Math.max(ypos, childHeight);
			}

			// flowlayout改变高度是根据子view
			if (i == childCount - 1) {
				totalW = Math.max(xpos, totalW);
				totalH += ypos;
			}

		}

		// 当给定模式为match_parent和精确宽高时xxx为selfWidth,当自适应时才xxx为totalWidth顺便加上padding
		setMeasuredDimension(
				widthMode == MeasureSpec.EXACTLY ? selfWidth : totalW + getPaddingLeft() + getPaddingRight(),
				heightMode == MeasureSpec.EXACTLY ? selfHeight : totalH + getPaddingTop() + getPaddingBottom());

	}

	public void setAdapter(BaseAdapter adapter) {
		// The old adapter's observer is removed so its changes stop rebuilding this layout;
		// selection starts all false for the new adapter.
		if (this.adapter != null && dataSetObserver != null) {
			this.adapter.unregisterDataSetObserver(dataSetObserver);
		}
		removeAllViews();
		this.adapter = adapter;
		if (this.adapter != null) {
			dataSetObserver = new DataChangeObserver();
			this.adapter.registerDataSetObserver(dataSetObserver);
			selectedItems = new SparseBooleanArray(adapter.getCount());
			for (int i = 0; i < adapter.getCount(); i++) {
				selectedItems.put(i, false);
			}
			refreshTags();
		}
	}

	public void setOnTagSelectListener(OnTagSelectListener tagSelectListener) {
		this.tagSelectListener = tagSelectListener;
	}

	public void setSelectCountMax(int selectCountMax) {
		// refreshTags reads the adapter, so one must already be set.
		this.selectCountMax = selectCountMax;
		refreshTags();
	}

	/**
	 * 该方法用于有默认选项的时候
	 */
	public void setSelectItem(int... indexs) {

		// 单选模式
		if (selectMode == 0) {

			// Single mode uses only the first index; an index past the end leaves the selection
			// unchanged.
			if (indexs[0] >= adapter.getCount())
				return;

			for (int i = 0; i < adapter.getCount(); i++) {
				if (i == indexs[0]) {
					selectedItems.put(i, true);
				}
				else {
					selectedItems.put(i, false);
				}
			}
		}
		// 多选模式
		else if (selectMode == 1) {
			// The batch is accepted or rejected as a whole, and every passed index counts against
			// the limit. Example: limit 3, one selected, two passed gives 3 and is accepted; three
			// passed is rejected with onSelectLimitExceeded.
			if (selectCountMax == -1 || indexs.length + selectCount <= selectCountMax) {
				for (int i = 0; i < indexs.length; i++) {
					if (indexs[i] >= adapter.getCount())
						continue;
					if (i < selectedItems.size()) {
						if (selectedItems.get(indexs[i])) {
							continue;
						}
					}
					selectedItems.put(indexs[i], true);
				}
			}
			else {
				if (tagSelectListener != null && selectCountMax != -1) {
					tagSelectListener.onSelectLimitExceeded();
				}
			}

		}
		// Runs in every branch so the views and selectCount reflect selectedItems.
		refreshTags();
	}

	/**
	 * 取消指定位置的选择，刷新
	 */
	public void setUnSelectItem(int index) {
		if (index < 0 || index >= adapter.getCount())
			return;
		selectedItems.put(index, false);
		refreshTags();
	}

	private class DataChangeObserver extends DataSetObserver {

		/*
		 * We need adapter.getCount() to exactly match the number of chid view, so we have to reset the state of
		 * FlowTagLayout before redrawing.
		 */
		@Override
		public void onChanged() {
			super.onChanged();
			// Positions added to the adapter have no entry in selectedItems, so they show as
			// unselected.
			refreshTags();
		}

		@Override
		public void onInvalidated() {
			super.onInvalidated();
		}
	}

	/**
	 * 当tag被选中时的回调接口
	 */
	public interface OnTagSelectListener {
		/**
		 * 当有tag被选中时的回调
		 */
		public void onTagSelected(int index, boolean selected);

		/*
		 * 选择个数超出上限时的回调
		 */
		public void onSelectLimitExceeded();
	}

}
