/*
 * Connects a HistoryHolder to its row. The constructor stores the layout, cover and name views in
 * the holder and sends debounced clicks on the layout to onClickLayout. unbind clears those fields
 * and the listener, and throws if called a second time.
 */
package cn.elvetro.manga.md.adapter.favorite;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.elvetro.wbk.ui.R;

import com.facebook.drawee.view.SimpleDraweeView;

public class HistoryAdapterDelegate$HistoryHolder_ViewBinding implements Unbinder {
  private HistoryAdapterDelegate.HistoryHolder target;

  /**
   * Held so that unbind can remove the click listener after target.layout has been nulled.
   */
  private View layoutView;

  public HistoryAdapterDelegate$HistoryHolder_ViewBinding(final HistoryAdapterDelegate.HistoryHolder target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.layout, "field 'layout' and method 'onClickLayout'");
    target.layout = view;
    layoutView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickLayout(v);
      }
    });
    // findRequiredViewAsType also checks the view's class and fails with the quoted field name on
    // a mismatch.
    target.coverSdv = Utils.findRequiredViewAsType(source, R.id.cover, "field 'coverSdv'", SimpleDraweeView.class);
    target.nameTv = Utils.findRequiredViewAsType(source, R.id.name, "field 'nameTv'", TextView.class);
  }

  @Override
  public void unbind() {
    HistoryAdapterDelegate.HistoryHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.layout = null;
    target.coverSdv = null;
    target.nameTv = null;

    layoutView.setOnClickListener(null);
    layoutView = null;
  }
}
