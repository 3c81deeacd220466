/*
 * Hosts a single recommendation child fragment under a top bar whose background fades in as the
 * child scrolls. The child reports its offset through onScrollChanged, which turns it into a 0 to
 * 1 progress against maxScrollOffset. refresh sets the bar alpha from that progress on every
 * event. reloadResource swaps the title color and bar background, and tells the activity's
 * ScrollListener, only when progress crosses 0.5. onCreate must size maxScrollOffset before scroll
 * events arrive. createView supplies the tab header for the main page, and visibility hints are
 * passed down to the child.
 */
package cn.elvetro.manga.md.fragment;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.ButterKnife;

import cn.elvetro.manga.md.fragment.recommend.FragmentRecommendV3;
import cn.elvetro.manga.util.DisplayUtil;
import cn.elvetro.manga.util.StatusBarUtils;
import cn.elvetro.wbk.ui.R;

public class FragmentPickedRecommend
  extends FragmentMainPage
  implements PositionListener
{
  /**
   * Pixel distance over which the bar goes from transparent to fully opaque. It stays 0 until
   * onCreate runs, and at 0 any non-negative scroll counts as full progress.
   */
  private int maxScrollOffset;
  /**
   * Scroll progress, clamped to the range 0 to 1. The 0.5 mark decides the opaque styling and the
   * search visibility.
   */
  private float currentScrollProgress;
  private View contentView;
  private View topHolderView;
  private View tabHeaderView;
  private TextView tabTitleView;
  private FragmentRecommend.ScrollListener scrollListener;
  private FragmentRecommendV3 sonFragment;
  
  private void initViews(View view)
  {
    ButterKnife.bind(this, view);
    // The header may already exist from createView. ensureTabHeader inflates it only once, so both
    // entry points share one view.
    ensureTabHeader(LayoutInflater.from(getContext()), null);
    this.topHolderView = view.findViewById(R.id.top_holder);
    FragmentManager fragmentManager = getChildFragmentManager();
    if (this.sonFragment == null)
    {
      // After the fragment is recreated, the fragment manager may already hold the child under its
      // tag. Reusing it avoids creating a second instance.
      this.sonFragment = ((FragmentRecommendV3)fragmentManager.findFragmentByTag(FragmentRecommendV3.CLASS_NAME));
      if (this.sonFragment == null) {
        this.sonFragment = FragmentRecommendV3.newInstance(0, this);
      }
    }
    // A child that is already added, for example one restored by the manager, must not be added
    // again.
    if (!this.sonFragment.isAdded()) {
      fragmentManager.beginTransaction().add(R.id.recommend_view_fragment, this.sonFragment, FragmentRecommendV3.CLASS_NAME).commit();
    }
  }
  
  private void dispatchVisibility(boolean visible)
  {
    if ((this.sonFragment != null) && ((this.sonFragment instanceof cn.elvetro.manga.md.fragment.ToggleListener))) {
      this.sonFragment.onParentVisibilityChanged(visible);
    }
  }
  
  // True when the progress crosses the half-way mark in either direction.
  private boolean changeTabStatus(float previous, float current)
  {
    return ((previous >= 0.5F) && (current < 0.5F)) || ((previous < 0.5F) && (current >= 0.5F));
  }
  
  private void ensureTabHeader(LayoutInflater inflater, ViewGroup parent)
  {
    if (this.tabHeaderView == null)
    {
      this.tabHeaderView = inflater.inflate(R.layout.item_main_tab_recommed_old, parent, false);
      this.tabTitleView = ((TextView)this.tabHeaderView.findViewById(R.id.title));
      this.tabTitleView.setText(R.string.manga_picked);
    }
  }
  
  private void refresh()
  {
    Drawable background = this.topHolderView.getBackground();
    if (background != null) {
      // Alpha follows progress linearly, for example 0.4 gives (int)(255 * 0.4) = 102.
      background.setAlpha((int)(255.0F * this.currentScrollProgress));
    }
  }
  
  private void reloadResource()
  {
    // The same 0.5 threshold as changeTabStatus and isSearchVisible, so the bar styling and search
    // visibility switch together.
    boolean opaque = this.currentScrollProgress >= 0.5F;
    this.tabTitleView.setTextColor(getResources().getColor(opaque ? R.color.text_schedule_tab : R.color.bg_main));
    this.topHolderView.setBackgroundResource(opaque ? R.drawable.bg_top_bar : R.color.bg_main_recommend_top_bar);
    if (this.scrollListener != null) {
      this.scrollListener.onVisibilityChanged(opaque);
    }
  }
  
  @Override
  public View createView(LayoutInflater inflater, ViewGroup parent)
  {
    ensureTabHeader(inflater, parent);
    return this.tabHeaderView;
  }
  
  @Override
  public void loadData() {}
  
  @Override
  public void onScrollChanged(int index, int scrollY)
  {
    float previous = this.currentScrollProgress;
    // For example, with maxScrollOffset 500 a scrollY of 200 gives 0.4, a scrollY of 600 clamps to
    // 1, and a negative scrollY clamps to 0.
    if (scrollY >= this.maxScrollOffset) {
      this.currentScrollProgress = 1.0F;
    } else if (scrollY <= 0) {
      this.currentScrollProgress = 0.0F;
    } else {
      this.currentScrollProgress = (scrollY * 1.0F / this.maxScrollOffset);
    }
    // Resources are reloaded only on a crossing, for example 0.4 to 0.6, and not from 0.6 to 0.7.
    // The alpha is still refreshed on every event.
    if (changeTabStatus(previous, this.currentScrollProgress)) {
      reloadResource();
    }
    refresh();
  }
  
  @Override
  public void onTabReselected()
  {
    if (this.sonFragment != null) {
      this.sonFragment.scrollToTop();
    }
  }
  
  @Override
  public boolean isSearchVisible()
  {
    return this.currentScrollProgress >= 0.5F;
  }
  
  @Override
  public void onAttach(Context context)
  {
    super.onAttach(context);
    // The hosting activity receives opaque/transparent changes only if it implements the recommend
    // ScrollListener. Otherwise the listener stays null and reloadResource skips it.
    if ((context != null) && ((context instanceof FragmentRecommend.ScrollListener))) {
      this.scrollListener = ((FragmentRecommend.ScrollListener)context);
    }
  }
  
  @Override
  public void onAttachFragment(Fragment fragment)
  {
    super.onAttachFragment(fragment);
    // The child wires its scroll callback here, on attach, so the callback is in place even for a
    // child restored by the fragment manager.
    if ((fragment instanceof FragmentRecommendV3)) {
      ((FragmentRecommendV3)fragment).setScrollCallback(this);
    }
    if (fragment.getArguments() != null) {
      this.sonFragment = ((FragmentRecommendV3)fragment);
    }
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    int statusBarHeight = StatusBarUtils.getStatusBarHeight(getContext());
    int topBarHeight = getResources().getDimensionPixelSize(R.dimen.topbar_height);
    // From API 19 the status bar height is added to the top bar height.
    int topOffset = Build.VERSION.SDK_INT >= 19 ? topBarHeight + statusBarHeight : topBarHeight;
    // For example, a 1080 px wide screen gives 720, and with a 144 px bar and 72 px status bar the
    // offset is 720 - 216 = 504.
    this.maxScrollOffset = ((int)(DisplayUtil.getScreenWidth(getContext()) / 1.5F) - topOffset);
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    // The content view is cached and returned again, so initViews and the child transaction run
    // only once per fragment instance.
    if (this.contentView == null)
    {
      this.contentView = inflater.inflate(R.layout.fragment_recommend_old, container, false);
      initViews(this.contentView);
    }
    return this.contentView;
  }
  
  @Override
  public void onViewCreated(View view, Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);
  }
  
  @Override
  public void setUserVisibleHint(boolean isVisibleToUser)
  {
    super.setUserVisibleHint(isVisibleToUser);
    // The child gets the same hint, then dispatchVisibility separately tells it about the parent's
    // visibility.
    if (this.sonFragment != null) {
      this.sonFragment.setUserVisibleHint(isVisibleToUser);
    }
    dispatchVisibility(isVisibleToUser);
  }
}
