/*
 * Renders the header of a manga detail page: title, author, rating, collapsible description, tags,
 * notice, VIP and free-read tips, plus favorite and read buttons. Content is inflated lazily by
 * setData, which picks one of two layouts depending on whether a large cover picture exists,
 * re-binds all fields with ButterKnife and fills every section. setReadProgress and
 * setFavBtnStatus only store state until that first inflation, then refresh their buttons. Header
 * actions go to a DetailHeaderClickListener, while tag and notice clicks launch screens directly.
 */
package cn.elvetro.manga.md.widget;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnTouch;

import cn.elvetro.manga.logic.LinkLauncher;
import cn.elvetro.manga.logic.MangaDetail;
import cn.elvetro.manga.logic.UserSession;
import cn.elvetro.manga.md.activity.ActivityTagMangaList;
import cn.elvetro.manga.md.stat.MangaTagEvent;
import cn.elvetro.manga.util.DisplayUtil;
import cn.elvetro.manga.util.MathUtils;
import cn.elvetro.manga.util.NumberFormatter;
import cn.elvetro.manga.ui.UnitFormatter;
import cn.elvetro.wbk.ui.R;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;

import java.util.ArrayList;
import java.util.List;

public class DetailHeaderView extends RelativeLayout {
	@BindView(R.id.title) TextView titleTv;
	@BindView(R.id.author) TextView authorTv;
	@BindView(R.id.rate_bar) RatingBar ratingBarRb;
	@BindView(R.id.description) TextView descTv;
	@BindView(R.id.favorite) TextView favTv;
	@BindView(R.id.read) TextView readTv;
	@BindView(R.id.update) TextView updateTv;
	@BindView(R.id.popular) TextView popularTv;
	@BindView(R.id.line5) View tipsMiddleLineTv;
	@BindView(R.id.line6) View tipsBottomLineTv;

	@BindView(R.id.header_free_read_rl) RelativeLayout freeReadRl;
	@BindView(R.id.header_free_read_help) ImageView freeReadHelpIv;
	@BindView(R.id.header_free_read_text) TextView freeReadTv;
	@BindView(R.id.header_free_read_status) TextView freeReadStatusTv;

	@BindView(R.id.tag_layout) MaxLineFlowTagLayout tagLayout;

	@BindView(R.id.notice_layout) LinearLayout noticeLayout;
	@BindView(R.id.notice_icon) SimpleDraweeView noticeIcon;
	@BindView(R.id.notice_text) TextView noticeText;
	@BindView(R.id.line3) View noticeLine;

	@BindView(R.id.blur_fore) ImageView blurForeIv;
	@BindView(R.id.blur_back) SimpleDraweeView blurBackSdv;

	@BindView(R.id.vip_tips) TextView vipTipsTv;
	/**
	 * Favorite state shown by updateFavButton and passed to onFavClick on a tap.
	 */
	private boolean favorited = false;
	private int mangaId;
	private int readChapterId;
	private int noticeId;
	private String noticeExtra;
	private String readChapterTitle;
	private DetailHeaderClickListener clickListener;

	private ValueAnimator descAnimator;
	/**
	 * Height the description will have after the current toggle, measured in the first pre-draw
	 * pass and used as the animation end value.
	 */
	private int descFullHeight;
	boolean descExpanded = false;
	/**
	 * Marks that the first pre-draw pass of a toggle has run, so the next pass starts the
	 * animation; reset to false once it has.
	 */
	private boolean descMeasured = false;
	/**
	 * Set by the pre-draw check in setData; when false, taps on the description layout do nothing.
	 */
	private boolean descCollapsible = true;
	private boolean largeCover = false;
	/**
	 * False until setData inflates a layout; guards the button updates that need bound views.
	 */
	private boolean contentInflated = false;

	/**
	 * Turns null text from the detail model into an empty string before it reaches a TextView.
	 */
	private String orEmpty(final String s) {
		return nullToDefault(s, "");
	}

	private String nullToDefault(final String s, final String defaultValue) {
		return s == null ? defaultValue : s;
	}

	private View.OnClickListener lastTagClickListener = new LastTagClickListener();

	private void updateFavButton() {
		if (favorited) {
			favTv.setText(R.string.detailRemoveFav);
			favTv.setTextColor(getResources().getColor(R.color.text_title_light_2));
		} else {
			favTv.setText(R.string.detail_add_favorite);
			favTv.setTextColor(getResources().getColor(R.color.text_content));
		}
	}

	/**
	 * Sizes the image view to a fixed 20dp height with the width following the image's aspect
	 * ratio once the final image arrives. Example: with a 60px height and a 300 by 100 image,
	 * width becomes 300 * 60 / 100 = 180px, truncated by integer division.
	 */
	private void loadCover(final SimpleDraweeView cover, final String url) {
		BaseControllerListener controllerListener = new BaseControllerListener() {
			public void setCoverSize(String id, ImageInfo imageInfo, Animatable animatable) {
				super.onFinalImageSet(id, imageInfo, animatable);
				final int mapHeightDp = DisplayUtil.dipToPx(20.0F, getContext());
				final int mapWidthDp = imageInfo.getWidth() * mapHeightDp / imageInfo.getHeight();

				ViewGroup.LayoutParams params = cover.getLayoutParams();
				params.width = mapWidthDp;
				params.height = mapHeightDp;
				cover.requestLayout();
			}

			// Fresco delivers the result as Object; the cast relies on it being an ImageInfo.
			@Override public void onFinalImageSet(String id, Object object, Animatable animatable) {
				this.setCoverSize(id, (ImageInfo) object, animatable);
			}
		};

		DraweeController draweeController = Fresco.newDraweeControllerBuilder()
				.setUri(url)
				.setControllerListener(controllerListener)
				.build();
		cover.setController(draweeController);
	}

	/**
	 * Chooses the label in order: a non-empty chapter title wins, then id -1 gives the plain read
	 * label, and any other id, including the initial 0, is formatted by UnitFormatter.
	 */
	private void updateReadButton() {
		if (!TextUtils.isEmpty(readChapterTitle)) {
			readTv.setText(
					String.format(getContext().getString(R.string.detail_continue_read),
							readChapterTitle));
		} else if (readChapterId == -1) {
			readTv.setText(R.string.detailRead);
		} else {
			String unitTitle = UnitFormatter.formatUnit(getContext(), readChapterId);
			readTv.setText(
					String.format(getContext().getString(R.string.detail_continue_read), unitTitle));
		}
	}

	/**
	 * Only a code constructor exists and it inflates nothing, so the bound views stay null until
	 * setData runs.
	 */
	public DetailHeaderView(Context context) {
		super(context);
	}

	/**
	 * Sets maxLines to the target state and flips descExpanded at once; the listener then works in
	 * two pre-draw passes. The first records the target height and lifts the line limit, and the
	 * second removes the listener and animates the layout height from the old height to the
	 * target. Returning false cancels each of those frames so the unanimated jump is never drawn.
	 */
	private void toggleDescription() {
		final int animFromHeight = descTv.getHeight();
		descTv.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override public boolean onPreDraw() {
				if (!DetailHeaderView.this.descMeasured) {
					DetailHeaderView.this.descMeasured = true;
					// 让TextView获得最终高度
					DetailHeaderView.this.descFullHeight =
							DetailHeaderView.this.descTv.getBottom() - DetailHeaderView.this.descTv.getTop();
					DetailHeaderView.this.descTv.setMaxLines(Integer.MAX_VALUE);
				} else {
					DetailHeaderView.this.descMeasured = false;
					DetailHeaderView.this.descTv.getViewTreeObserver().removeOnPreDrawListener(this);

					DetailHeaderView.this.descAnimator = ValueAnimator.ofInt(animFromHeight,
							DetailHeaderView.this.descFullHeight);
					DetailHeaderView.this.descAnimator.addUpdateListener(
							new ValueAnimator.AnimatorUpdateListener() {
								@Override public void onAnimationUpdate(ValueAnimator animation) {
									final int value = (int) animation.getAnimatedValue();
									ViewGroup.LayoutParams params = DetailHeaderView.this.descTv.getLayoutParams();
									params.height = value;
									DetailHeaderView.this.descTv.setLayoutParams(params);
								}
							});
					DetailHeaderView.this.descAnimator.addListener(
							new Animator.AnimatorListener() {
								@Override public void onAnimationCancel(Animator animation) {

								}

								// After the animation the line limit is restored to 3 or unlimited
								// and the height returns to WRAP_CONTENT, so later text changes
								// lay out normally.
								@Override public void onAnimationEnd(Animator animation) {
									DetailHeaderView.this.descTv.setEnabled(true);
									DetailHeaderView.this.descTv.setClickable(true);
									DetailHeaderView.this.descTv.setMaxLines(
											DetailHeaderView.this.descExpanded ? Integer.MAX_VALUE : 3);
									ViewGroup.LayoutParams params = DetailHeaderView.this.descTv.getLayoutParams();
									params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
									DetailHeaderView.this.descTv.setLayoutParams(params);
								}

								@Override public void onAnimationRepeat(Animator animation) {

								}

								@Override public void onAnimationStart(Animator animation) {
									DetailHeaderView.this.descTv.setEnabled(false);
									DetailHeaderView.this.descTv.setClickable(false);
								}
							});
					DetailHeaderView.this.descAnimator.start();
				}
				return false;
			}
		});

		// Collapsing from the expanded state targets 3 lines, expanding targets unlimited; this
		// layout change is what the first pre-draw pass measures.
		descTv.setMaxLines(descExpanded ? 3 : Integer.MAX_VALUE);
		descExpanded = !descExpanded;
	}

	private void setBlurForeground(int color) {
		if (largeCover) {
			GradientDrawable.Orientation orientation = GradientDrawable.Orientation.BOTTOM_TOP;
			// Clearing the top byte zeroes alpha while keeping the RGB, e.g. 0xFF336699 becomes
			// 0x00336699, so the gradient fades from the opaque color at the bottom to transparent
			// at the top.
			int transparentColor = color & 0x00FFFFFF;
			int[] colors = new int[] { color, transparentColor, };
			GradientDrawable gradientDrawable = new GradientDrawable(orientation, colors);
			gradientDrawable.setShape(GradientDrawable.RECTANGLE);
			blurForeIv.setImageDrawable(gradientDrawable);
		} else {
			// The small-cover layout gets a solid tint instead of a gradient.
			blurForeIv.setImageDrawable(new ColorDrawable(color));
		}
	}

	/**
	 * Uses noticeText and blurForeIv, which are bound only after setData has inflated the content;
	 * notifyDataSetChanged makes the tag layout rebuild its tag views.
	 */
	public void applyThemeColor(int theme, int themeColorDark) {
		tagAdapter.notifyDataSetChanged();
		noticeText.setTextColor(theme);
		setBlurForeground(theme);
	}

	/**
	 * Backing list for the tag adapter, replaced wholesale by setData.
	 */
	private List<String> tags = new ArrayList<>();

	/**
	 * Adapter for MaxLineFlowTagLayout limited to two lines, with an extra inflated view returned
	 * by getMoreView.
	 */
	public class DetailTagAdapter extends MaxLineFlowTagLayout.TagAdapter {
		@Override
		public int getMaxLines() {
			return 2;
		}

		@Override
		public View getMoreView() {
			return LayoutInflater.from(getContext()).inflate(R.layout.item_new_detail_add_tag, null);
		}

		@Override
		public int getCount() {
			return tags.size();
		}

		@Override
		public Object getItem(int position) {
			return tags.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses convertView when given and inflates a fresh tag view otherwise, then binds the
		 * tag text and a click handler that sends a MangaTagEvent with mangaId and starts
		 * ActivityTagMangaList.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext())
						.inflate(R.layout.item_new_detail_tag, parent, false);
			}
			TextView textView = (TextView) convertView.findViewById(R.id.text);
			final String tag = (String) getItem(position);
			textView.setText(tag);
			textView.setTag(tag);
			convertView.setOnClickListener(new OnClickListener() {
				@Override public void onClick(View v) {
					String tag = (String) v.getTag();
					new MangaTagEvent(mangaId, tag).send();
					ActivityTagMangaList.start(getContext(), tag);
				}
			});
			return convertView;
		}
	}

	/**
	 * Created once and reattached to each newly inflated tag layout, so the same tags list keeps
	 * feeding it across layout switches.
	 */
	private DetailTagAdapter tagAdapter = new DetailTagAdapter();

	/**
	 * Registered on the tag layout's last view and forwarded to onLastTagClick only when a
	 * listener is set.
	 */
	private class LastTagClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			if (clickListener != null) {
				clickListener.onLastTagClick();
			}
		}
	}

	/**
	 * mangaId is stored even when the detail is null, in which case nothing else changes.
	 */
	public void setData(int mangaId, MangaDetail mangaDetail) {
		this.mangaId = mangaId;
		if (mangaDetail == null) {
			return;
		}

		boolean largeCover = !TextUtils.isEmpty(mangaDetail.pic);
		// Re-inflates only on the first call or when the cover kind changes; removeAllViews plus
		// ButterKnife.bind replaces every bound field with views from the new layout, so the
		// adapter and last-view listener must be attached again.
		if (this.largeCover != largeCover || !contentInflated) {
			this.largeCover = largeCover;

			removeAllViews();

			int layoutResId = largeCover ? R.layout.layout_detail_header_large_cover
					: R.layout.layout_detail_header_cover;
			LayoutInflater.from(getContext()).inflate(layoutResId, this, true);
			ButterKnife.bind(this);

			tagLayout.setAdapter(tagAdapter);
			tagLayout.setOnLastViewCLickListener(lastTagClickListener);

			contentInflated = true;
		}

		// A finish value of 1 appends the subscript string, styled by manga_title_subscript, after
		// the name.
		if (mangaDetail.finish == 1) {
			TextAppearanceSpan 炫彩 = new TextAppearanceSpan(getContext(),
					R.style.manga_title_subscript);
			SpannableString strFinished =
					new SpannableString(getResources().getString(R.string.subscript_finish));
			strFinished.setSpan(炫彩, 0, strFinished.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			SpannableStringBuilder builder = new SpannableStringBuilder();
			builder.append(orEmpty(mangaDetail.name));
			builder.append(strFinished);
			titleTv.setText(builder);
		} else {
			titleTv.setText(orEmpty(mangaDetail.name));
		}

		if (!TextUtils.isEmpty(mangaDetail.author)) {
			authorTv.setText(mangaDetail.author.trim());
			// The author click is wired only if a listener was set before this call, so
			// setDetailHeaderClickListener must come first for author taps to work.
			if (clickListener != null) {
				authorTv.setOnClickListener(v -> {
					clickListener.onAuthorClick(mangaDetail.author);
				});
			}
		} else {
			authorTv.setText("");
			authorTv.setOnClickListener(null);
		}

		String lastUpdateText =
				UnitFormatter.formatUnitShort(getContext(), mangaDetail.lastUpdateCid);
		updateTv.setText(
				getResources().getString(R.string.detail_update, lastUpdateText, mangaDetail.lastUpdateTime));

		popularTv.setText(
				String.format(getContext().getString(R.string.detailPopularText), mangaDetail.populars));
		// The rate is divided by 20 for the bar, e.g. 80 becomes 4.0.
		ratingBarRb.setRating(mangaDetail.rate / 20.0f);
		descTv.setText(orEmpty(mangaDetail.intro));
		descExpanded = false;
		// Lifting the line limit lets the first layout report the full line count; the pre-draw
		// listener then clamps to 3 lines and removes itself. Example: a 5-line intro becomes
		// collapsible, a 2-line intro does not.
		descTv.setMaxLines(Integer.MAX_VALUE);
		descTv.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override public boolean onPreDraw() {
				// 获得最终行数
				if (DetailHeaderView.this.descTv.getLineCount() > 2) {
					DetailHeaderView.this.descCollapsible = true;
				} else {
					DetailHeaderView.this.descCollapsible = false;
				}
				DetailHeaderView.this.descTv.setMaxLines(3);
				DetailHeaderView.this.descTv.getViewTreeObserver().removeOnPreDrawListener(this);
				// Returning false skips drawing the unclamped frame.
				return false;
			}
		});

		if (largeCover) {
			blurBackSdv.setImageURI(mangaDetail.pic);
		} else {
			// The small-cover layout's cover view is looked up here rather than bound.
			SimpleDraweeView cover = (SimpleDraweeView) findViewById(R.id.cover);
			cover.setImageURI(mangaDetail.logoPath);
		}

		// paymentType 0 always hides the tip; otherwise vipStatus 1 shows a VIP tip, a super manga
		// getting the discount times 10 to one decimal (0.85 becomes 8.5), and for other statuses
		// only paymentType 2 shows the chapter-count tip.
		if (mangaDetail.paymentType == 0) {
			vipTipsTv.setVisibility(GONE);
		} else {
			if (mangaDetail.vipStatus == 1) {
				vipTipsTv.setVisibility(VISIBLE);
				if (mangaDetail.superManga) {
					vipTipsTv.setText(getResources().getString(R.string.detail_vip_super_manga_tips,
							NumberFormatter.formatOneDecimal(MathUtils.multiply(mangaDetail.vipDiscount, 10.0))));
					vipTipsTv.setCompoundDrawablesWithIntrinsicBounds(
							getResources().getDrawable(R.drawable.ic_vip_pay), null, null, null);
				} else {
					vipTipsTv.setText(R.string.detail_vip_tips);
					vipTipsTv.setCompoundDrawablesWithIntrinsicBounds(
							getResources().getDrawable(R.drawable.ic_vip_free), null, null, null);
				}
			} else {
				if (mangaDetail.paymentType == 2) {
					vipTipsTv.setVisibility(VISIBLE);
					vipTipsTv.setText(
							getResources().getString(R.string.detail_payment_chapter_num_tips, mangaDetail.paymentChapNum));
					vipTipsTv.setCompoundDrawablesWithIntrinsicBounds(
							getResources().getDrawable(R.drawable.ic_vip_first_watch), null, null, null);
				} else {
					vipTipsTv.setVisibility(GONE);
				}
			}
		}

		// Copies into the adapter's own list, so mangaDetail.tags must not be null.
		tags.clear();
		tags.addAll(mangaDetail.tags);
		tagAdapter.notifyDataSetChanged();

		if (TextUtils.isEmpty(mangaDetail.noticeText)) {
			noticeLayout.setVisibility(GONE);
			noticeLine.setVisibility(GONE);
		} else {
			if (TextUtils.isEmpty(mangaDetail.noticeIcon)) {
				noticeIcon.setVisibility(GONE);
			} else {
				noticeIcon.setVisibility(VISIBLE);
				loadCover(noticeIcon, mangaDetail.noticeIcon);
			}

			// Kept for onClickNoticeLayout, which launches only when this type is non-zero.
			noticeId = mangaDetail.noticeCtrlType;
			noticeExtra = mangaDetail.noticeCtrlParam;
			noticeLayout.setVisibility(VISIBLE);
			noticeLine.setVisibility(VISIBLE);
			noticeText.setText(mangaDetail.noticeText);
		}

		// The free-read row is hidden without unlock data, or for vipStatus 1 unless the manga is
		// a super manga.
		if (mangaDetail.unlockable == null
				|| (mangaDetail.vipStatus == 1 && !mangaDetail.superManga)) {
			freeReadRl.setVisibility(GONE);
		} else {
			freeReadRl.setVisibility(VISIBLE);
			freeReadTv.setText(
					mangaDetail.unlockable.days + getResources().getString(R.string.free_read_wait_days));
			// Both this lambda and the login one call clickListener without a null check, so a
			// listener must be set before those views are tapped.
			freeReadHelpIv.setOnClickListener(v -> clickListener.onFreeReadHelpClick());

			boolean isLogin = UserSession.getInstance().isLoggedIn();
			if (isLogin) {
				// Zero remaining days shows the unlock text, a negative count the exception text,
				// and a positive count the remaining days.
				int remainDays = mangaDetail.unlockable.daysRemaining;
				if (remainDays == 0) {
					freeReadStatusTv.setText(getResources().getString(R.string.unlock_to_free_read));
					freeReadStatusTv.setTextColor(getResources().getColor(R.color.progress_completed));
				} else if (remainDays < 0) {
					freeReadStatusTv.setText(getResources().getString(R.string.free_read_exception));
					freeReadStatusTv.setTextColor(getResources().getColor(R.color.gray_text));
				} else {
					freeReadStatusTv.setText(getResources().getString(R.string.free_read_remaining_days, remainDays));
					freeReadStatusTv.setTextColor(getResources().getColor(R.color.text_content));
				}

				// Cleared so a login handler from an earlier logged-out setData does not remain.
				freeReadStatusTv.setOnClickListener(null);
			} else {
				freeReadStatusTv.setText(getResources().getString(R.string.login_to_read));
				freeReadStatusTv.setTextColor(getResources().getColor(R.color.login_read_text_color));
				freeReadStatusTv.setOnClickListener(
						view -> {
							clickListener.onLoginClick();
						});
			}
		}
		// The middle divider needs both tip rows visible; the bottom divider needs at least one.
		tipsMiddleLineTv.setVisibility(
				vipTipsTv.getVisibility() == VISIBLE && freeReadRl.getVisibility() == VISIBLE ? VISIBLE
						: GONE);
		tipsBottomLineTv.setVisibility(
				vipTipsTv.getVisibility() != GONE || freeReadRl.getVisibility() != GONE ? VISIBLE : GONE);
		// Both buttons are refreshed here because a fresh inflation would otherwise show the
		// layout's own text.
		updateFavButton();
		updateReadButton();
	}

	/**
	 * Always stored, but applied only once content exists; otherwise setData applies it later.
	 */
	public void setReadProgress(int chapterId, String chapterTitle) {
		readChapterId = chapterId;
		readChapterTitle = chapterTitle;
		if (contentInflated) {
			updateReadButton();
		}
	}

	@OnClick(R.id.description_layout) void onClickDescLayout() {
		if (descCollapsible) {
			toggleDescription();
		}
	}

	@OnClick(R.id.favorite) void onClickFav() {
		if (clickListener != null) {
			clickListener.onFavClick(favorited);
		}
	}

	@OnClick(R.id.notice_layout) void onClickNoticeLayout() {
		if (noticeId != 0) {
			LinkLauncher.launchWithBundle(getContext(), noticeId, noticeExtra, 40, "", "", 0);
		}
	}

	/**
	 * Consumes every touch on the rate layout by returning true and reports only ACTION_UP as a
	 * rate click.
	 */
	@OnTouch(R.id.rate_layout) boolean onClickRateLayout(View v, MotionEvent event) {
		if (clickListener != null && event.getAction() == MotionEvent.ACTION_UP) {
			clickListener.onRateClick();
		}
		return true;
	}

	@OnClick(R.id.read_layout) void onClickReadLayout() {
		if (clickListener != null) {
			clickListener.onReadClick();
		}
	}

	public void setDetailHeaderClickListener(DetailHeaderClickListener listener) {
		clickListener = listener;
	}

	/**
	 * Same deferred pattern as setReadProgress.
	 */
	public void setFavBtnStatus(boolean favorite) {
		favorited = favorite;
		if (contentInflated) {
			updateFavButton();
		}
	}

	/**
	 * Callbacks for header actions; onFavClick receives the favorite state at the time of the tap.
	 */
	public interface DetailHeaderClickListener {
		void onAuthorClick(String authorText);

		void onRateClick();

		void onReadClick();

		void onFavClick(boolean favorited);

		void onLoginClick();

		void onFreeReadHelpClick();

		void onLastTagClick();
	}
}
