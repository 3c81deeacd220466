/*
 * Connects a FacHolder to its three container views and disconnects it again. The constructor
 * looks up functionContainer, enterContainer and tagContainer by id under the source view, and
 * each lookup requires a view of the stated type. unbind nulls all three fields and may run only
 * once, because a second call finds target already null and throws.
 */
package cn.elvetro.manga.md.fragment;

import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import cn.elvetro.manga.md.widget.SpreadFlowLayout;
import cn.elvetro.wbk.ui.R;

public class FragmentFunctionAndCategories$FacHolder_ViewBinding implements Unbinder {
  private FragmentFunctionAndCategories.FacHolder target;

  public FragmentFunctionAndCategories$FacHolder_ViewBinding(FragmentFunctionAndCategories.FacHolder target,
      View source) {
    this.target = target;

    target.functionContainer = Utils.findRequiredViewAsType(source, R.id.function_container, "field 'functionContainer'", LinearLayout.class);
    target.enterContainer = Utils.findRequiredViewAsType(source, R.id.enter_container, "field 'enterContainer'", LinearLayout.class);
    target.tagContainer = Utils.findRequiredViewAsType(source, R.id.tag_container, "field 'tagContainer'", SpreadFlowLayout.class);
  }

  @Override
  public void unbind() {
    FragmentFunctionAndCategories.FacHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Target is dropped before the fields are cleared, so any later unbind call fails the null
    // check above.
    this.target = null;

    target.functionContainer = null;
    target.enterContainer = null;
    target.tagContainer = null;
  }
}
