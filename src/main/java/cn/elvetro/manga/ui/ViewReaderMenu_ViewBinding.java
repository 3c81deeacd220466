/*
 * Binds the menu's layout to ViewReaderMenu. The constructor looks up every bound view in source,
 * casts it and stores it in the target's fields. It also puts click listeners on the tips and info
 * views that forward to onButtonClicked. unbind clears those fields and listeners once, and a
 * second call throws.
 */
package cn.elvetro.manga.ui;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class ViewReaderMenu_ViewBinding implements Unbinder {
  private ViewReaderMenu target;

  /**
   * Kept so unbind can remove the click listener after the target's fields are nulled.
   */
  private View tipsButtonView;

  private View mangaInfoView;

  public ViewReaderMenu_ViewBinding(ViewReaderMenu target, View source) {
    this.target = target;

    View view;
    // Each lookup throws if the id is missing or has the wrong type, and names the field in its
    // message.
    target.menuButtonsContainer = Utils.findRequiredViewAsType(source, R.id.menuButtonsContainer, "field 'menuButtonsContainer'", LinearLayout.class);
    target.menuBottomBarWrapper = Utils.findRequiredViewAsType(source, R.id.menuBottomBarWrapper, "field 'menuBottomBarWrapper'", LinearLayout.class);
    target.menuBottomBar = Utils.findRequiredViewAsType(source, R.id.menuBottomBar, "field 'menuBottomBar'", LinearLayout.class);
    target.menuTopBarWrapper = Utils.findRequiredViewAsType(source, R.id.menuTopBarWrapper, "field 'menuTopBarWrapper'", LinearLayout.class);
    target.pageSeekBar = Utils.findRequiredViewAsType(source, R.id.pageSeekBar, "field 'pageSeekBar'", SeekBar.class);
    target.pageProgressText = Utils.findRequiredViewAsType(source, R.id.pageProgressText, "field 'pageProgressText'", TextView.class);
    view = Utils.findRequiredView(source, R.id.menuTipsButton, "field 'menuTipsButton' and method 'onButtonClicked'");
    target.menuTipsButton = Utils.castView(view, R.id.menuTipsButton, "field 'menuTipsButton'", Button.class);
    tipsButtonView = view;
    // The debouncing listener drops clicks that arrive before the main thread re-enables it, so a
    // double tap dispatches once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onButtonClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.menuMangaInfo, "field 'menuMangaInfo' and method 'onButtonClicked'");
    target.menuMangaInfo = Utils.castView(view, R.id.menuMangaInfo, "field 'menuMangaInfo'", TextView.class);
    mangaInfoView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onButtonClicked(v);
      }
    });
    target.menuTopBar = Utils.findRequiredViewAsType(source, R.id.menuTopBar, "field 'menuTopBar'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    ViewReaderMenu target = this.target;
    // target doubles as the bound flag: a null target means unbind has already run.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.menuButtonsContainer = null;
    target.menuBottomBarWrapper = null;
    target.menuBottomBar = null;
    target.menuTopBarWrapper = null;
    target.pageSeekBar = null;
    target.pageProgressText = null;
    target.menuTipsButton = null;
    target.menuMangaInfo = null;
    target.menuTopBar = null;

    // Removing the listeners stops them from calling onButtonClicked on a target that has already
    // been cleared.
    tipsButtonView.setOnClickListener(null);
    tipsButtonView = null;
    mangaInfoView.setOnClickListener(null);
    mangaInfoView = null;
  }
}
