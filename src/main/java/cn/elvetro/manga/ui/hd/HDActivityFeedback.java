/*
 * Shows a tabbed feedback screen with one HDViewFeedbackCategory page per entry in feedbackTypes,
 * in a window sized like the dialog activities. onCreate builds the pager and pages. onClick opens
 * HDActivityFeedbackConversation for the current tab's type with request code 100. When that
 * activity returns RESULT_OK, onActivityResult refreshes the page shown at that moment. onDestroy
 * releases each page and then the pager.
 */
package cn.elvetro.manga.ui.hd;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import cn.elvetro.common.widget.ViewBukaViewPager;
import cn.elvetro.manga.ui.R;
import cn.elvetro.manga.util.DisplayUtil;

import java.util.ArrayList;
import java.util.List;

public class HDActivityFeedback extends BukaHDBaseActivity implements View.OnClickListener {

	/**
	 * Type codes in tab order. Index i also picks titles[i] from the feedback_conversation_title
	 * array, so that array needs at least four entries.
	 */
	public final static int[] feedbackTypes = new int[] {
		101,
		102,
		103,
		104
	};
	
	private ViewBukaViewPager viewPager;
	/**
	 * Kept so that onDestroy can release each page. The same pages are also added to the pager.
	 */
	private List<HDViewFeedbackCategory> pages = new ArrayList<HDViewFeedbackCategory>();
	
	private int orientation;
	
	private void updateLayoutSize() {
		
		boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		int mannualMinHeight = DisplayUtil.dipToPx(450.0f, HDActivityFeedback.this);
		
		int width = 0;
		if (isLandscape) {
			int statusBarHeigth = Resources.getSystem()
					.getDimensionPixelSize(	Resources.getSystem().getIdentifier("status_bar_height", "dimen", "android"));
			
			width = DisplayUtil.getScreenHeight(HDActivityFeedback.this) - statusBarHeigth;
		} else {
			width = DisplayUtil.getScreenWidth(HDActivityFeedback.this);
		}
		
		width = width < mannualMinHeight ? mannualMinHeight : width;
		width = (int) (width * 0.8f);
		// Example in portrait: a 1200px wide screen gives 960x1344. In landscape the two sides are
		// swapped.
		int height = (int) (width * 1.4f);
		
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.width =  isLandscape ? height : width;
		lp.height = isLandscape ? width : height;
		getWindow().setAttributes(lp);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 100 is the request code that onClick passes to startActivityForResult.
		if (requestCode == 100) {
			if (resultCode == Activity.RESULT_OK) {
				// Only the page that is current when the result arrives gets refreshed.
				HDViewFeedbackCategory c = (HDViewFeedbackCategory)viewPager.getCurrentPage();
				c.refreshList();
			}
		}
	}
	
	@Override
	public void onClick(View view) {
		
		switch (view.getId()) {
		case R.id.bt_add_conversation:
			// The pager index maps directly into feedbackTypes, so the third tab sends 103.
			int type = feedbackTypes[viewPager.getCurrentPageIndex()];
			Intent intent = new Intent(this, HDActivityFeedbackConversation.class);
			intent.putExtra("flag_feedback_type", type);
			startActivityForResult(intent, 100);
			break;
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (orientation != newConfig.orientation) {
			updateLayoutSize();
			orientation = newConfig.orientation;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hd_act_feedback);
		
		int padding = DisplayUtil.dipToPx(24.0f, this);
		
		HDViewFeedbackCategory p;
		viewPager = (ViewBukaViewPager) findViewById(R.id.buka_viewPager);
		viewPager.init();
		// With four pages, a limit of 3 keeps every page alive from any tab.
		viewPager.getViewPager().setOffscreenPageLimit(3);
		viewPager.findViewById(R.id.topbar).setPadding(padding, 0, padding, 0);
		
		String[] titles = getResources().getStringArray(R.array.feedback_conversation_title);
		for(int i = 0; i < feedbackTypes.length; i++) {
			p = new HDViewFeedbackCategory(this); 
			p.setFeedbackType(feedbackTypes[i]);
			viewPager.addPage(titles[i], p);
			pages.add(p);
		}
		// Called once, after all pages have been added.
		viewPager.notifyPagesChanged();
		
		findViewById(R.id.bt_add_conversation).setOnClickListener(this);
		orientation = getResources().getConfiguration().orientation;
		// The orientation must be stored before the first sizing so that onConfigurationChanged
		// can detect rotations.
		updateLayoutSize();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		for (HDViewFeedbackCategory p : pages) {
			p.release();
		}
		pages.clear();
		pages = null;
		viewPager.release();
		viewPager = null;
	}
}
