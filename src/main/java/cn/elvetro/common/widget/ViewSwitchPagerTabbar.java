package cn.elvetro.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * The tablet screens' tab strip: a ViewPagerTabbar whose tabs can be given a fixed width (in dp)
 * instead of sharing the strip, and whose tabs can be cleared and added anew.
 */
public class ViewSwitchPagerTabbar extends ViewPagerTabbar {
	private int num;
	private int tabWidth;

	public ViewSwitchPagerTabbar(Context context) {
		super(context);
	}

	public ViewSwitchPagerTabbar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ViewSwitchPagerTabbar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/** The number of tabs about to be added. */
	public void setNum(int num) {
		this.num = num;
	}

	/** Gives each tab this width in dp; 0 lets the tabs share the strip. */
	public void setTabbarWidth(int widthDp) {
		tabWidth = (int) (widthDp * getResources().getDisplayMetrics().density);
	}

	@Override
	public void addTab(String title) {
		super.addTab(title);
		if (tabWidth > 0) {
			View tab = getTabView(getTabCount() - 1);
			ViewGroup.LayoutParams lp = tab.getLayoutParams();
			lp.width = tabWidth;
			((android.widget.LinearLayout.LayoutParams) lp).weight = 0;
			tab.setLayoutParams(lp);
		}
	}

	/** Removes every tab, keeping the listener. */
	public void clearTabs() {
		TabChangeListener keep = getListener();
		release();
		setViewPagerTabBarListener(keep);
	}

	/** Selects a tab as a tap would, telling the listener. */
	public void selectTab(int position) {
		selectTab(position, true);
	}

	/**
	 * Here setting the current tab tells the listener too (a tab bar's owner switches its pages
	 * so); the first one set, after clearTabs, comes with last index -1.
	 */
	@Override
	public void setCurrentTab(int position) {
		selectTab(position, true);
	}
}
