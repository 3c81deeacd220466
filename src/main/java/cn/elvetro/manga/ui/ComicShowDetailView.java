/*
 * A detail header for a comic show with a poster, title, expandable description, purchase button,
 * share, location and handbook actions, and an optional notice bar. bind fills the views from a
 * ComicDetail, Goods and ActionButton, measuring the description once to decide whether it can
 * expand. Clicks go to a ComicShowDetailListener, except on the notice bar, which launches its own
 * link. Once the poster loads, its height is fitted to the screen width, and a vibrant color from
 * it is passed with that height to a TopbarBgListener.
 */
package cn.elvetro.manga.ui;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.Animatable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.elvetro.manga.logic.ComicDetail;
import cn.elvetro.manga.logic.Goods;
import cn.elvetro.manga.logic.LinkLauncher;
import cn.elvetro.manga.logic.ReferConstants;
import cn.elvetro.manga.md.image.ImageFetcher;
import cn.elvetro.manga.md.model.ActionButton;
import cn.elvetro.manga.util.DisplayUtil;
import cn.elvetro.manga.util.MathUtils;
import cn.elvetro.manga.util.NumberFormatter;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;

public class ComicShowDetailView extends RelativeLayout implements View.OnClickListener {

    /**
     * Receives the poster's vibrant color and the pixel height the poster occupies.
     */
    public interface TopbarBgListener {
        void onBackgroundColor(int color, int paletteHeight);
    }

	private SimpleDraweeView posterView;
    private TextView titleText;
    private TextView qqText;
    private Button buyButton;
    private LinearLayout descLayout;
    private TextView descText;
    private ImageView descSwitcher;
    private TextView shareText;
    private TextView locationText;
    private TextView handbookText;
    private TextView noCommentText;
    private TextView closedTipsText;
    private LinearLayout noticeLayout;
    private SimpleDraweeView noticeIcon;
    private TextView noticeText;

    private ComicDetail comic;
    private ActionButton notice;

    /**
     * Target height of the description, recorded on the first pre-draw pass of toggleDesc.
     */
    private int descHeight;
    /**
     * Marks that toggleDesc's listener is between its first and second pre-draw pass.
     */
    private boolean expanding = false;
	private boolean expanded = false;
	/**
	 * Whether the description has more than two lines; when false, taps on the description do
	 * nothing.
	 */
	private boolean descOverflow = true;

    private TopbarBgListener topbarBgListener;

	public ComicShowDetailView(Context context) {
		super(context);
		init(context);
	}

	
	private void init(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		// Inflates into this view itself, so the layout's children become children of this
		// RelativeLayout.
		inflater.inflate(R.layout.view_comic_show_detail, this, true);
		
		posterView = (SimpleDraweeView) findViewById(R.id.ob_show_bg);
        titleText = (TextView) findViewById(R.id.tv_show_title);
        qqText = (TextView) findViewById(R.id.tv_show_qq);
        buyButton = (Button) findViewById(R.id.bt_buy_ticket);
        descLayout = (LinearLayout) findViewById(R.id.ll_show_detailDesc);
        descText = (TextView) findViewById(R.id.tv_detailDesc);
        descSwitcher = (ImageView) findViewById(R.id.iv_detailDescSwitcher);
        shareText = (TextView) findViewById(R.id.tv_share);
        locationText = (TextView) findViewById(R.id.tv_location);
        handbookText = (TextView) findViewById(R.id.tv_handbook);
        closedTipsText = (TextView) findViewById(R.id.tv_commentClosedTips);
        noCommentText = (TextView) findViewById(R.id.tv_no_comment);
        // The no-comment text starts hidden and nothing in this view shows it.
        noCommentText.setVisibility(GONE);
        noticeLayout = (LinearLayout) findViewById(R.id.notice_layout);
        noticeLayout.setOnClickListener(this);
        noticeIcon = (SimpleDraweeView) findViewById(R.id.notice_icon);
        noticeText = (TextView) findViewById(R.id.notice_text);

        buyButton.setOnClickListener(this);
		descLayout.setOnClickListener(this);
		shareText.setOnClickListener(this);
		locationText.setOnClickListener(this);
		handbookText.setOnClickListener(this);
	}

    /**
     * Sizes the icon to a fixed height of 20dp and a width that keeps the image's aspect ratio. A
     * 100x50 image on a density-2 screen gets a height of 40px and a width of 40*100/50 = 80px.
     */
    private void loadScaledImage(final SimpleDraweeView view, String url) {
        ControllerListener listener = new BaseControllerListener<ImageInfo>() {
            @Override
            public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable animatable) {
                super.onFinalImageSet(id, imageInfo, animatable);
                int visibleHeight = DisplayUtil.dipToPx(20, getContext());
                int visibleWidth = visibleHeight * imageInfo.getWidth() / imageInfo.getHeight();
                ViewGroup.LayoutParams lp = view.getLayoutParams();
                lp.width = visibleWidth;
                lp.height = visibleHeight;
                view.requestLayout();
            }
        };

        DraweeController controller = Fresco.newDraweeControllerBuilder()
                .setUri(url)
                .setControllerListener(listener)
                .build();

        view.setController(controller);
    }

	/**
	 * Does nothing for an empty or null URL, leaving the poster and the top bar color unchanged.
	 */
	private void setPosterBack(final String url) {
		if (!TextUtils.isEmpty(url)) {

            ControllerListener listener = new BaseControllerListener<ImageInfo>() {
                @Override
                public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable animatable) {
                    super.onFinalImageSet(id, imageInfo, animatable);
                    int screenWidth = getResources().getDisplayMetrics().widthPixels;
                    // Height keeps the image's aspect ratio at full screen width: a 750x500 image
                    // on a 1080px-wide screen gives 1080*500/750 = 720px.
                    int paletteHeight = (int) ((float) (screenWidth * imageInfo.getHeight()) / imageInfo.getWidth());
                    ViewGroup.LayoutParams lp = posterView.getLayoutParams();
                    lp.height = paletteHeight;
                    posterView.setLayoutParams(lp);

                    extractPaletteColor(url, paletteHeight);
                }
            };


            DraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setControllerListener(listener)
                    .setUri(url)
                    .build();

            posterView.setController(controller);
		}
	}

	/**
	 * Expands or collapses the description with a height animation. It saves the current height,
	 * changes the line limit and flips expanded, then lets two pre-draw passes measure the new
	 * height and animate to it.
	 */
	public void toggleDesc() {
		final int fromHeight = descText.getHeight();

		descText.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				// 第一次：记录目标高度
				if (!expanding) {
					expanding = true;

					// By this pass the layout with the new line limit has been measured, so this
					// is the end height of the animation.
					descHeight = descText.getBottom() - descText.getTop();

					// Lifting the line limit keeps every line in the layout while the explicit
					// height clips them during the animation. Returning false below skips this
					// frame and brings on the second pass.
					descText.setMaxLines(Integer.MAX_VALUE);
				}
				// 第二次：从原高度动画到目标高度
				else {
					expanding = false;

					// Removed here so later redraws don't start another animation.
					descText.getViewTreeObserver().removeOnPreDrawListener(this);

					// For example, with the text collapsed at 60px and full at 180px, expanding
					// animates from 60 to 180 and collapsing runs the reverse.
					ValueAnimator va = ValueAnimator.ofInt(fromHeight, descHeight);

					va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
						@Override
						public void onAnimationUpdate(ValueAnimator animation) {
							int h = (Integer) animation.getAnimatedValue();
							ViewGroup.LayoutParams lp = descText.getLayoutParams();
							lp.height = h;
							descText.setLayoutParams(lp);
						}
					});

					va.addListener(new Animator.AnimatorListener() {
						@Override
						public void onAnimationStart(Animator animation) {
							// disable user click
							descLayout.setEnabled(false);
							descLayout.setClickable(false);
						}

						@Override
						public void onAnimationRepeat(Animator animation) {
						}

						@Override
						public void onAnimationEnd(Animator animation) {
							descLayout.setEnabled(true);
							descLayout.setClickable(true);

							// 展开则取消最大行数
							descText.setMaxLines(expanded ? Integer.MAX_VALUE : 2);

							ViewGroup.LayoutParams lp = descText.getLayoutParams();
							// Going back to WRAP_CONTENT lets the text size itself again after the
							// fixed animated heights.
							lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
							descText.setLayoutParams(lp);
						}

						@Override
						public void onAnimationCancel(Animator animation) {
						}
					});

					va.start();
				}

				return false;
			}
		});

		// expanded still holds the old state here, so collapsing sets two lines and expanding
		// removes the limit. It is flipped afterwards, which lets the end listener read the new
		// state.
		descText.setMaxLines(expanded ? 2 : Integer.MAX_VALUE);
		descSwitcher.setImageResource(expanded ? R.drawable.detail_intr_expand : R.drawable.detail_intr_close);
		expanded = !expanded;
	}

    /**
     * comic and notice are stored before the null check, so clicks can still reach the listener
     * for a comic even when goods is null and the views stay unfilled.
     */
    public void bind(ComicDetail comic, Goods goods, ActionButton notice) {
        this.comic = comic;
        this.notice = notice;
		if (comic == null || goods == null)
		    return;

		// The poster URL is taken from updateTime, and the title, subtitle and description from
		// cover, path and genre.
		setPosterBack(comic.updateTime);

        setBuyButton(goods);

		titleText.setText(comic.cover);
		qqText.setText(comic.path);
		descText.setText(comic.genre);
		// The limit is lifted so the pre-draw check below can count every line before capping at
		// two.
		descText.setMaxLines(Integer.MAX_VALUE);
		
		descText.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			
			@Override
			public boolean onPreDraw() {
				// More than two lines shows the expand arrow and allows toggling. The text is then
				// capped at two lines, and the listener removes itself so it runs once per bind.
				// Returning false skips this frame, so the uncapped text is never drawn.
				if(descText.getLineCount() > 2) {
					descSwitcher.setVisibility(View.VISIBLE);
					descOverflow = true;	
				}
				else {
					descSwitcher.setVisibility(View.GONE);
					descOverflow = false;
				}
				
				descText.setMaxLines(2);
				descText.getViewTreeObserver().removeOnPreDrawListener(this);
				
				return false;
			}
		});

		// A finished comic shows its source text as the closed-comments tip.
		if (comic.finished) {
			closedTipsText.setVisibility(View.VISIBLE);
			closedTipsText.setText(comic.source); 
		} else {
			closedTipsText.setVisibility(View.GONE);
		}

        // The notice bar is hidden unless there is notice text; its icon is optional and shown
        // only when it has a URL.
        if (notice == null || TextUtils.isEmpty(notice.text)) {
            noticeLayout.setVisibility(GONE);
        } else {
            if (!TextUtils.isEmpty(notice.icon)) {
                noticeIcon.setVisibility(VISIBLE);
                loadScaledImage(noticeIcon, notice.icon);
            } else {
                noticeIcon.setVisibility(GONE);
            }
            noticeLayout.setVisibility(VISIBLE);
            noticeText.setText(notice.text);
        }
	}

    /**
     * Fetches the image again to build a Palette and falls back to the primary_1 color when no
     * vibrant swatch is found. Failures are ignored, so the listener is not called then.
     */
    public void extractPaletteColor(String url, final int visibleHeight) {
        ImageFetcher imageFetcher = new ImageFetcher(url, new ImageFetcher.PaletteCallback() {
            @Override
            public void onPaletteReady(android.support.v7.graphics.Palette palette) {
                int color = palette.getVibrantColor(getResources().getColor(R.color.primary_1));
                if (topbarBgListener != null) {
                    topbarBgListener.onBackgroundColor(color, visibleHeight);
                }
            }

            @Override
            public void onFailed() {
            }
        });
        imageFetcher.fetch();
    }

    public interface ComicShowDetailListener {
        void onBuy(ComicDetail comic);
        void onShare(ComicDetail comic);
        void onLocation(ComicDetail comic);
        void onHandbook(ComicDetail comic);
        void onDescToggle();
    }

    private ComicShowDetailListener listener;

    @Override
    public void onClick(View v) {
        // Clicks are ignored until a listener is set and bind has been given a comic.
        if (listener == null || comic == null)
            return;

        switch (v.getId()) {
            case R.id.bt_buy_ticket:
                listener.onBuy(comic);
                break;
            case R.id.ll_show_detailDesc:
                if (descOverflow)
				    listener.onDescToggle();
                break;
            case R.id.tv_share:
                listener.onShare(comic);
                break;
            case R.id.tv_handbook:
                listener.onHandbook(comic);
                break;
            case R.id.tv_location:
                listener.onLocation(comic);
                break;
            case R.id.notice_layout:
                // Launches the notice's control type and parameter with the COMIC_SHOW refer
                // constant.
                if (notice != null)
                    LinkLauncher.launchWithBundle(getContext(), notice.ctrlType, notice.ctrlParam, ReferConstants.COMIC_SHOW, "", "", 0);
                break;
        }
    }

    /**
     * Statuses -1 and 0 enable purchase; any other status disables the button with the out-of-date
     * text. A null goods leaves the button as it was.
     */
    public void setBuyButton(Goods goods) {
        if (goods == null)
            return;

        switch (goods.status) {
            case -1:
            case 0:
                String priceStr = goods.strPrice;
                // Without a price string, the price is computed as price divided by 100 to two
                // places, so 1250 shows 12.50.
                if (TextUtils.isEmpty(priceStr)) {
                    double fPrice = MathUtils.divide(goods.price, 100.0, 2);
                    buyButton.setText(getContext().getString(R.string.item_comic_show_buy, NumberFormatter.formatTwoDecimals(fPrice)));
                } else {
                    buyButton.setText(getContext().getString(R.string.buyTicket, goods.strPrice));
                }

                buyButton.setEnabled(true);
                buyButton.setBackgroundResource(R.drawable.bg_round_selected_40);
                break;
            //已过期
            default:
                priceStr = getContext().getString(R.string.goodsStatusOutDate);
                buyButton.setText(priceStr);
                buyButton.setEnabled(false);
                buyButton.setBackgroundResource(R.drawable.shape_round_border_40_normal_disable);
                break;
        }
    }

    public void setTopbarBgListener(TopbarBgListener topbarBgListener) {
        this.topbarBgListener = topbarBgListener;
    }

    public void setViewComicShowDetailListener(ComicShowDetailListener listener) {
        this.listener = listener;
    }
}
