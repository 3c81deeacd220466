package cn.elvetro.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of tabs, one per pager page, laid out evenly in a horizontal strip. A tap on a tab selects
 * it; the listener hears each change of the selected tab (last index, new index).
 */
public class ViewPagerTabbar extends RelativeLayout {

	public interface TabChangeListener {
		void onTabSelected(int lastIndex, int newIndex);
	}

	private LinearLayout tabStrip;
	private final List<View> tabs = new ArrayList<View>();
	private int currentTab = -1;
	private TabChangeListener listener;

	public ViewPagerTabbar(Context context) {
		super(context);
		setupIndicator();
	}

	public ViewPagerTabbar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupIndicator();
	}

	public ViewPagerTabbar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setupIndicator();
	}

	/** Adds the strip the tabs go in; subclasses add their indicator after it. */
	protected void setupIndicator() {
		tabStrip = new LinearLayout(getContext());
		tabStrip.setOrientation(LinearLayout.HORIZONTAL);
		addView(tabStrip, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	protected View createTabView(String title, int position) {
		TextView text = new TextView(getContext());
		text.setGravity(Gravity.CENTER);
		text.setText(title);
		return text;
	}

	/** Marks the newly selected tab; subclasses recolour the two tabs. */
	protected void updateTabColors(int lastSelectedPosition, View lastSelectedView, int selectedPosition, View selectedView) {
		lastSelectedView.setSelected(false);
		selectedView.setSelected(true);
	}

	public void addTab(String title) {
		final int position = tabs.size();
		View tab = createTabView(title, position);
		tab.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				selectTab(position, true);
			}
		});
		tabs.add(tab);
		tabStrip.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
	}

	public View getTabView(int position) {
		return position >= 0 && position < tabs.size() ? tabs.get(position) : null;
	}

	public int getTabCount() {
		return tabs.size();
	}

	public int getCurrentTabIndex() {
		return currentTab;
	}

	/** Selects a tab without telling the listener. */
	public void setCurrentTab(int position) {
		selectTab(position, false);
	}

	/** Selects a tab; the listener is told when notify is true. */
	public void selectTab(int position, boolean notify) {
		View view = getTabView(position);
		if (view == null)
			return;
		int last = currentTab;
		currentTab = position;
		View lastView = getTabView(last);
		updateTabColors(last, lastView != null ? lastView : view, position, view);
		if (notify && listener != null) {
			listener.onTabSelected(last, position);
		}
	}

	public void setViewPagerTabBarListener(TabChangeListener listener) {
		this.listener = listener;
	}

	protected TabChangeListener getListener() {
		return listener;
	}

	public void release() {
		listener = null;
		tabs.clear();
		tabStrip.removeAllViews();
		currentTab = -1;
	}
}
