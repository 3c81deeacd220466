/*
 * Binds each view of a landscape rank row to a field of its LandscapeHolder, and routes debounced
 * clicks on the row's layout view to the holder's onMangaClick. unbind() reverses this: it nulls
 * every bound field and detaches the click listener.
 */
package cn.elvetro.manga.md.fragment;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.elvetro.wbk.ui.R;

import com.facebook.drawee.view.SimpleDraweeView;

public class FragmentMonthlyTicketRank$LandscapeHolder_ViewBinding implements Unbinder {
  private FragmentMonthlyTicketRank.LandscapeHolder target;

  /**
   * The layout view is kept here so that unbind can still detach its click listener after the
   * holder's fields have been nulled.
   */
  private View layoutView;

  public FragmentMonthlyTicketRank$LandscapeHolder_ViewBinding(FragmentMonthlyTicketRank.LandscapeHolder target,
      View source) {
    this.target = target;

    View view;
    // If the id is absent, findRequiredView fails with an error that uses this description to name
    // the field and method that needed it.
    view = Utils.findRequiredView(source, R.id.layout, "field 'layout' and method 'onMangaClick'");
    target.layout = Utils.castView(view, R.id.layout, "field 'layout'", ViewGroup.class);
    layoutView = view;
    // The listener is debounced, so taps that come too close together produce a single
    // onMangaClick call.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onMangaClick(v);
      }
    });
    target.cover = Utils.findRequiredViewAsType(source, R.id.cover, "field 'cover'", SimpleDraweeView.class);
    target.name = Utils.findRequiredViewAsType(source, R.id.name, "field 'name'", TextView.class);
    target.author = Utils.findRequiredViewAsType(source, R.id.author, "field 'author'", TextView.class);
    target.lastUpdate = Utils.findRequiredViewAsType(source, R.id.update, "field 'lastUpdate'", TextView.class);
    target.rank = Utils.findRequiredViewAsType(source, R.id.rank, "field 'rank'", TextView.class);
  }

  @Override
  public void unbind() {
    FragmentMonthlyTicketRank.LandscapeHolder target = this.target;
    // A second unbind call throws instead of doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.layout = null;
    target.cover = null;
    target.name = null;
    target.author = null;
    target.lastUpdate = null;
    target.rank = null;

    // Clearing the listener drops the anonymous listener, which still holds a reference to the
    // holder.
    layoutView.setOnClickListener(null);
    layoutView = null;
  }
}
