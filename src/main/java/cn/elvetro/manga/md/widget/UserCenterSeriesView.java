/*
 * A white block of three fixed series cells, taken from the inflated layout and kept in items by
 * position 0 to 2. bindItem fills or hides one cell, setItemClickListener puts a click listener on
 * one cell, and loadCovers asks each cell to load the cover of the series it holds.
 */
package cn.elvetro.manga.md.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import cn.elvetro.manga.md.model.ComicSeries;
import cn.elvetro.wbk.ui.R;

public class UserCenterSeriesView extends LinearLayout {
	private UserCenterSeriesItemView firstItemView;
	private UserCenterSeriesItemView secondItemView;
	private UserCenterSeriesItemView thirdItemView;

	/**
	 * Positions index this array directly, so only 0, 1 and 2 are valid.
	 */
	private UserCenterSeriesItemView[] items = new UserCenterSeriesItemView[3];

	public UserCenterSeriesView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.item_fragment_user_detail_series, this, true);
		this.setOrientation(LinearLayout.VERTICAL);
		this.setBackgroundColor(0xFFFFFFFF);
		firstItemView = (UserCenterSeriesItemView) findViewById(R.id.first_udsiv);
		secondItemView = (UserCenterSeriesItemView) findViewById(R.id.second_udsiv);
		thirdItemView = (UserCenterSeriesItemView) findViewById(R.id.third_udsiv);
		items[0] = firstItemView;
		items[1] = secondItemView;
		items[2] = thirdItemView;
	}

	public void loadCovers() {
		for (UserCenterSeriesItemView item : items) {
			item.loadCover();
		}
	}

	public void setItemClickListener(int position, OnClickListener listener) {
		items[position].setOnClickListener(listener);
	}

	public void bindItem(int position, ComicSeries series) {
		// Defaults to showing the update line and loading the cover right away.
		bindItem(position, series, true, true);
	}

	public void bindItem(int position, ComicSeries series, boolean updated, boolean imageCached) {
		// A null series makes the cell INVISIBLE rather than GONE, so the other cells keep their
		// positions; the hidden cell keeps the series it was bound to before.
		if (series == null) {
			items[position].setVisibility(View.INVISIBLE);
		} else {
			items[position].setVisibility(View.VISIBLE);
			items[position].bind(series, updated, imageCached);
		}
	}
}
