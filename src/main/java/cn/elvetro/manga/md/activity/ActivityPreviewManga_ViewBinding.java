/*
 * Binds the preview activity's views and click handlers. The constructor finds each required view
 * under the source view and assigns it to the activity's fields. It wires three views to
 * onClickTouchOutside, onClickCollect and onClickDetail through debouncing listeners. unbind
 * reverses this once, nulling the fields and detaching the listeners.
 */
package cn.elvetro.manga.md.activity;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.elvetro.manga.ui.ViewDownloadStatusBox;
import cn.elvetro.wbk.ui.R;

public class ActivityPreviewManga_ViewBinding implements Unbinder {
  private ActivityPreviewManga target;

  /**
   * Views with listeners are kept so unbind can remove the listeners later.
   */
  private View touchOutsideSource;
  private View collectSource;
  private View detailSource;

  public ActivityPreviewManga_ViewBinding(ActivityPreviewManga target, View source) {
    this.target = target;

    View view;
    // findRequiredView fails if the id is missing; the description names the field and method in
    // the error.
    view = Utils.findRequiredView(source, R.id.touch_outside, "field 'touchOutsideView' and method 'onClickTouchOutside'");
    target.touchOutsideView = view;
    touchOutsideSource = view;
    // DebouncingOnClickListener filters rapid repeat clicks before calling the activity handler.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickTouchOutside(p0);
      }
    });
    target.statusBarBgView = Utils.findRequiredView(source, R.id.status_bar_background, "field 'statusBarBgView'");
    target.bottomSheetView = Utils.findRequiredView(source, R.id.bottom_sheet, "field 'bottomSheetView'");
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    view = Utils.findRequiredView(source, R.id.collect, "field 'collectBtn' and method 'onClickCollect'");
    // castView checks that the found view is a Button.
    target.collectBtn = Utils.castView(view, R.id.collect, "field 'collectBtn'", Button.class);
    collectSource = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickCollect(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.detail, "field 'detailBtn' and method 'onClickDetail'");
    target.detailBtn = Utils.castView(view, R.id.detail, "field 'detailBtn'", Button.class);
    detailSource = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickDetail(p0);
      }
    });
    target.statusBox = Utils.findRequiredViewAsType(source, R.id.status_box, "field 'statusBox'", ViewDownloadStatusBox.class);
  }

  @Override
  public void unbind() {
    ActivityPreviewManga target = this.target;
    // A second unbind throws because target was already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.touchOutsideView = null;
    target.statusBarBgView = null;
    target.bottomSheetView = null;
    target.toolbar = null;
    target.collectBtn = null;
    target.detailBtn = null;
    target.statusBox = null;

    touchOutsideSource.setOnClickListener(null);
    touchOutsideSource = null;
    collectSource.setOnClickListener(null);
    collectSource = null;
    detailSource.setOnClickListener(null);
    detailSource = null;
  }
}
