/*
 * A list row for one post, showing its title, optional summary, counts, like state, up to three
 * thumbnails and a picture count badge. setModel binds a PostSummary and shows a picture only if
 * it is already in Fresco's bitmap memory cache, recording in each view's tag whether it was set.
 * loadPics, called after setModel, then requests the pictures whose tag is still false. A Paint
 * sized like the title text lets setModel estimate the title's line count and hide the summary
 * when a wrapping title shares the row with a side picture.
 */
package cn.elvetro.manga.md.widget;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.elvetro.manga.util.DisplayUtil;
import cn.elvetro.manga.util.TextMeasure;
import cn.elvetro.manga.md.model.PostSummary;
import cn.elvetro.wbk.ui.R;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;

public class UserCenterPassageView extends LinearLayout {
	private PostSummary model;
	private TextView titleView;
	private TextView timeView;
	private TextView contentView;
	private TextView likeNumView;
	private TextView scanNumView;
	private View picLayout;
	private SimpleDraweeView rightPicView;
	private SimpleDraweeView firstPicView;
	private SimpleDraweeView secondPicView;
	private SimpleDraweeView thirdPicView;
	private View picNumLayout;
	private TextView picNumView;
	private ImageView likeIconView;

	/**
	 * Used only to measure title text at 16 sp; nothing is drawn with it.
	 */
	private Paint paint;
	private int textWidthLimit;
	
	public UserCenterPassageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.item_user_detail_article, this, true);
		titleView = (TextView) findViewById(R.id.title);
		timeView = (TextView) findViewById(R.id.time);
		contentView = (TextView) findViewById(R.id.content);
		likeNumView = (TextView) findViewById(R.id.like_num);
		scanNumView = (TextView) findViewById(R.id.scan_num);
		picLayout = findViewById(R.id.pic_layout);
		rightPicView = (SimpleDraweeView) findViewById(R.id.right_pic);
		firstPicView = (SimpleDraweeView) findViewById(R.id.first_pic);
		secondPicView = (SimpleDraweeView) findViewById(R.id.second_pic);
		thirdPicView = (SimpleDraweeView) findViewById(R.id.third_pic);
		picNumLayout = findViewById(R.id.pic_num_layout);
		picNumView = (TextView) findViewById(R.id.pic_num);
		likeIconView = (ImageView) findViewById(R.id.like_icon);
		
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setTextSize(DisplayUtil.spToPx(16.0F, getContext()));
		// Estimated title width is the screen width minus 40 dp, times two thirds: 1080 px at
		// density 3 gives (1080 - 120) * 2 / 3 = 640 px.
		textWidthLimit = (getResources().getDisplayMetrics().widthPixels - DisplayUtil.dipToPx(40.0F, getContext())) * 2 / 3;
	}

	/**
	 * Shows the picture only on a memory-cache hit. The tag records true when the URI was set and
	 * false when the view was cleared, and loadPicIfNeeded reads it later.
	 */
	private void loadPicIfCached(SimpleDraweeView pv, String url) {
		if (TextUtils.isEmpty(url)) {
			pv.setImageURI((String)null);
			pv.setTag(false);
		} else {
			Uri uri = Uri.parse(url);
			if (Fresco.getImagePipeline().isInBitmapMemoryCache(uri)) {
				pv.setImageURI(uri);
				pv.setTag(true);
			} else {
				pv.setImageURI((String)null);
				pv.setTag(false);
			}
		}
	}

	/**
	 * Requests the pictures that setModel left empty and skips those already set, so the tag must
	 * have been written by loadPicIfCached first.
	 */
	private void loadPicIfNeeded(SimpleDraweeView pv, String url) {
		if (TextUtils.isEmpty(url)) {
			pv.setImageURI((String)null);
			pv.setTag(false);
		} else {
			Boolean b = (Boolean) pv.getTag();
			if (!b) {
				pv.setImageURI(Uri.parse(url));
				pv.setTag(true);
			}
		}
	}

	public void loadPics() {
		// Uses the same split as setModel: three or more thumbnails fill the three-picture strip,
		// while one or two use the single right picture.
		if (model.thumbnails == null) return;
		
		if (model.thumbnails.length >= 3) {
			loadPicIfNeeded(firstPicView, model.thumbnails[0]);
			loadPicIfNeeded(secondPicView, model.thumbnails[1]);
			loadPicIfNeeded(thirdPicView, model.thumbnails[2]);
		} else if (model.thumbnails.length > 0) {
			loadPicIfNeeded(rightPicView, model.thumbnails[0]);
		}
	}

	public void setModel(PostSummary model) {
		this.model = model;
		if (this.model.top) {
			// The sticky-post text is placed first and then covered by the icon span, so the icon
			// takes the place of that string, and two spaces separate it from the title.
			Drawable d = getResources().getDrawable(R.drawable.ic_top_sign);
			d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			String text = getResources().getString(R.string.sticky_post);
			// 要让图片替代指定的文字就要用ImageSpan
			ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BASELINE);
			// 开始替换，注意第2和第3个参数表示从哪里开始替换到哪里替换结束（start和end）
			SpannableString t = new SpannableString(text + "  " + this.model.title);
			t.setSpan(span, 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			titleView.setText(t);
		} else {
			titleView.setText(this.model.title);
		}

		// The line count uses the plain title, without the sticky prefix.
		int titleLines = TextMeasure.countLines(this.model.title, paint, textWidthLimit);
		// The summary is hidden only when the title wraps and one or two thumbnails sit on the
		// right. In every other case it appears, unless it is blank after trimming.
		if (titleLines <= 1 || this.model.thumbnails == null || this.model.thumbnails.length == 0 || this.model.thumbnails.length >= 3) {
			contentView.setVisibility(View.VISIBLE);
			if (TextUtils.isEmpty(this.model.summary.trim())) {
				contentView.setVisibility(View.GONE);
			} else {
				contentView.setVisibility(View.VISIBLE);
				contentView.setText(this.model.summary);
			}
		} else {
			contentView.setVisibility(View.GONE);
		}
		
		timeView.setText(this.model.timeText);
		likeNumView.setText(String.valueOf(this.model.likes));
		scanNumView.setText(this.model.hitsText);
		if (this.model.liked){
			likeIconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_liked));
		}else{
			likeIconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_unlike));
		}

		if (this.model.thumbnails == null || this.model.thumbnails.length == 0) {
			rightPicView.setVisibility(View.GONE);
			picLayout.setVisibility(View.GONE);
		} else {
			// One or two thumbnails show only the first, on the right; three or more fill the
			// strip with the first three.
			if (this.model.thumbnails.length < 3) {
				rightPicView.setVisibility(View.VISIBLE);
				picLayout.setVisibility(View.GONE);
				loadPicIfCached(rightPicView, this.model.thumbnails[0]);
			} else {
				rightPicView.setVisibility(View.GONE);
				picLayout.setVisibility(View.VISIBLE);
				loadPicIfCached(firstPicView, this.model.thumbnails[0]);
				loadPicIfCached(secondPicView, this.model.thumbnails[1]);
				loadPicIfCached(thirdPicView, this.model.thumbnails[2]);
			}
		}

		// The badge appears only with more than three thumbnails and is formatted with the total
		// count, e.g. 5 for five pictures.
		if (this.model.thumbnails == null || this.model.thumbnails.length <= 3) {
			picNumLayout.setVisibility(View.GONE);
		} else {
			picNumLayout.setVisibility(View.VISIBLE);
			picNumView.setText(getResources().getString(R.string.n_pic, this.model.thumbnails.length));
		}
	}
}
