/*
 * Connects a TitleHolder to its row. The constructor fills the space, title, empty, name and more
 * fields, and gives only the more view a debounced click handler that calls onClickMore. unbind
 * nulls the fields, removes that handler, and throws on a repeat call.
 */
package cn.elvetro.manga.md.adapter.favorite;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.elvetro.wbk.ui.R;

public class TitleAdapterDelegate$TitleHolder_ViewBinding implements Unbinder {
  private TitleAdapterDelegate.TitleHolder target;

  /**
   * Kept apart from target.moreTv so that unbind can still detach the listener after nulling the
   * field.
   */
  private View moreView;

  public TitleAdapterDelegate$TitleHolder_ViewBinding(final TitleAdapterDelegate.TitleHolder target, View source) {
    this.target = target;

    View view;
    target.spaceLayout = Utils.findRequiredView(source, R.id.space_layout, "field 'spaceLayout'");
    target.titleLayout = Utils.findRequiredView(source, R.id.title_layout, "field 'titleLayout'");
    target.emptyLayout = Utils.findRequiredView(source, R.id.empty_layout, "field 'emptyLayout'");
    target.nameTv = Utils.findRequiredViewAsType(source, R.id.name, "field 'nameTv'", TextView.class);
    view = Utils.findRequiredView(source, R.id.more, "field 'moreTv' and method 'onClickMore'");
    // The view is fetched once as a plain View for the listener and then cast to TextView for the
    // field, with the cast checked against the description.
    target.moreTv = Utils.castView(view, R.id.more, "field 'moreTv'", TextView.class);
    moreView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickMore(v);
      }
    });
  }

  @Override
  public void unbind() {
    TitleAdapterDelegate.TitleHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.spaceLayout = null;
    target.titleLayout = null;
    target.emptyLayout = null;
    target.nameTv = null;
    target.moreTv = null;

    moreView.setOnClickListener(null);
    moreView = null;
  }
}
