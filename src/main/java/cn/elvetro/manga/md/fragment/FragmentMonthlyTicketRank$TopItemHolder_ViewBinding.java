/*
 * Binds the four views of one top-three cell to a TopItemHolder, and routes debounced clicks on
 * the cell's layout to the holder's onMangaClick. unbind() nulls those fields and detaches the
 * listener.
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

public class FragmentMonthlyTicketRank$TopItemHolder_ViewBinding implements Unbinder {
  private FragmentMonthlyTicketRank.TopItemHolder target;

  /**
   * This field is kept so that unbind can remove the click listener from the same view it was set
   * on.
   */
  private View layoutView;

  public FragmentMonthlyTicketRank$TopItemHolder_ViewBinding(final FragmentMonthlyTicketRank.TopItemHolder target,
      View source) {
    this.target = target;

    View view;
    // findRequiredView fails if the cell layout has no view with this id, and the description
    // names what was expected.
    view = Utils.findRequiredView(source, R.id.layout, "field 'layout' and method 'onMangaClick'");
    target.layout = Utils.castView(view, R.id.layout, "field 'layout'", ViewGroup.class);
    layoutView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onMangaClick(v);
      }
    });
    target.cover = Utils.findRequiredViewAsType(source, R.id.cover, "field 'cover'", SimpleDraweeView.class);
    target.name = Utils.findRequiredViewAsType(source, R.id.name, "field 'name'", TextView.class);
    target.lastUpdate = Utils.findRequiredViewAsType(source, R.id.update, "field 'lastUpdate'", TextView.class);
  }

  @Override
  public void unbind() {
    FragmentMonthlyTicketRank.TopItemHolder target = this.target;
    // Bindings can be cleared only once; a repeat call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.layout = null;
    target.cover = null;
    target.name = null;
    target.lastUpdate = null;

    // Removing the listener releases the anonymous listener and, with it, the holder it captured.
    layoutView.setOnClickListener(null);
    layoutView = null;
  }
}
