/*
 * Renders a comic's detail header: title, author, popularity, star rating, cover, a collapsible
 * description, and read, favorite, comment, deliver and share controls. setListener must come
 * first, because it looks up every child view, routes their clicks to onClick and hides the
 * header. After that, bindInfo, setAccentColor and setFavBtnStatus fill and style those views, and
 * show makes the header visible. Clicks are forwarded to the ActionListener, except on the
 * description area, which animates between two lines and full height using two pre-draw passes.
 * setAccentColor builds pressed-state drawables for the buttons and icons from one color, and the
 * favorite button's look follows the favorited flag.
 */
package cn.elvetro.manga.ui;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.elvetro.manga.util.DisplayUtil;
import cn.elvetro.manga.util.NumberFormatter;

public class ViewDetailInfo extends RelativeLayout implements View.OnClickListener {
	

	public interface ActionListener {
		void onAuthorClick(String authorName);
		void onFavoriteToggle(boolean isCurrentlyFavorited);
		void onReadClick();
		void onDeliverClick();
		void onShareClick();
		void onCommentClick();     // comment count button
	}

	private TextView rateText, titleText, authorText, popularText, descText, commentText, deliverText, shareText;
	private RatingBar ratingBar;
	private ImageView descSwitcher, coverImage;
	private ActionListener listener;
	/**
	 * favorited is what setFavBtnStatus last applied; descExpanded tracks whether all description
	 * lines show; measuring separates the two pre-draw passes of toggleDescription;
	 * descCollapsible is false when the text fits in two lines.
	 */
	private boolean favorited = false, descExpanded = false, measuring = false, descCollapsible = true;
	/**
	 * Holds the target height of the current toggle: the full height when expanding, the two-line
	 * height when collapsing.
	 */
	private int descFullHeight;
	private LinearLayout descLayout;
	private Button readButton, favButton;
	private ValueAnimator animator;
	/**
	 * Stays 0 until setAccentColor runs, and setFavBtnStatus then falls back to a theme color.
	 */
	private int accentColor;
	/**
	 * Stays null until setAccentColor runs, and setFavBtnStatus then uses a drawable resource
	 * instead.
	 */
	private StateListDrawable favBackground;

	public ViewDetailInfo(Context context) {
		super(context);
		
		inflateLayout();
	}
	
	public ViewDetailInfo(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		inflateLayout();
	}
	
	public ViewDetailInfo(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		inflateLayout();
	}
	
	private StateListDrawable createStateDrawable(int originResId, int color) {
		Bitmap originBmp = BitmapFactory.decodeResource(getResources(), originResId);
		// The pressed drawable tints this copy with color over the icon's opaque pixels (SRC_ATOP
		// keeps the icon's alpha), while the normal drawable shows the original bitmap.
		Bitmap focusedBmp = originBmp.copy(Bitmap.Config.ARGB_8888, false);

		BitmapDrawable normal = new BitmapDrawable(getResources(), originBmp);
		Drawable focused = new BitmapDrawable(getResources(), focusedBmp);
		focused.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);

		// use state list to distinguish
		StateListDrawable stateList = new StateListDrawable();
		// A state list uses the first entry whose states match, so the pressed entry must come
		// before the empty catch-all entry.
		stateList.addState(new int[]{android.R.attr.state_pressed}, focused);
		stateList.addState(new int[]{}, normal);

		return stateList;
	}
	
	private String stringChecker(String text) {
		return stringChecker(text, "");
	}
	
	private String stringChecker(String text, String defaultValue) {
		// Only null is replaced by the default; an empty string passes through unchanged.
		return text == null ? defaultValue : text;
	}
	
	private void inflateLayout() {
		// Attaches the layout as children of this view; the child view fields stay null until
		// setListener looks them up.
		LayoutInflater.from(getContext()).inflate(R.layout.view_detail_info, this, true);
	}
	
	private void toggleDescription() {
		// The old height is captured before the max-lines change below triggers a relayout. The
		// pre-draw listener then runs twice: the first pass records the new laid-out height and
		// cancels drawing, and the second starts an animation from the old height to the new one.
		final int curHeight = descText.getHeight();
		descText.getViewTreeObserver().addOnPreDrawListener(
				new ViewTreeObserver.OnPreDrawListener() {
					@Override
					public boolean onPreDraw() {
						if (!measuring) {
							measuring = true;
							
							// get desc text's full height
							descFullHeight = descText.getBottom() - descText.getTop();
							
							// set maxline
							descText.setMaxLines(Integer.MAX_VALUE);
						} else {
							measuring = false;
							descText.getViewTreeObserver().removeOnPreDrawListener(this);
							
							// Animates an explicit layout height, for example from 60 px for two
							// lines to 240 px for full text, so the text resizes smoothly instead
							// of jumping.
							animator = ValueAnimator.ofInt(curHeight, descFullHeight);
							animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
								@Override
								public void onAnimationUpdate(ValueAnimator valueAnimator) {
									int height = (Integer)valueAnimator.getAnimatedValue();
									ViewGroup.LayoutParams params = descText.getLayoutParams();
									params.height = height;
									descText.setLayoutParams(params);
								}
							});
							
							// Description clicks are blocked during the animation so a second
							// toggle cannot start partway through it.
							animator.addListener(new Animator.AnimatorListener() {
								@Override
								public void onAnimationStart(Animator animation) {
									// disable desc layout
									descLayout.setEnabled(false);
									descLayout.setClickable(false);
								}

								@Override
								public void onAnimationEnd(Animator animation) {
									descLayout.setEnabled(true);
									descLayout.setClickable(true);
									
									// adjust up down lines
									descText.setMaxLines(descExpanded? Integer.MAX_VALUE : 2);
									
									// reset, let system adjust height
									ViewGroup.LayoutParams params = descText.getLayoutParams();
									// Releasing the fixed height lets later text or width changes
									// resize the view, while the max lines set just before keep it
									// collapsed or expanded.
									params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
									descText.setLayoutParams(params);
								}

								@Override
								public void onAnimationCancel(Animator animation) {}

								@Override
								public void onAnimationRepeat(Animator animation) {}
							});
							animator.start();
						}

						// Returning false cancels the current frame so the intermediate size is
						// never drawn, and the next traversal calls this listener again.
						return false;
					}
				});

		// adjust up down lines
		descText.setMaxLines(descExpanded ? 2 : Integer.MAX_VALUE);

		// toggle state
		descSwitcher.setImageResource(descExpanded? R.drawable.detail_intr_expand : R.drawable.detail_intr_close);
		// The flag is flipped last, and the end-of-animation code reads the new state.
		descExpanded = !descExpanded;
	}

	private void setFavoriteBackground(int color) {
		if (favButton != null) {
			int radius = DisplayUtil.dipToPx(20.0F, getContext());
			int borderWidth = DisplayUtil.dipToPx(1.0F, getContext());

			GradientDrawable normal = new GradientDrawable();
			normal.setColor(getResources().getColor(R.color.bg_main));
			normal.setCornerRadius(radius);
			normal.setStroke(borderWidth, color);

			int red = Color.red(color);
			int green = Color.green(color);
			int blue = Color.blue(color);
			// The pressed fill is the accent color at alpha 0x80, about half opacity, inside the
			// same rounded border.
			int pressColor = Color.argb(0x80, red, green, blue);
			GradientDrawable pressed = new GradientDrawable();
			pressed.setColor(pressColor);
			pressed.setCornerRadius(radius);
			pressed.setStroke(borderWidth, color);

			favBackground = new StateListDrawable();
			favBackground.addState(new int[]{android.R.attr.state_pressed}, pressed);
			favBackground.addState(new int[]{}, normal);

			// Reapplies the current state so a new background shows at once when not favorited;
			// when favorited, the fixed light style stays.
			setFavBtnStatus(favorited);
		}
	}
	
	private void setReadBackground(int color) {
		if (readButton != null) {
			int radius = DisplayUtil.dipToPx(20.0F, getContext());

			GradientDrawable normal = new GradientDrawable();
			normal.setCornerRadius(radius);
			normal.setColor(color);

			// An alpha of 192 out of 255 makes the pressed fill slightly see-through.
			int alpha = 192;
			int red = Color.red(color);
			int green = Color.green(color);
			int blue = Color.blue(color);
			int pressColor = Color.argb(alpha, red, green, blue);
			GradientDrawable pressed = new GradientDrawable();
			pressed.setCornerRadius(radius);
			pressed.setColor(pressColor);

			StateListDrawable background = new StateListDrawable();
			background.addState(new int[]{android.R.attr.state_pressed}, pressed);
			background.addState(new int[]{}, normal);

			readButton.setBackgroundDrawable(background);
		}
	}
	
	public void show() {
		setVisibility(VISIBLE);
		requestFocus();
	}
	
	public void bindInfo(int id, String title, String author, String type, String popular, String desc,
						 String coverUrl, boolean finished, int commentCount, int deliverCount, int score, String commentCountText) {
		
		// title and author must be non-null here; when both are empty, no view is updated and the
		// earlier content stays.
		if (title.length() != 0 || author.length() != 0) {
			// add the finished mark to the title
			if (finished) titleText.setText(Html.fromHtml(String.format(getContext().getString(R.string.detailFinishedTitle), stringChecker(title))));
			else titleText.setText(stringChecker(title));

			// The author is trimmed, so a whitespace-only author counts as empty and gets no click
			// handler.
			final String trimmedAuthor = stringChecker(author).trim();
			authorText.setText(trimmedAuthor);
			if (!trimmedAuthor.equals("")) {
				authorText.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (listener != null) {
							listener.onAuthorClick(trimmedAuthor);
						}
					}
				});
			} else {
				authorText.setOnClickListener(null);
			}

			popularText.setText(String.format(getContext().getString(R.string.detailPopularText), popular));

			// rating
			float rate = score / 20.0f;
			// The score is divided by 20, so 90 becomes 4.5 and is also shown with one decimal
			// beside the bar.
			ratingBar.setRating(rate);
			rateText.setText(getContext().getString(R.string.manga_average_score, NumberFormatter.formatOneDecimal(rate)));

			// prepare description for calculating measure of height
			descText.setText(stringChecker(desc));
			descExpanded = false;
			descSwitcher.setImageResource(R.drawable.detail_intr_expand);
			// Lines are unlimited first so the next pre-draw sees the true line count. That
			// listener then shows the switcher only above two lines, clamps to two lines, and
			// cancels the frame so the full text is never drawn.
			descText.setMaxLines(Integer.MAX_VALUE);
			descText.getViewTreeObserver().addOnPreDrawListener(
					new ViewTreeObserver.OnPreDrawListener() {
						@Override
						public boolean onPreDraw() {
							int lineCount = descText.getLineCount();
							if (lineCount <= 2) {
								descCollapsible = false;
								descSwitcher.setVisibility(GONE);
							} else {
								descCollapsible = true;
								descSwitcher.setVisibility(VISIBLE);
							}
							descText.setMaxLines(2);
							descText.getViewTreeObserver().removeOnPreDrawListener(this);
							return false;
						}
					});

			// cover
			if (!TextUtils.isEmpty(coverUrl)) {
				// A null or empty URL leaves the previous cover in place.
				coverImage.setImageURI(Uri.parse(coverUrl));
			}

			// comment
			if (!TextUtils.isEmpty(commentCountText)) {
				// Preformatted count text takes priority, then a non-negative count; a negative
				// count selects the plain label.
				commentText.setText(getContext().getString(R.string.mangaCommentCountShortText, commentCountText));
			} else if (commentCount >= 0) {
				commentText.setText(getContext().getString(R.string.mangaCommentCountShort, commentCount));
			} else {
				commentText.setText(getContext().getString(R.string.mangaCommentShort));
			}

			// deliver
			if (deliverCount >= 0) {
				deliverText.setText(getContext().getString(R.string.mangaDeliverShortCount, deliverCount));
			} else {
				deliverText.setText(getContext().getString(R.string.mangaDeliverShort));
			}

			// share
			shareText.setText(getContext().getString(R.string.mangaShare));
		}
	}

	public void setListener(ActionListener listener) {
		// The header stays hidden until show is called.
		setVisibility(View.GONE);

		// find ids
		descLayout = (LinearLayout)findViewById(R.id.detailDescLayout);
		titleText = (TextView)findViewById(R.id.detailTitle);
		authorText = (TextView)findViewById(R.id.detailAuthor);
		popularText = (TextView)findViewById(R.id.detailPopular);
		ratingBar = (RatingBar)findViewById(R.id.rate_socre_bar);
		rateText = (TextView)findViewById(R.id.detailRate);
		descText = (TextView)findViewById(R.id.detailDesc);
		favButton = (Button)findViewById(R.id.detailFav);
		readButton = (Button)findViewById(R.id.detailRead);
		descSwitcher = (ImageView) findViewById(R.id.detailDescSwitcher);
		coverImage = (ImageView) findViewById(R.id.detailCover);
		commentText = (TextView)findViewById(R.id.detail_commentLayout);
		deliverText = (TextView)findViewById(R.id.detail_deliverLayout);
		shareText = (TextView)findViewById(R.id.detail_shareLayout);

		// add listener
		commentText.setOnClickListener(this);
		deliverText.setOnClickListener(this);
		shareText.setOnClickListener(this);
		descLayout.setOnClickListener(this);
		favButton.setOnClickListener(this);
		readButton.setOnClickListener(this);

		// Starts collapsed at two lines, matching descExpanded being false.
		descText.setMaxLines(2);

		this.listener = listener;
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.detailDescLayout:
				// Toggling happens only when bindInfo found more than two lines.
				if (descCollapsible) {
					toggleDescription();
				}
				break;
			case R.id.detailFav:
				if (listener != null) {
					// Passes the current state, not the new one; the button changes only when
					// setFavBtnStatus is called.
					listener.onFavoriteToggle(favorited);
				}
				break;
			case R.id.detailRead:
				if (listener != null) {
					listener.onReadClick();
				}
				break;
			case R.id.detail_commentLayout:
				if (listener != null) {
					listener.onCommentClick();
				}
				break;
			case R.id.detail_deliverLayout:
				if (listener != null) {
					listener.onDeliverClick();
				}
				break;
			case R.id.detail_shareLayout:
				if (listener != null) {
					listener.onShareClick();
				}
				break;
		}
	}

	public void setAccentColor(int color) {
		// The color is stored before the backgrounds are rebuilt, because setFavBtnStatus, reached
		// through setFavoriteBackground, reads it for the text color. setListener must already
		// have run, since the icon lines use the share, deliver and comment views without null
		// checks.
		accentColor = color;

		// change author text color
		if (authorText != null) {
			authorText.setTextColor(color);
		}

		// 'start read' button
		setReadBackground(color);

		// favorite button
		setFavoriteBackground(color);

		// icons
		shareText.setCompoundDrawablesWithIntrinsicBounds(null, createStateDrawable(R.drawable.ic_share_large_default, color), null, null);
		deliverText.setCompoundDrawablesWithIntrinsicBounds(null, createStateDrawable(R.drawable.ic_deliver_default, color), null, null);
		commentText.setCompoundDrawablesWithIntrinsicBounds(null, createStateDrawable(R.drawable.ic_comment_default, color), null, null);
	}
	
	public void setFavBtnStatus(boolean favorited) {
		// favButton must already have been looked up by setListener.
		this.favorited = favorited;
		if (this.favorited) {
			favButton.setText(R.string.detailRemoveFav);
			favButton.setTextColor(getResources().getColor(R.color.text_title_light_2));
			favButton.setBackgroundResource(R.drawable.shape_round_border_40_normal_light);
		} else {
			favButton.setText(R.string.detailFav);
			// A value of 0 means no accent color has been set.
			favButton.setTextColor(accentColor == 0 ? getResources().getColor(R.color.text_emphasized) : accentColor);
			favButton.setBackgroundDrawable(favBackground == null ? getResources().getDrawable(R.drawable.bg_round_focused_40) : favBackground);
		}
	}

    //显示或隐藏浏览按钮
    public void setReadBtnDisplay(boolean isVisible){
        if(readButton!=null){
            // INVISIBLE keeps the button's space, so neighboring views do not shift.
            readButton.setVisibility(isVisible?VISIBLE:INVISIBLE);
        }
    }
}
