/*
 * A tab bar that inflates each tab from a layout with a title text view and an optional up-flag
 * view, and recolours the old and new selected titles. It draws a thin, bottom-aligned coloured
 * bar under the current tab. The bar is created in setupIndicator with zero width and is sized
 * from a tab's left edge and width. onLayout places the bar once tabs have real positions, and
 * updateIndicator interpolates it between two tabs while a pager scrolls.
 */
package cn.elvetro.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.elvetro.manga.util.DisplayUtil;
import cn.elvetro.wbk.ui.R;

public class ViewBukaPagerTabbar extends ViewPagerTabbar {
	/**
	 * Null until setupIndicator runs. Every indicator method checks for null and does nothing
	 * until then.
	 */
	private View indicator;
	
	public ViewBukaPagerTabbar(Context context) {
		super(context);
	}

	public ViewBukaPagerTabbar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ViewBukaPagerTabbar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected View createTabView(String title, int position) {
		View tabView = LayoutInflater.from(getContext()).inflate(R.layout.viewpager_tab, null);
		// The tab layout is expected to contain a TextView with id text. The upFlag child is
		// optional.
		TextView titleView = (TextView) tabView.findViewById(R.id.text);
		titleView.setText(title);
		return tabView;
	}
	
	@Override
	protected void setupIndicator() {
		super.setupIndicator();
		
		indicator = createIndicatorView();
		addView(indicator);
	}
	
	/**
	 * Linear interpolation between the two tabs: left is tab1Left + (tab2Left - tab1Left) *
	 * offset, and width follows the same formula. For example, tabs at 0 and 100 with widths 80
	 * and 120 at offset 0.25 give left 25 and width 90.
	 */
	protected void updateIndicator(int position, int offsetPosition, float offset) {
        View tabView1 = getTabView(position);
        View tabView2 = getTabView(offsetPosition);
        if (tabView1 == null || tabView2 == null || indicator == null)
        	return;
        
        int tab1Width = tabView1.getWidth();
        int tab2Width = tabView2.getWidth();
        int tab1Left = tabView1.getLeft();
        int tab2Left = tabView2.getLeft();
        
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) indicator.getLayoutParams();
        lp.leftMargin = (int) (tab2Left * offset - tab1Left * offset + tab1Left);
        lp.width = (int) (tab2Width * offset - tab1Width * offset + tab1Width);
        indicator.setLayoutParams(lp);
	}
	
	@Override
	protected void updateTabColors(int lastSelectedPosition, View lastSelectedView, int selectedPosition, View selectedView) {
		// Both views are expected to contain a TextView with id text.
		TextView t2 = (TextView) lastSelectedView.findViewById(R.id.text);
		t2.setTextColor(getContext().getResources().getColor(R.color.hd_text));
		
		TextView t1 = (TextView)selectedView.findViewById(R.id.text);
		t1.setTextColor(getContext().getResources().getColor(R.color.hd_listTitle));
	}
	
	/**
	 * Shows or hides a tab's upFlag child. Nothing happens when the tab or that child is missing.
	 */
	public void setUpFlagVisible(int position, boolean visible) {
		View view = getTabView(position);
		if (view == null) {
			return;
		}
		View upFlagView = view.findViewById(R.id.upFlag);
		if (upFlagView != null) {
			upFlagView.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}
	
	@Override
	public void release() {
		super.release();
	}
	
	protected View createIndicatorView() {
		View indicatorView = new View(getContext());
		
		// Starts at width 0 with a 5dp height, aligned to the parent's bottom. onLayout treats
		// that zero width as the sign that the bar has not been placed yet.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(0, DisplayUtil.dipToPx(5f, getContext()));
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		indicatorView.setLayoutParams(lp);
		indicatorView.setBackgroundColor(getContext().getResources().getColor(R.color.hd_emphasizeBg));
		return indicatorView;
	}
	
	/**
	 * INVISIBLE keeps the indicator in the layout, so its params stay usable for later
	 * positioning.
	 */
	public void hideIndicator() {
		if (indicator != null)
			indicator.setVisibility(View.INVISIBLE);
	}
	
	public void showIndicator() {
		if (indicator != null)
			indicator.setVisibility(View.VISIBLE);
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		
		// Tab lefts and widths are known only after layout, so the first placement happens here.
		// Once the indicator has a width, this branch is skipped.
		if (indicator != null && indicator.getWidth() == 0 && getTabCount() > 0) {
			setIndicatorPosition(getCurrentTabIndex());
		}
	}
	
	/**
	 * Snaps the indicator onto one tab. Positions outside the tab range are ignored.
	 */
	public void setIndicatorPosition(int position) {
		if (indicator == null || position < 0 || position >= getTabCount())
			return;
		
		View tabView = getTabView(position);
		if (tabView != null) {
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)indicator.getLayoutParams();
			lp.leftMargin = tabView.getLeft();
			lp.width = tabView.getWidth();
			indicator.setLayoutParams(lp);
		}
	}
}
