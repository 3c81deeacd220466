/*
 * Binds FragmentDailyManga's swipeRefreshLayout and recyclerView fields to views found by id in
 * the given root, failing if either id is missing or has the wrong type. unbind nulls both fields
 * and may run only once; a second call throws IllegalStateException.
 */
package cn.elvetro.manga.md.fragment;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import cn.elvetro.wbk.ui.R;

public class FragmentDailyManga_ViewBinding implements Unbinder {
  private FragmentDailyManga target;

  public FragmentDailyManga_ViewBinding(FragmentDailyManga target, View source) {
    this.target = target;

    target.swipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.swipe_refresh_layout, "field 'swipeRefreshLayout'", SwipeRefreshLayout.class);
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'recyclerView'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    FragmentDailyManga target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.swipeRefreshLayout = null;
    target.recyclerView = null;
  }
}
