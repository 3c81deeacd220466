/*
 * Extends the shared pager with a way to hide or show every tab of its tab bar at once, together
 * with the selection indicator.
 */
package cn.elvetro.manga.ui.hd;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import cn.elvetro.common.widget.ViewBukaPagerTabbar;
import cn.elvetro.common.widget.ViewBukaViewPager;

public class HDViewBukaDetailViewPager extends ViewBukaViewPager {

	public HDViewBukaDetailViewPager(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public HDViewBukaDetailViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HDViewBukaDetailViewPager(Context context) {
		super(context);
	}
	
	private void setAllTabsVisibility(boolean visible) {
		ViewBukaPagerTabbar pagerTabber = getPagerTabber();
		for (int i = 0; i < pagerTabber.getTabCount(); i++) {
			// INVISIBLE rather than GONE keeps each tab's space, so the bar's layout does not
			// shift when the tabs reappear.
			pagerTabber.getTabView(i).setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
		}
		if (visible)
			pagerTabber.showIndicator();
		else
			pagerTabber.hideIndicator();
	}
	
	public void hideTabs() {
		setAllTabsVisibility(false);
	}

	public void showTabs() {
		setAllTabsVisibility(true);
	}
}
