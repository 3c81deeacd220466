/*
 * Connects the fragment's swipeRefreshLayout and recyclerView fields to views found by id under
 * the source view, each of which must exist with the stated type. unbind clears both fields and
 * may run only once, because target is dropped first and a second call throws.
 */
package cn.elvetro.manga.md.fragment;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import cn.elvetro.wbk.ui.R;

public class FragmentFunctionAndCategories_ViewBinding implements Unbinder {
  private FragmentFunctionAndCategories target;

  public FragmentFunctionAndCategories_ViewBinding(FragmentFunctionAndCategories target,
      View source) {
    this.target = target;

    target.swipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.swipe_refresh_layout, "field 'swipeRefreshLayout'", SwipeRefreshLayout.class);
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'recyclerView'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    FragmentFunctionAndCategories target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Dropping target before clearing the fields makes any repeated unbind call fail the check
    // above.
    this.target = null;

    target.swipeRefreshLayout = null;
    target.recyclerView = null;
  }
}
