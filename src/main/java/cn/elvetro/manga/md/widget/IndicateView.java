/*
 * A row of equally wide IndicateCellView cells above an UnderlinePageIndicator that follows a
 * ViewPager. Cells are created from an attribute count or by setCellNum, and setCellName and
 * setCountNum fill them by position. One shared CellClickHandler serves every cell: a first click
 * fires onCellClick and opens a 300 ms window in which a second click on the same cell fires
 * onCellDoubleClick, and either click moves the pager to that cell's page. setDefaultChooseCell
 * takes effect only if it is called before setViewPager.
 */
package cn.elvetro.manga.md.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.elvetro.common.widget.UnderlinePageIndicator;
import cn.elvetro.wbk.ui.R;

import java.util.ArrayList;
import java.util.List;

public class IndicateView extends RelativeLayout {
	/** 指示cell点击事件 */
	public interface OnCellClickListener {
		void onCellClick(int index);
	}

	/** 指示cell双击事件 */
	public interface OnCellDoubleClickListener {
		void onCellDoubleClick(int index);
	}

	private LinearLayout cellContainer;
	private UnderlinePageIndicator indicator;
	private ViewPager viewPager;
	private OnCellClickListener cellClickListener;
	private OnCellDoubleClickListener cellDoubleClickListener;
	/**
	 * Passed to the indicator in setViewPager, so it must be set before that call.
	 */
	private int defaultChooseCell = 0;
	private int cellNum;
	private boolean showCount;
	protected List<IndicateCellView> cellViews = new ArrayList<>();
	private OnClickListener cellClickHandler = new CellClickHandler();

	public IndicateView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.view_indicater, this, true);
		setBackgroundColor(Color.WHITE);
		readAttributes(attrs);
	}

	private void readAttributes(AttributeSet attrs) {
		TypedArray array =
				getContext().obtainStyledAttributes(attrs,
						cn.elvetro.manga.ui.R.styleable.IndicateAttr);
		// Local value; the field cellNum is set by setCellNum.
		int cellNum = array.getInt(0, 0);
		showCount = array.getBoolean(2, false);
		boolean showIndicator = array.getBoolean(1, false);
		array.recycle();
		cellContainer = findViewById(R.id.view_indicate_cell_ll);
		indicator = findViewById(R.id.indicator);
		View bottomLine = findViewById(R.id.indicate_bottom_line);
		// showCount is read first because each cell takes its count visibility when setCellNum
		// creates it.
		if (cellNum != 0)
			setCellNum(cellNum);
		if (showIndicator) {
			bottomLine.setVisibility(View.VISIBLE);
		}
		else {
			bottomLine.setVisibility(View.GONE);
		}

	}

	protected IndicateCellView getCellView() {
		IndicateCellView cellView = new IndicateCellView(getContext(), null);
		// Zero width with weight 1 makes the cells share the container width equally.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
		layoutParams.weight = 1f;
		cellView.setLayoutParams(layoutParams);
		return cellView;
	}

	public void setCellName(String[] cellNames) {
		if (cellNames != null) {
			// The array is indexed up to cellNum, so it needs at least that many entries;
			// setCountNum and setCountNumString follow the same rule.
			for (int i = 0; i < cellNum; i++) {
				cellViews.get(i).setNameText(cellNames[i]);
			}
		}
	}

	public void setCellNum(int cellNum) {
		this.cellNum = cellNum;
		// Appends cells after any already present; all share one cellClickHandler, which finds the
		// clicked cell's index through cellViews.
		for (int i = 0; i < this.cellNum; i++) {
			IndicateCellView cellView = getCellView();
			cellView.setCountVisible(showCount);
			cellView.setOnClickListener(cellClickHandler);
			cellContainer.addView(cellView);
			cellViews.add(cellView);
		}
	}

	public void setCountNum(int[] num) {
		if (num != null) {
			for (int i = 0; i < cellNum; i++) {
				cellViews.get(i).setCountText(num[i]);
			}
		}
	}

	public void setCountNumString(String[] num) {
		if (num != null) {
			for (int i = 0; i < cellNum; i++) {
				cellViews.get(i).setCountTextString(num[i]);

			}
		}

	}

	/** 设置默认选择的选项 */
	public void setDefaultChooseCell(int defaultChooseCell) {
		this.defaultChooseCell = defaultChooseCell;
	}

	/** 设置指示器点中点击事件监听器 */
	public void setOnCellClickListener(OnCellClickListener listener) {
		this.cellClickListener = listener;
	}

	public void setOnDoubleClickListener(OnCellDoubleClickListener doubleCellClickListener) {
		this.cellDoubleClickListener = doubleCellClickListener;
	}

	/** 指示器由与之相关联的VIewPager */
	public void setViewPager(ViewPager vp) {
		viewPager = vp;
		indicator.setViewPager(vp,defaultChooseCell);
	}

	private class CellClickHandler implements OnClickListener {

		@Override
		public void onClick(View v) {

			IndicateCellView nowView = (IndicateCellView) v;
			// Cells are added to cellViews and the container in the same order, so this index is
			// also the page index.
			final int index = cellViews.indexOf(nowView);

			// A second click inside the 300 ms window counts as a double click and does not
			// restart the window.
			if (nowView.getClickState()) {

				if (cellDoubleClickListener != null)
					cellDoubleClickListener.onCellDoubleClick(index);
			}
			else {
				if (cellClickListener != null)
					cellClickListener.onCellClick(index);
				nowView.setClickState(true);

				// Clears the flag after 300 ms so a later click counts as a new single click.
				postDelayed(new Runnable() {
					@Override
					public void run() {
						cellViews.get(index).setClickState(false);
					}
				}, 300);
			}

			// Single and double clicks both switch the pager to the clicked cell's page.
			if (viewPager != null) {
				viewPager.setCurrentItem(index);

			}

		}
	}
}
