/*
 * Binds the child views of a DetailHeaderView to its fields and routes taps on five of them to its
 * handler methods, using ButterKnife's lookup helpers. The constructor finds each view by id in
 * the source view and fails if any is missing. The description string passed with each id is used
 * only in that failure message. The five views that get listeners are also kept in this binding so
 * that unbind can detach them. Unbind clears every field and listener and may be called just once
 * per binding.
 */
package cn.elvetro.manga.md.widget;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.elvetro.wbk.ui.R;

import com.facebook.drawee.view.SimpleDraweeView;

public class DetailHeaderView_ViewBinding implements Unbinder {
  private DetailHeaderView target;

  /**
   * Each of these holds a view that has a listener set by this binding, so unbind can remove the
   * listener without another lookup.
   */
  private View favoriteView;

  private View readView;

  private View descriptionView;

  private View rateBarView;

  private View noticeLayoutView;

  @SuppressLint("ClickableViewAccessibility")
  public DetailHeaderView_ViewBinding(DetailHeaderView target, View source) {
    this.target = target;

    // Temporary that keeps the found view after the inline assignment inside castView, so it can
    // also be stored in a listener field and given a listener.
    View view;
    target.favTv = Utils.castView(view = Utils.findRequiredView(source, R.id.favorite, "field 'favTv' and method 'onClickFav'"), R.id.favorite, "field 'favTv'", TextView.class);
    favoriteView = view;
    // DebouncingOnClickListener drops repeat clicks that arrive before it re-enables, so a fast
    // double tap reaches onClickFav only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickFav();
      }
    });
    target.readTv = Utils.castView(view = Utils.findRequiredView(source, R.id.read, "field 'readTv' and method 'onClickReadLayout'"), R.id.read, "field 'readTv'", TextView.class);
    readView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickReadLayout();
      }
    });
    target.titleTv = Utils.findRequiredViewAsType(source, R.id.title, "field 'titleTv'", TextView.class);
    target.authorTv = Utils.findRequiredViewAsType(source, R.id.author, "field 'authorTv'", TextView.class);
    target.updateTv = Utils.findRequiredViewAsType(source, R.id.update, "field 'updateTv'", TextView.class);
    target.descTv = Utils.castView(view = Utils.findRequiredView(source, R.id.description, "field 'descTv' and method 'onClickDescLayout'"), R.id.description, "field 'descTv'", TextView.class);
    descriptionView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickDescLayout();
      }
    });
    target.popularTv = Utils.findRequiredViewAsType(source, R.id.popular, "field 'popularTv'", TextView.class);
    target.ratingBarRb = Utils.castView(view = Utils.findRequiredView(source, R.id.rate_bar, "field 'ratingBarRb' and method 'onClickRateLayout'"), R.id.rate_bar, "field 'ratingBarRb'", RatingBar.class);
    rateBarView = view;
    // The rating bar uses a touch listener rather than a click listener. The boolean from
    // onClickRateLayout decides whether the event is consumed; when it returns true, the
    // RatingBar's own touch handling does not run.
    view.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        return target.onClickRateLayout(v, event);
      }
    });
    target.vipTipsTv = Utils.findRequiredViewAsType(source, R.id.vip_tips, "field 'vipTipsTv'", TextView.class);
    target.tagLayout = Utils.findRequiredViewAsType(source, R.id.tag_layout, "field 'tagLayout'", MaxLineFlowTagLayout.class);
    target.freeReadRl = Utils.findRequiredViewAsType(source, R.id.header_free_read_rl, "field 'freeReadRl'", RelativeLayout.class);
    target.freeReadTv = Utils.findRequiredViewAsType(source, R.id.header_free_read_text, "field 'freeReadTv'", TextView.class);
    target.freeReadHelpIv = Utils.findRequiredViewAsType(source, R.id.header_free_read_help, "field 'freeReadHelpIv'", ImageView.class);
    target.freeReadStatusTv = Utils.findRequiredViewAsType(source, R.id.header_free_read_status, "field 'freeReadStatusTv'", TextView.class);
    // Assigned with no type cast, so this field and the next one receive the found object as a
    // plain View.
    target.tipsMiddleLineTv = Utils.findRequiredView(source, R.id.line5, "field 'tipsMiddleLineTv'");
    target.tipsBottomLineTv = Utils.findRequiredView(source, R.id.line6, "field 'tipsBottomLineTv'");
    target.blurBackSdv = Utils.findRequiredViewAsType(source, R.id.blur_back, "field 'blurBackSdv'", SimpleDraweeView.class);
    target.blurForeIv = Utils.findRequiredViewAsType(source, R.id.blur_fore, "field 'blurForeIv'", ImageView.class);
    target.noticeLayout = Utils.castView(view = Utils.findRequiredView(source, R.id.notice_layout, "field 'noticeLayout' and method 'onClickNoticeLayout'"), R.id.notice_layout, "field 'noticeLayout'", LinearLayout.class);
    noticeLayoutView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickNoticeLayout();
      }
    });
    target.noticeIcon = Utils.findRequiredViewAsType(source, R.id.notice_icon, "field 'noticeIcon'", SimpleDraweeView.class);
    target.noticeText = Utils.findRequiredViewAsType(source, R.id.notice_text, "field 'noticeText'", TextView.class);
    target.noticeLine = Utils.findRequiredView(source, R.id.line3, "field 'noticeLine'");
  }

  @Override
  public void unbind() {
    DetailHeaderView target = this.target;
    // The target is read and nulled before anything else, so a second unbind call finds null and
    // throws instead of touching already-cleared views.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.favTv = null;
    target.readTv = null;
    target.titleTv = null;
    target.authorTv = null;
    target.updateTv = null;
    target.descTv = null;
    target.popularTv = null;
    target.ratingBarRb = null;
    target.vipTipsTv = null;
    target.tagLayout = null;
    target.freeReadRl = null;
    target.freeReadTv = null;
    target.freeReadHelpIv = null;
    target.freeReadStatusTv = null;
    target.tipsMiddleLineTv = null;
    target.tipsBottomLineTv = null;
    target.blurBackSdv = null;
    target.blurForeIv = null;
    target.noticeLayout = null;
    target.noticeIcon = null;
    target.noticeText = null;
    target.noticeLine = null;

    // The anonymous listeners capture the target, so removing them stops these views from keeping
    // the DetailHeaderView reachable after unbinding.
    favoriteView.setOnClickListener(null);
    favoriteView = null;
    readView.setOnClickListener(null);
    readView = null;
    descriptionView.setOnClickListener(null);
    descriptionView = null;
    rateBarView.setOnTouchListener(null);
    rateBarView = null;
    noticeLayoutView.setOnClickListener(null);
    noticeLayoutView = null;
  }
}
