/*
 * A grid cell for one comic series, showing its cover, title, author and an optional update line.
 * bind stores the series and fills the views. With imageCached false, the cover is shown only on a
 * memory-cache hit and is otherwise cleared; loadCover later requests the cover of whatever series
 * was last bound. The click listener reads the stored series at click time.
 */
package cn.elvetro.manga.md.widget;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.elvetro.manga.md.model.ComicSeries;
import cn.elvetro.wbk.ui.R;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;

public class UserCenterSeriesItemView extends LinearLayout {
	private ComicSeries series;
	private SimpleDraweeView coverView;
	private TextView titleView;
	private TextView authorView;
	private TextView updateView;

	public UserCenterSeriesItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.item_fragment_user_detail_series_item, this, true);
		this.setOrientation(LinearLayout.VERTICAL);
		coverView = (SimpleDraweeView) findViewById(R.id.item_fragment_user_detail_grid_sdv);
		titleView = (TextView) findViewById(R.id.item_fragment_user_detail_grid_title_tv);
		authorView = (TextView) findViewById(R.id.item_fragment_user_detail_grid_author_tv);
		updateView = (TextView) findViewById(R.id.item_fragment_user_detail_grid_update_tv);
	}

	public void loadCover() {
		if (series != null) {
			coverView.setImageURI(Uri.parse(series.getCoverUrl()));
		}
	}

	/**
	 * Shorthand that always loads the cover directly.
	 */
	public void bind(ComicSeries series, boolean updated) {
		bind(series, updated, true);
	}

	public void bind(ComicSeries series, boolean updated, boolean imageCached) {
		this.series = series;
		titleView.setText(this.series.getTitle());
		authorView.setText(this.series.getAuthor());
		
		if (updated) {
			// The update text is the localized prefix followed directly by the series' update
			// info, with no separator added here.
			updateView.setText(getContext().getString(R.string.series_item_update) + this.series.getUpdateInfo());
			updateView.setVisibility(View.VISIBLE);
		} else {
			updateView.setText("");
			updateView.setVisibility(View.GONE);
		}

		Uri uri = Uri.parse(this.series.getCoverUrl());

		// With imageCached true the cover is requested unconditionally. Otherwise a cache miss
		// clears the view, so a reused cell does not show the previous series' cover before
		// loadCover runs.
		if (imageCached || Fresco.getImagePipeline().isInBitmapMemoryCache(uri)) {
			coverView.setImageURI(uri);
		} else {
			coverView.setImageURI((String) null);
		}
	}

	/**
	 * Replaces any click listener on this view. Clicks before the first bind are ignored, and the
	 * listener receives the id and chapter id of the series bound at click time.
	 */
	public void setSeriesListener(final OnSeriesClickListener listener) {
		setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (series != null) {
					listener.onSeriesClick(series.getId(), series.getChapterId());
				}
			}
		});
	}

	public interface OnSeriesClickListener {
		public void onSeriesClick(int seriesId, int chapterId);
	}
}
