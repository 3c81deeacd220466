/*
 * Hosts a ViewPager of up to two child pages, recommendations and game center, with a tab strip
 * and underline indicator in a header view, under a top bar whose background fades in with
 * scrolling. Each child reports its scroll through onScrollChanged(index, scrollY), and the
 * progress is kept per page against maxScrollOffset. refresh applies the current page's alpha.
 * reloadResource recolors the tabs, indicator and bar, and notifies the activity's ScrollListener,
 * when the progress crosses 0.5 or the page changes. While the user swipes, PageChangeListener
 * blends the alpha between neighboring pages. onCreate must run before the views are built,
 * because it sets pageCount and sizes the per-page progress array.
 */
package cn.elvetro.manga.md.fragment;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import cn.elvetro.common.widget.UnderlinePageIndicator;
import cn.elvetro.manga.logic.ChannelInfo;
import cn.elvetro.manga.logic.SettingsPrefs;
import cn.elvetro.manga.md.fragment.recommend.FragmentRecommendV4;
import cn.elvetro.manga.util.DisplayUtil;
import cn.elvetro.manga.util.StatusBarUtils;
import cn.elvetro.wbk.ui.R;

public class FragmentRecommend
  extends FragmentMainPage
  implements PositionListener
{
  /**
   * Titles indexed by page position. addTabs reads only the first pageCount entries.
   */
  public static final int[] tabTitles = { R.string.recommend, R.string.game };
  LinearLayout game_tab_group;
  UnderlinePageIndicator indicator;
  private int maxScrollOffset;
  /**
   * Holds one progress value per page, from 0 to 1, so each page keeps its own fade when the user
   * switches back to it.
   */
  private float[] currentScrollProgress;
  private View contentView;
  private View topHolderView;
  private View tabHeaderView;
  private ScrollListener scrollListener;
  @BindView(R.id.recommend_view_pager)
  ViewPager viewPager;
  /**
   * Starts at 2 and may drop to 1 in onCreate. The pages array below is sized before that change.
   */
  public int pageCount = 2;
  private int selectedIndex = 0;
  /**
   * Sized at construction, while pageCount is still 2, so slots 0 and 1 always exist for
   * onAttachFragment and getItem.
   */
  private Fragment[] pages = new Fragment[this.pageCount];
  private TabClickListener tabClickListener = new TabClickListener();
  
  private void setTabSelected(int index, boolean selected)
  {
    // The tab group's children are the tabs added in order by addTabs, so a child index equals a
    // page index.
    this.game_tab_group.getChildAt(index).setSelected(selected);
  }
  
  private void initViews(View view)
  {
    ButterKnife.bind(this, view);
    ensureTabHeader(LayoutInflater.from(getContext()), null);
    // Depends on game_tab_group from ensureTabHeader and on pageCount from onCreate.
    addTabs();
    this.viewPager.setAdapter(new RecommendPagerAdapter(getChildFragmentManager()));
    this.indicator.setViewPager(this.viewPager, this.selectedIndex);
    this.indicator.setOnPageChangeListener(new PageChangeListener());
    this.topHolderView = view.findViewById(R.id.top_holder);
  }
  
  private void dispatchVisibility(boolean visible)
  {
    if (this.viewPager != null)
    {
      int current = this.viewPager.getCurrentItem();
      if ((this.pages != null) && (this.pages[current] != null) && ((this.pages[current] instanceof cn.elvetro.manga.md.fragment.ToggleListener))) {
        ((cn.elvetro.manga.md.fragment.ToggleListener)this.pages[current]).onParentVisibilityChanged(visible);
      }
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
      this.tabHeaderView = inflater.inflate(R.layout.item_main_tab_recommend, parent, false);
      this.game_tab_group = ((LinearLayout)this.tabHeaderView.findViewById(R.id.recommend_tab_layout));
      this.indicator = ((UnderlinePageIndicator)this.tabHeaderView.findViewById(R.id.recommend_indicator));
    }
  }
  
  private void addTabs()
  {
    for (int i = 0; i < this.pageCount; i++)
    {
      // Each tab is tagged with its page index, which TabClickListener reads back to pick the
      // page.
      View tab = LayoutInflater.from(getContext()).inflate(R.layout.item_recommend_tab, this.game_tab_group, false);
      tab.setTag(Integer.valueOf(i));
      tab.setOnClickListener(this.tabClickListener);
      if (this.selectedIndex == i) {
        tab.setSelected(true);
      }
      ((TextView)tab.findViewById(R.id.name)).setText(tabTitles[i]);
      this.game_tab_group.addView(tab);
    }
  }
  
  private void updatePageCount()
  {
    // Only the single recommendation page is shown when the channel is a no-game channel and the
    // game tab setting is off. Otherwise both pages are shown.
    if ((ChannelInfo.isNoGameChannel()) && (!SettingsPrefs.getInstance().isShowGameTab(getContext()))) {
      this.pageCount = 1;
    } else {
      this.pageCount = 2;
    }
  }
  
  private void refresh()
  {
    Drawable background = this.topHolderView.getBackground();
    if (background != null) {
      // The alpha uses the progress of the current page only, even when the scroll event came from
      // another page.
      background.setAlpha((int)(255.0F * this.currentScrollProgress[this.viewPager.getCurrentItem()]));
    }
  }
  
  private void reloadResource()
  {
    boolean opaque = this.currentScrollProgress[this.viewPager.getCurrentItem()] >= 0.5F;
    // Only children whose own class is TextView are recolored. The opaque state uses a color state
    // list, so selected tabs still differ.
    for (int i = 0; i < this.game_tab_group.getChildCount(); i++)
    {
      View child = this.game_tab_group.getChildAt(i);
      if ((child instanceof TextView))
      {
        if (opaque) {
          ((TextView)child).setTextColor(getResources().getColorStateList(R.color.text_schedule_tab));
        } else {
          ((TextView)child).setTextColor(getResources().getColor(R.color.text_embed));
        }
      }
    }
    this.indicator.setSelectedColor(getResources().getColor(opaque ? R.color.primary_1 : R.color.bg_main));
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
    // The index from the child selects its own progress slot, and it must be below pageCount.
    float previous = this.currentScrollProgress[index];
    if (scrollY >= this.maxScrollOffset) {
      this.currentScrollProgress[index] = 1.0F;
    } else if (scrollY <= 0) {
      this.currentScrollProgress[index] = 0.0F;
    } else {
      this.currentScrollProgress[index] = (scrollY * 1.0F / this.maxScrollOffset);
    }
    // For example, page 0 going from 0.4 to 0.6 restyles the bar, and a later move from 0.6 to 0.8
    // only changes the alpha.
    if (changeTabStatus(previous, this.currentScrollProgress[index])) {
      reloadResource();
    }
    refresh();
  }
  
  @Override
  public void onTabReselected()
  {
    // Reselecting the main tab scrolls the recommendation page to the top, or reloads the game
    // list if the game page is showing.
    int current = this.viewPager.getCurrentItem();
    if ((this.pages != null) && (this.pages[current] != null))
    {
      Fragment fragment = this.pages[current];
      if ((fragment instanceof FragmentRecommendV4)) {
        ((FragmentRecommendV4)fragment).scrollToTop();
      } else if ((fragment instanceof FragmentGameCenter)) {
        ((FragmentGameCenter)fragment).reloadList();
      }
    }
  }
  
  @Override
  public boolean isSearchVisible()
  {
    return this.currentScrollProgress[this.viewPager.getCurrentItem()] >= 0.5F;
  }
  
  @Override
  public void onAttach(Context context)
  {
    super.onAttach(context);
    if ((context != null) && ((context instanceof ScrollListener))) {
      this.scrollListener = ((ScrollListener)context);
    }
  }
  
  @Override
  public void onAttachFragment(Fragment fragment)
  {
    super.onAttachFragment(fragment);
    if ((fragment instanceof FragmentRecommendV4)) {
      ((FragmentRecommendV4)fragment).setScrollCallback(this);
    } else if ((fragment instanceof FragmentGameCenter)) {
      ((FragmentGameCenter)fragment).setScrollListener(this);
    }
    // After the fragment is recreated, the children come back through the fragment manager. Their
    // recommend_child_index argument puts them back in their pages slot, so getItem will not build
    // duplicates.
    Bundle arguments = fragment.getArguments();
    if (arguments != null)
    {
      int index = arguments.getInt("recommend_child_index", -1);
      if ((index >= 0) && (index <= 1)) {
        this.pages[index] = fragment;
      }
    }
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    updatePageCount();
    int statusBarHeight = StatusBarUtils.getStatusBarHeight(getContext());
    int topBarHeight = getResources().getDimensionPixelSize(R.dimen.topbar_height);
    int topOffset = Build.VERSION.SDK_INT >= 19 ? topBarHeight + statusBarHeight : topBarHeight;
    // For example, a 1080 px wide screen gives 720, minus a 144 px bar and a 72 px status bar (API
    // 19 and later), which leaves 504.
    this.maxScrollOffset = ((int)(DisplayUtil.getScreenWidth(getContext()) / 1.5F) - topOffset);
    // Sized after updatePageCount, so it has one slot per shown page.
    this.currentScrollProgress = new float[this.pageCount];
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    if (this.contentView == null)
    {
      this.contentView = inflater.inflate(R.layout.fragment_recommend, container, false);
      initViews(this.contentView);
    }
    return this.contentView;
  }
  
  @Override
  public void setUserVisibleHint(boolean isVisibleToUser)
  {
    super.setUserVisibleHint(isVisibleToUser);
    dispatchVisibility(isVisibleToUser);
  }
  
  private class TabClickListener
    implements View.OnClickListener
  {
    @Override
    public void onClick(View view)
    {
      // The tag was set to an Integer in addTabs. Tapping the already shown tab does nothing.
      int index = ((Integer)view.getTag()).intValue();
      if (index != FragmentRecommend.this.viewPager.getCurrentItem()) {
        FragmentRecommend.this.viewPager.setCurrentItem(index, true);
      }
    }
  }
  
  private class PageChangeListener
    implements ViewPager.OnPageChangeListener
  {
    @Override
    public void onPageScrollStateChanged(int state) {}
    
    // Blends the top bar alpha between the two pages while swiping.
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {
      // For example, at position 0 with offset 0.25, progress 1 on page 0 and 0 on page 1 gives
      // 0.75, which is alpha 191. The last page has no neighbor, so it is skipped.
      int next = position + 1;
      if (next < FragmentRecommend.this.pageCount)
      {
        float progress = FragmentRecommend.this.currentScrollProgress[position];
        progress += positionOffset * (FragmentRecommend.this.currentScrollProgress[next] - FragmentRecommend.this.currentScrollProgress[position]);
        Drawable background = FragmentRecommend.this.topHolderView.getBackground();
        if (background != null) {
          background.setAlpha((int)(255.0F * progress));
        }
      }
    }
    
    @Override
    public void onPageSelected(int position)
    {
      // The new tab is selected before the old one is cleared, then selectedIndex is updated for
      // the next change.
      FragmentRecommend.this.setTabSelected(position, true);
      FragmentRecommend.this.setTabSelected(FragmentRecommend.this.selectedIndex, false);
      FragmentRecommend.this.selectedIndex = position;
      // The restyle follows the new page's own progress.
      FragmentRecommend.this.reloadResource();
    }
  }
  
  private class RecommendPagerAdapter
    extends FragmentPagerAdapter
  {
    public RecommendPagerAdapter(FragmentManager fragmentManager)
    {
      super(fragmentManager);
    }
    
    @Override
    public int getCount()
    {
      return FragmentRecommend.this.pageCount;
    }
    
    @Override
    public Fragment getItem(int position)
    {
      // FragmentPagerAdapter calls getItem only when the manager has no fragment for the position,
      // and the pages check also reuses fragments restored in onAttachFragment. A new page is told
      // the parent's current visibility right away.
      if (FragmentRecommend.this.pages[position] == null)
      {
        if (position == 0) {
          FragmentRecommend.this.pages[position] = FragmentRecommendV4.newInstance(0, FragmentRecommend.this);
        } else if (position == 1) {
          FragmentRecommend.this.pages[position] = FragmentGameCenter.newInstance(1, FragmentRecommend.this);
        }
        ((cn.elvetro.manga.md.fragment.ToggleListener)FragmentRecommend.this.pages[position]).onParentVisibilityChanged(FragmentRecommend.this.getUserVisibleHint());
      }
      return FragmentRecommend.this.pages[position];
    }
  }
  
  /**
   * Implemented by the hosting activity. It receives true when the top bar turns opaque and false
   * when it turns transparent again.
   */
  public interface ScrollListener
  {
    void onVisibilityChanged(boolean visible);
  }
}
