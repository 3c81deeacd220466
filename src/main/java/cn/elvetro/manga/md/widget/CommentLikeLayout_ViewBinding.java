/*
 * Connects CommentLikeLayout's annotated fields and click method to the views under a source view.
 * The constructor assigns both view fields and sends debounced clicks on the like layout to
 * onClickLayout. unbind clears those fields and the click listener, and can run only once.
 */
package cn.elvetro.manga.md.widget;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.elvetro.wbk.ui.R;

public class CommentLikeLayout_ViewBinding implements Unbinder {
  private CommentLikeLayout target;

  private View likeLayoutView;

  public CommentLikeLayout_ViewBinding(final CommentLikeLayout target, View source) {
    this.target = target;

    View view;
    // Each required lookup fails with an exception naming the field if the id is missing or the
    // view has the wrong type.
    target.likeIconIv = Utils.findRequiredViewAsType(source, R.id.like_icon, "field 'likeIconIv'", ImageView.class);
    target.likeNumTv = Utils.findRequiredViewAsType(source, R.id.like_num, "field 'likeNumTv'", TextView.class);
    view = Utils.findRequiredView(source, R.id.like_layout, "method 'onClickLayout'");
    likeLayoutView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClickLayout(clicked);
      }
    });
  }

  @Override
  public void unbind() {
    CommentLikeLayout target = this.target;
    // A second unbind finds target already null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.likeIconIv = null;
    target.likeNumTv = null;

    // The view reference was kept in the constructor so its listener can be removed here.
    likeLayoutView.setOnClickListener(null);
    likeLayoutView = null;
  }
}
