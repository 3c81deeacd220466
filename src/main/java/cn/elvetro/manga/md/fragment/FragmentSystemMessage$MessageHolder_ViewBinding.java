/*
 * Connects a MessageHolder to its item view through ButterKnife. The constructor looks up five
 * child views by id into the holder's fields and routes clicks and long clicks on the layout view
 * to the holder's handlers. unbind releases all of it and may run only once: a second call throws
 * because target is already null.
 */
package cn.elvetro.manga.md.fragment;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.elvetro.wbk.ui.R;

public class FragmentSystemMessage$MessageHolder_ViewBinding implements Unbinder {
  private FragmentSystemMessage.MessageHolder target;

  /**
   * Kept so unbind can remove both listeners from the same view they were set on.
   */
  private View layoutView;

  public FragmentSystemMessage$MessageHolder_ViewBinding(final FragmentSystemMessage.MessageHolder target,
      View source) {
    this.target = target;

    View view;
    target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
    target.newFlag = Utils.findRequiredViewAsType(source, R.id.new_flag, "field 'newFlag'", ImageView.class);
    target.time = Utils.findRequiredViewAsType(source, R.id.time, "field 'time'", TextView.class);
    target.content = Utils.findRequiredViewAsType(source, R.id.content, "field 'content'", TextView.class);
    target.click = Utils.findRequiredViewAsType(source, R.id.click, "field 'click'", TextView.class);
    // findRequiredView throws when the id is absent, so every item layout bound here must contain
    // a layout view.
    view = Utils.findRequiredView(source, R.id.layout, "method 'onClickLayout' and method 'onLongClickLayout'");
    layoutView = view;
    // The debouncing listener drops rapid repeat taps, so a quick double tap runs onClickLayout
    // once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickLayout(v);
      }
    });
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        // The holder's return value decides whether the long press is consumed.
        return target.onLongClickLayout(v);
      }
    });
  }

  @Override
  public void unbind() {
    FragmentSystemMessage.MessageHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields so a repeated unbind fails at the check above.
    this.target = null;

    target.title = null;
    target.newFlag = null;
    target.time = null;
    target.content = null;
    target.click = null;

    layoutView.setOnClickListener(null);
    layoutView.setOnLongClickListener(null);
    layoutView = null;
  }
}
