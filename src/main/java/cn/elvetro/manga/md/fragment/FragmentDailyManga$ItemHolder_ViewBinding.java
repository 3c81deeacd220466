/*
 * Connects a FragmentDailyManga.ItemHolder to its row view with ButterKnife. The constructor finds
 * the layout, image, name, update and desc views by id, casts each to its field's type and stores
 * it. It also gives the layout a debouncing click listener that calls onClickLayout. unbind
 * reverses this by nulling the fields and removing the listener, and it may run only once.
 */
package cn.elvetro.manga.md.fragment;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.elvetro.wbk.ui.R;

import com.facebook.drawee.view.SimpleDraweeView;

public class FragmentDailyManga$ItemHolder_ViewBinding implements Unbinder {
  private FragmentDailyManga.ItemHolder target;

  /**
   * Kept so unbind can remove the click listener from the same view.
   */
  private View layoutView;

  public FragmentDailyManga$ItemHolder_ViewBinding(final FragmentDailyManga.ItemHolder target,
      View source) {
    this.target = target;

    View view;
    // The description string names the field and method in the error raised if the id is missing.
    view = Utils.findRequiredView(source, R.id.layout, "field 'layout' and method 'onClickLayout'");
    target.layout = Utils.castView(view, R.id.layout, "field 'layout'", LinearLayout.class);
    layoutView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClickLayout(Utils.castParam(clicked, "doClick", 0, "onClickLayout", 0, LinearLayout.class));
      }
    });
    target.image = Utils.findRequiredViewAsType(source, R.id.image, "field 'image'", SimpleDraweeView.class);
    target.name = Utils.findRequiredViewAsType(source, R.id.name, "field 'name'", TextView.class);
    target.update = Utils.findRequiredViewAsType(source, R.id.update, "field 'update'", TextView.class);
    target.desc = Utils.findRequiredViewAsType(source, R.id.desc, "field 'desc'", TextView.class);
  }

  @Override
  public void unbind() {
    FragmentDailyManga.ItemHolder target = this.target;
    // A second unbind throws, because target was nulled the first time.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.layout = null;
    target.image = null;
    target.name = null;
    target.update = null;
    target.desc = null;

    layoutView.setOnClickListener(null);
    layoutView = null;
  }
}
