/*
 * A container that binds a tab bar and a ViewPager found among its children and keeps them in step
 * over a shared list of Page objects. init must run after the children exist and before addPage.
 * Each addPage call appends one tab and one page, so tab indexes and page indexes line up. Swipes
 * go through PageChangeListener, which moves the indicator, notifies pages and reselects the tab.
 * Tab taps go through TabSelectListener, which scrolls the pager. release detaches both views.
 */
package cn.elvetro.common.widget;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import cn.elvetro.wbk.ui.R;

import java.util.ArrayList;

public class ViewBukaViewPager extends RelativeLayout {

	private ViewPager viewPager;
	private ViewBukaPagerTabbar tabbar;
	/**
	 * Runs parallel to the tabs: index i holds the page for tab i. The adapter hands these objects
	 * to the ViewPager as its items.
	 */
	private ArrayList<Page> pages = new ArrayList<Page>();

	/**
	 * Index of the page last told it was selected. It starts at 0 without page 0 being notified.
	 */
	private int selectedIndex = 0;
	private PageSelectedListener pageSelectedListener;
	
	public ViewBukaViewPager(Context context) {
		super(context);
	}

	public ViewBukaViewPager(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ViewBukaViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Requires a child with the tab bar id. The pager child is optional, but without it addPage
	 * adds nothing.
	 */
	public void init() {
		tabbar = (ViewBukaPagerTabbar) findViewById(getPagerTabId());
		tabbar.setViewPagerTabBarListener(new TabSelectListener());
		viewPager = (ViewPager) findViewById(getViewPagerId());
		if (viewPager != null) {
			viewPager.setAdapter(new PageAdapter());
			viewPager.setOnPageChangeListener(new PageChangeListener());
		}
	}
	
	/**
	 * Moves the pager and the tab bar directly, so the indicator snaps into place instead of
	 * following scroll callbacks.
	 */
	public void setCurrentPage(int index, boolean animation) {
		if (this.viewPager != null)
			this.viewPager.setCurrentItem(index, animation);
		
		if (tabbar != null) {
			tabbar.setCurrentTab(index);
			tabbar.setIndicatorPosition(index);
		}
	}
	
	/**
	 * Does nothing unless init found both views. The first tab added becomes the current tab. The
	 * adapter is not told here; notifyPagesChanged does that.
	 */
	public void addPage(String title, Page page) {
		if (viewPager != null && tabbar != null) {
			tabbar.addTab(title);
			
			if (tabbar.getTabCount() == 1) {
				tabbar.setCurrentTab(0);
			}
			pages.add(page);
		}
	}
	
	/**
	 * Clearing the fields turns later calls through the null-checked methods into no-ops.
	 */
	public void release() {
	    if (tabbar != null)
	        tabbar.release();
        tabbar = null;
        
        if (viewPager != null)
            viewPager.setAdapter(null);
        viewPager = null;
	}
	
	public void notifyPagesChanged() {
		PagerAdapter adapter = viewPager.getAdapter();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * The pager's current item indexes pages directly, which relies on pages and pager items
	 * staying aligned.
	 */
	public Page getCurrentPage() {
		return viewPager != null && !pages.isEmpty() ? pages.get(viewPager.getCurrentItem()) : null;
	}
	
	public int getCurrentPageIndex() {
		return viewPager != null ? viewPager.getCurrentItem() : 0;
	}
	
	protected int getPagerTabId() {
		return R.id.pager_tabbar;
	}

	public ViewBukaPagerTabbar getPagerTabber() {
		return tabbar;
	}
	
	public ViewPager getViewPager() {
		return viewPager;
	}
	
	protected int getViewPagerId() {
		return R.id.view_pager;
	}
	
	/**
	 * Each Page object is itself the pager's item key. isViewFromObject matches an item by
	 * comparing the view with getView, so a Page must return the same view every time.
	 */
	public class PageAdapter extends PagerAdapter {

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
		    container.removeView(pages.get(position).getView());
		}

		@Override
		public int getCount() {
			return pages.size();
		}

		/**
		 * Reports the page's current index in the list, so pages still in the list keep their
		 * place after notifyDataSetChanged.
		 */
		@Override
		public int getItemPosition(Object object) {
			return pages.indexOf(object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(pages.get(position).getView());
			return pages.get(position);
		}

		@Override
		public boolean isViewFromObject(View view, Object obj) {
			return obj instanceof Page && view == ((Page) obj).getView();
		}
		
	}
	
	class PageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int state) {
			// Once scrolling stops, the indicator snaps to the settled page, clearing any rounding
			// left by the interpolation.
			if (state == ViewPager.SCROLL_STATE_IDLE) {
				int currentIndex = viewPager.getCurrentItem();
				tabbar.setIndicatorPosition(currentIndex);
			}
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			// positionOffset runs from 0 to 1 as the pager moves from position to position + 1,
			// and the indicator slides between those two tabs.
			tabbar.updateIndicator(position, position + 1, positionOffset);
		}

		@Override
		public void onPageSelected(int position) {
			if (pageSelectedListener != null) {
				pageSelectedListener.onPageSelected(position);
			}
			// Tells only the previously selected page, if its index is still in the list, that it
			// lost selection, and then marks the new page as selected.
			for (int i=0; i<pages.size(); ++i) {
				if (selectedIndex == i) {
					pages.get(i).onSelectedChanged(false);
					break;
				}
			}
			selectedIndex = position;
			pages.get(position).onSelectedChanged(true);
			
			// If this triggers TabSelectListener, the new index already equals the pager's current
			// item, so no second scroll starts.
			tabbar.selectTab(position, false);
		}
	}
	
	class TabSelectListener implements ViewPagerTabbar.TabChangeListener {
		@Override
		public void onTabSelected(int lastIndex, int newIndex) {
			// Ignores reselecting the same tab and indexes that have no page.
			if (lastIndex != newIndex && viewPager != null) {
				if (newIndex < pages.size() && newIndex != viewPager.getCurrentItem()) {
					viewPager.setCurrentItem(newIndex, true);
				}
			}
		}
	}

	public interface Page {
		public View getView();
		
		/**
		 * 是否被选择
		 * @param selected
		 */
		public void onSelectedChanged(boolean selected);
		
		public void onAttached();
	}

	public void setIViewBukaViewPager(PageSelectedListener pageSelectedListener) {
		this.pageSelectedListener = pageSelectedListener;
	}
	
	public interface PageSelectedListener {
		public void onPageSelected(int pageIndex);
	}
}
