/*
 * Connects a FavoriteHolder to its inflated row. The constructor looks up each required view by
 * id, stores it in the holder's fields, and routes click and long click on the layout view to the
 * holder's handlers. unbind reverses all of it and may run only once per binding, since a second
 * call throws.
 */
package cn.elvetro.manga.md.adapter.favorite;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.elvetro.wbk.ui.R;

import com.facebook.drawee.view.SimpleDraweeView;

public class FavoriteAdapterDelegate$FavoriteHolder_ViewBinding implements Unbinder {
  private FavoriteAdapterDelegate.FavoriteHolder target;

  /**
   * Kept separately because unbind nulls target.layout but still has to detach both listeners from
   * this view.
   */
  private View layoutView;

  public FavoriteAdapterDelegate$FavoriteHolder_ViewBinding(final FavoriteAdapterDelegate.FavoriteHolder target,
      View source) {
    this.target = target;

    View view;
    // The description string only feeds the exception that Utils raises when the id is missing
    // from the row.
    view = Utils.findRequiredView(source, R.id.layout, "field 'layout', method 'onClickLayout', and method 'onLongClickLayout'");
    target.layout = view;
    layoutView = view;
    // The click is debounced: after one click, further clicks are dropped until a task posted to
    // the main thread re-enables them, so a quick double tap calls onClickLayout once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickLayout(v);
      }
    });
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        return target.onLongClickLayout(v);
      }
    });
    target.coverSdv = Utils.findRequiredViewAsType(source, R.id.cover, "field 'coverSdv'", SimpleDraweeView.class);
    target.newFlagView = Utils.findRequiredView(source, R.id.new_flag, "field 'newFlagView'");
    target.progressLayout = Utils.findRequiredView(source, R.id.parogress_layout, "field 'progressLayout'");
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.progress, "field 'progressBar'", ProgressBar.class);
    target.nameTv = Utils.findRequiredViewAsType(source, R.id.name, "field 'nameTv'", TextView.class);
    target.progressTextTv = Utils.findRequiredViewAsType(source, R.id.progress_text, "field 'progressTextTv'", TextView.class);
  }

  @Override
  public void unbind() {
    FavoriteAdapterDelegate.FavoriteHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.layout = null;
    target.coverSdv = null;
    target.newFlagView = null;
    target.progressLayout = null;
    target.progressBar = null;
    target.nameTv = null;
    target.progressTextTv = null;

    layoutView.setOnClickListener(null);
    layoutView.setOnLongClickListener(null);
    layoutView = null;
  }
}
