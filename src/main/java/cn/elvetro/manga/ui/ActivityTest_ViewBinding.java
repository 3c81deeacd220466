/*
 * Wires ActivityTest's toolbar field and its two button handlers, and undoes that wiring on
 * unbind.
 */
package cn.elvetro.manga.ui;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class ActivityTest_ViewBinding implements Unbinder {
  private ActivityTest target;

  private View watchWebPageBtn;

  private View mangaPreviewBtn;

  /**
   * Each lookup throws if the view is missing from the layout. The debouncing listeners ignore
   * clicks that arrive in quick succession and cast the clicked view to Button before calling the
   * handler.
   */
  public ActivityTest_ViewBinding(ActivityTest target, View source) {
    this.target = target;

    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    View view;
    view = Utils.findRequiredView(source, R.id.btn_1, "method 'onClickWatchWebPage'");
    watchWebPageBtn = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickWatchWebPage(Utils.castParam(p0, "doClick", 0, "onClickWatchWebPage", 0, Button.class));
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_2, "method 'onClickMangaPreview'");
    mangaPreviewBtn = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickMangaPreview(Utils.castParam(p0, "doClick", 0, "onClickMangaPreview", 0, Button.class));
      }
    });
  }

  @Override
  public void unbind() {
    ActivityTest target = this.target;
    // A second unbind throws because the first call clears the target. The listeners are removed
    // so the buttons no longer call into the activity.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;

    watchWebPageBtn.setOnClickListener(null);
    watchWebPageBtn = null;
    mangaPreviewBtn.setOnClickListener(null);
    mangaPreviewBtn = null;
  }
}
