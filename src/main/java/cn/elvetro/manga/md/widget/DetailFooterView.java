/*
 * Builds the footer of a manga detail page: a row of related-manga items plus a link view. setData
 * forwards the link list to the link view and rebuilds the item row from scratch, each item
 * carrying its manga id as a view tag. The shared click listener reads that tag to open the
 * clicked manga's detail and sends a recommend event pairing it with the manga currently shown.
 */
package cn.elvetro.manga.md.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import cn.elvetro.manga.md.activity.ActivityMangaDetail;
import cn.elvetro.manga.md.model.LinkItem;
import cn.elvetro.manga.md.model.d.ComicItem;
import cn.elvetro.manga.md.stat.DetailFooterRecommendEvent;
import cn.elvetro.manga.util.DisplayUtil;
import cn.elvetro.wbk.ui.R;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

public class DetailFooterView extends LinearLayout {
	@BindView(R.id.group_title) TextView titleTv;
	@BindView(R.id.group_layout) LinearLayout groupLayout;
	@BindView(R.id.more_link) DetailLinkView linkMoreView;

	/**
	 * Id of the manga this footer belongs to, recorded by setData and reported alongside the
	 * clicked id.
	 */
	private int mangaId;
	private RelatedItemClickListener itemClickListener = new RelatedItemClickListener();

	public DetailFooterView(Context context) {
		super(context);
		init(context);
	}

	/**
	 * Inflated with groupLayout as parent but not attached, so the returned view carries
	 * LinearLayout layout params that setData can cast and adjust before adding it.
	 */
	private View createItemView(ComicItem item) {
		View v = LayoutInflater.from(getContext()).inflate(
				R.layout.item_manga_related, groupLayout, false);

		View vLayout = v.findViewById(R.id.item_layout);
		vLayout.setOnClickListener(itemClickListener);
		// The id is boxed as the tag; the click listener unboxes it with an int cast.
		vLayout.setTag(item.id);

		SimpleDraweeView cover = (SimpleDraweeView) v
				.findViewById(R.id.cover);
		cover.setImageURI(item.logo);
		TextView name = (TextView) v.findViewById(R.id.name);
		name.setText(item.name);
		TextView desc = (TextView) v.findViewById(R.id.desc);
		desc.setText(item.author);

		return v;
	}

	private void init(Context context) {
		LayoutInflater.from(context).inflate(R.layout.layout_detail_footer, this);
		ButterKnife.bind(this);
	}

	public void setData(int mangaId, List<ComicItem> item, List<LinkItem> linkItemList) {
		this.mangaId = mangaId;
		linkMoreView.setData(mangaId, linkItemList);
		// Clears the previous items so repeated setData calls do not stack rows.
		groupLayout.removeAllViews();
		// A null or empty list hides both the title and the row, while the link view is still
		// updated above.
		if (item == null || item.isEmpty()) {
			titleTv.setVisibility(GONE);
			groupLayout.setVisibility(GONE);
		} else {
			titleTv.setVisibility(VISIBLE);
			groupLayout.setVisibility(VISIBLE);
			int itemNum = item.size();
			for (int i = 0; i < itemNum; i++) {
				View v = createItemView(item.get(i));
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) v.getLayoutParams();
				// Every item after the first gets a 5dp left margin, so three items produce two
				// gaps.
				if (i != 0) {
					params.leftMargin = DisplayUtil.dipToPx(5.0F, getContext());
				}
				groupLayout.addView(v);
			}
		}
	}

	private class RelatedItemClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			int mangaId = (int) v.getTag();
			ActivityMangaDetail.start(DetailFooterView.this.getContext(), mangaId, 40, "");
			new DetailFooterRecommendEvent(mangaId, DetailFooterView.this.mangaId).send();
		}
	}
}
