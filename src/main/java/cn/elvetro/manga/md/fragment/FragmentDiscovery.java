/*
 * Hosts a three-page ViewPager of article lists under a DiscoveryIndicateView tab strip, with a
 * floating edit button that opens the edit dialog for logged-in users and the login screen for
 * everyone else. The child lists call reload and clearData through the Reloadable interface as the
 * user scrolls, sliding the button back into place or off the bottom; page changes and logout also
 * call reload. Selecting page 2 posts a GuardedFlag on the EventBus, which this fragment also
 * receives to toggle that cell's indicator. The selected page and the bottom spacing are kept
 * across recreation in the saved-instance bundle.
 */
package cn.elvetro.manga.md.fragment;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.elvetro.manga.logic.UserSession;
import cn.elvetro.manga.md.activity.ActivityUserLogin;
import cn.elvetro.manga.md.dialog.DialogFragmentEdit;
import cn.elvetro.manga.md.model.order.GuardedFlag;
import cn.elvetro.manga.md.widget.BaseFragmentAdapter;
import cn.elvetro.manga.md.widget.DiscoveryIndicateView;
import cn.elvetro.manga.md.widget.IndicateView;
import cn.elvetro.manga.md.widget.Reloadable;
import cn.elvetro.manga.ui.BukaBaseSupportFragment;
import cn.elvetro.wbk.ui.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class FragmentDiscovery extends BukaBaseSupportFragment implements UserSession.LogoutListener,ReportSource,Reloadable{
	public static final String TAG=FragmentDiscovery.class.getSimpleName();

	private View containerView;
	private DiscoveryIndicateView indicateView;
	private ImageView editButton;
	private ViewPager viewPager;
	private DiscoveryPagerAdapter pagerAdapter;
	private ObjectAnimator translationAnimator;

	/**
	 * Pixel height of the indicator strip, read in onCreate and handed to every page as its top
	 * padding.
	 */
	private int indicateHeight;
	//底部间距高度
	private int bottomHeight = 0;
	/**
	 * Extra bottom spacing that is added to the edit button's margin and handed to every page as
	 * bottom padding; it is zero unless restored from saved state.
	 */
	private int editButtonHeight;
	/**
	 * Measured after the first layout pass; it stays zero until the runnable posted in
	 * initEditButton has run.
	 */
	private int bottomMargin;
	/**
	 * Layout bottom margin plus bottomHeight; together with editButtonHeight it is the distance
	 * clearData slides the button.
	 */
	private int indicateCellPosition = 0;
	/**
	 * Current page, updated by onPageSelected and saved so the indicator reselects the same cell
	 * after recreation.
	 */
	private boolean hidden;

	private View.OnClickListener editClickListener = new EditOrLoginClickListener();
	private ViewPager.OnPageChangeListener pageChangeListener = new PageChangeListener();
	private IndicateView.OnCellClickListener cellClickListener = new CellClickListener();
	private IndicateView.OnCellDoubleClickListener cellDoubleClickListener = new CellDoubleClickListener();

	private ViewTimeTracker timeTracker = new ViewTimeTracker(this);

	private FragmentDiscoveryRecycler getRecycler(int position){
		// Finds an already created page by the tag the adapter gives it; the result is null for a
		// page not yet instantiated, and callers then skip their action.
		Fragment fragment = getChildFragmentManager().findFragmentByTag(pagerAdapter.getFragmentTag(position));
		FragmentDiscoveryRecycler recycler = null;
		if(fragment!=null) {
			recycler = (FragmentDiscoveryRecycler) fragment;
		}
		return recycler;
	}

	private void animateTranslationY(int y){
		// Each call replaces translationAnimator, so reload and clearData only inspect the latest
		// slide; the target is absolute, and 0 means the button's laid-out position.
		translationAnimator = ObjectAnimator.ofFloat(editButton, "translationY", y);
		translationAnimator.setDuration(200);
		translationAnimator.start();
	}

	private void notifyPageSelected(int pos){
		// Only the third page posts a flag; it is built disabled and then enabled, so subscribers,
		// this fragment's onEvent included, see isEnabled() as true.
		if(pos == 2) {
			GuardedFlag guardedFlag = new GuardedFlag(false);
			guardedFlag.setEnabled(true);
			EventBus.getDefault().post(guardedFlag);
		}
	}

	private void initIndicateView(){
		indicateView.setViewPager(viewPager);
		String[] strings = new String[]{
				getResources().getString(R.string.discovery_indicate_first),
				getResources().getString(R.string.discovery_indicate_second),
				getResources().getString(R.string.discovery_indicate_third)
		};
		indicateView.setCellName(strings);
		// Reselects the cell restored in onCreate; on a fresh start this is 0.
		indicateView.setDefaultChooseCell(indicateCellPosition);
		indicateView.setOnCellClickListener(cellClickListener);
		indicateView.setOnDoubleClickListener(cellDoubleClickListener);
	}

	private void initEditButton(){
		editButton.setColorFilter(getResources().getColor(R.color.primary_light_1));
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) editButton.getLayoutParams();
		// The saved spacing is added to the layout's own margin, and the sum is kept so clearData
		// knows how far down to slide.
		bottomMargin = params.bottomMargin + bottomHeight;
		params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, bottomMargin);
		editButton.requestLayout();
		editButton.setOnClickListener(editClickListener);
		// The height is only known after layout, so it is read in a posted runnable; a clearData
		// that runs earlier slides by bottomMargin alone.
		editButton.post(new Runnable() {
			@Override
			public void run() {
				editButtonHeight = editButton.getMeasuredHeight();
			}
		});
	}

	private void initViewPager(){
		pagerAdapter = new DiscoveryPagerAdapter(getChildFragmentManager());
		viewPager.setAdapter(pagerAdapter);
		viewPager.addOnPageChangeListener(pageChangeListener);
	}

	@Override
	public String getReportName() {
		return TAG;
	}

	@Override
	public boolean isVisibleToUser() {
		return getUserVisibleHint();
	}

	@Override
	public boolean isSwipeEnabled() {
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UserSession.getInstance().addListener(this);
		EventBus.getDefault().register(this);
		indicateHeight = getResources().getDimensionPixelSize(R.dimen.discovery_indicate_height);
		// On recreation the saved page and spacing replace the defaults before the pager and pages
		// are built.
		if(savedInstanceState != null){
			indicateCellPosition = savedInstanceState.getInt("save_indicate_cell_position");
			bottomHeight = savedInstanceState.getInt("save_bottom_height");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_discovery, container ,false);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		UserSession.getInstance().removeListener(this);
		EventBus.getDefault().unregister(this);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Subscribe
	public void onEvent(final GuardedFlag flag){
		if (!isDetached()) {
			// EventBus delivers on the poster's thread by default, so the indicator update is
			// moved onto the UI thread.
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// An enabled flag hides the third cell's indicator and a disabled one shows it
					// again.
					if(flag.isEnabled()){
						indicateView.setIndicatorVisible(2, false);
					}else{
						indicateView.setIndicatorVisible(2, true);
					}
				}
			});
		}
	}

	@Override
	public void onLogout() {
		// After logout the edit button is brought back into view.
		reload();
	}

	@Override
	public void onPause() {
		super.onPause();
		timeTracker.pause();
	}

	@Override
	public void onResume() {
		super.onResume();
		timeTracker.resume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt("save_indicate_cell_position", indicateCellPosition);
		outState.putInt("save_bottom_height", bottomHeight);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		containerView = view.findViewById(R.id.rl_container);
		indicateView = (DiscoveryIndicateView) view.findViewById(R.id.discovery_idv);
		editButton = (ImageView) view.findViewById(R.id.discovery_edit_iv);
		viewPager = (ViewPager) view.findViewById(R.id.discovery_vp);
		// A limit of 2 on either side keeps all three pages alive once they have been created, so
		// getRecycler can still find a page that is off screen.
		viewPager.setOffscreenPageLimit(2);
		initViewPager();
		initIndicateView();
		initEditButton();
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		// Passes visibility changes to the time tracker, which is also paused and resumed with the
		// fragment lifecycle.
		timeTracker.setVisible(isVisibleToUser);
		super.setUserVisibleHint(isVisibleToUser);
	}

	// 显示编辑按钮
	@Override
	public void reload() {
		// Slides in only when no animation exists yet, when the button is marked hidden, or when
		// the last animation has finished but left the button below rest; a show that is done or
		// under way is not restarted on every scroll event.
		if(translationAnimator == null || hidden || (!translationAnimator.isRunning() && editButton.getTranslationY() > 0)){
			animateTranslationY(0);
			hidden = false;
		}
	}

	// 隐藏编辑按钮
	@Override
	public void clearData() {
		// Mirror of reload, slid down by bottomMargin + editButtonHeight, e.g. 16 + 56 = 72 px,
		// and skipped while already hidden or hiding.
		if (translationAnimator == null || !hidden || (!translationAnimator.isRunning() && editButton.getTranslationY() == 0)) {
			animateTranslationY(bottomMargin + editButtonHeight);
			hidden = true;
		}
	}

	private class DiscoveryPagerAdapter extends BaseFragmentAdapter {

		public DiscoveryPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment createFragment(int position) {
			FragmentDiscoveryRecycler fragment = null;
			// Pages 0 and 1 share the plain list, and index 2 or higher gets the follow variant;
			// the position itself is passed on as the list type.
			switch (position){
				case 0:
					fragment = new FragmentDiscoveryRecycler();
					break;
				case 1:
					fragment = new FragmentDiscoveryRecycler();
					break;
				default:
					fragment = new FragmentDiscoveryRecyclerFollow();
					break;

			}
			//type, indicateHeight, bottomHeight
		fragment.setArguments(FragmentDiscoveryRecycler.newArguments(position, indicateHeight, bottomHeight));
			return fragment;
		}

		@Override
		public int getCount() {
			return 3;
		}
	}

	private class PageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrolled(int i, float v, int i1) {

		}

		@Override
		public void onPageSelected(int i) {
			// A page switch shows the edit button again, since the new list may have scrolled
			// differently.
			reload();
			indicateCellPosition = i;
			notifyPageSelected(i);
		}

		@Override
		public void onPageScrollStateChanged(int i) {

		}
	}

	private class EditOrLoginClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			// Logged-in users get the edit dialog; anyone else is sent to the login activity.
			if(UserSession.getInstance().isLoggedIn()){
				DialogFragmentEdit editDialog = DialogFragmentEdit.newInstance();
				editDialog.show(getActivity().getSupportFragmentManager(), "edit_article_tag");
			}else{
				Intent intent = new Intent(getActivity(), ActivityUserLogin.class);
				getActivity().startActivity(intent);
			}
		}
	}

	private class CellClickListener implements IndicateView.OnCellClickListener{
		@Override
		public void onCellClick(int position) {
			// Tapping the cell that is already selected scrolls that list to the top; taps on
			// other cells do nothing here.
			if(position == viewPager.getCurrentItem()){
				FragmentDiscoveryRecycler recycler = getRecycler(position);
				if(recycler != null) {
					recycler.scrollToTop();
				}
			}
		}
	}

	private class CellDoubleClickListener implements IndicateView.OnCellDoubleClickListener{
		@Override
		public void onCellDoubleClick(int position) {
			// A double tap refreshes the page at that position, whether or not it is the current
			// one.
			FragmentDiscoveryRecycler recycler = getRecycler(position);
			if(recycler != null){
				recycler.reload();
			}
		}
	}
}
