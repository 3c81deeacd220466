/*
 * Sets FragmentRecommend's view pager from the inflated root view. unbind clears the target and
 * the pager a single time, and throws IllegalStateException if called again.
 */
package cn.elvetro.manga.md.fragment;

import android.support.v4.view.ViewPager;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import cn.elvetro.wbk.ui.R;

public class FragmentRecommend_ViewBinding
  implements Unbinder
{
  private FragmentRecommend target;
  
  public FragmentRecommend_ViewBinding(FragmentRecommend target, View source)
  {
    this.target = target;
    target.viewPager = Utils.findRequiredViewAsType(source, R.id.recommend_view_pager, "field 'viewPager'", ViewPager.class);
  }
  
  @Override
  public void unbind()
  {
    FragmentRecommend bound = this.target;
    // A null target means the bindings were already cleared by an earlier unbind.
    if (bound == null) {
      throw new IllegalStateException("Bindings already cleared.");
    }
    this.target = null;
    bound.viewPager = null;
  }
}
