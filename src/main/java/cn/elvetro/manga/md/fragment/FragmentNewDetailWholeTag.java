/*
 * Shows every tag of one manga in a full-screen dialog, with the manga id, tag list and accent
 * color read from the arguments in onCreate. onViewCreated binds a flow layout to an adapter over
 * that list. The first three tags are drawn as filled chips colored by TagColors, and the rest as
 * chips outlined in the accent color. Tapping a tag sends a stat event and opens the manga list
 * for that tag, and tapping the outer layout dismisses the dialog.
 */
package cn.elvetro.manga.md.fragment;

import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.elvetro.manga.md.activity.ActivityTagMangaList;
import cn.elvetro.manga.md.image.TagColors;
import cn.elvetro.manga.md.stat.MangaTagEvent;
import cn.elvetro.manga.md.widget.FlowTagLayout;
import cn.elvetro.manga.util.DisplayUtil;
import cn.elvetro.wbk.ui.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 新详情页-全部标签
 */
public class FragmentNewDetailWholeTag extends FullScreenDialogFragment {

	private FlowTagLayout tagLayout;
	/**
	 * Replaced in onCreate by the "whole_tag" argument list when arguments exist; this empty list
	 * remains only when none were set.
	 */
	private List<String> tags = new ArrayList<>();
	private WholeTagAdapter adapter;
	private int mid;
	private int accentColor;
	/**
	 * Pixel size read from a dimension resource and used by both chip styles.
	 */
	private int cornerRadius;
	private View scrollView;
	private LinearLayout container;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			mid = args.getInt("mid");
			tags = args.getStringArrayList("whole_tag");
			accentColor = args.getInt("accent_color", getResources().getColor(R.color.article_tag_first_bg));
		}
		cornerRadius = getResources().getDimensionPixelSize(R.dimen.new_detail_whole_tag_radius);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    View view = inflater.inflate(R.layout.fragment_new_detail_whole_tag, container,false);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		scrollView = view.findViewById(R.id.new_detail_whole_tag_sv);
		container = (LinearLayout) view.findViewById(R.id.new_detail_whole_tag_ll);
		tagLayout = (FlowTagLayout) view.findViewById(R.id.fragment_whole_tag_ftl);
		adapter = new WholeTagAdapter();
		tagLayout.setAdapter(adapter);
		// From API 24 (N) on, the scroll view's top margin is set to zero in code; on older
		// versions the layout's own margin is kept.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) scrollView.getLayoutParams();
			layoutParams.topMargin = 0;
			scrollView.setLayoutParams(layoutParams);
		}
		view.findViewById(R.id.layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismiss();
			}
		});
	}

	private class WholeTagAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return tags.size();
		}

		@Override
		public Object getItem(int i) {
			return tags.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(final int i, View convertView, ViewGroup viewGroup) {
			// Inflates only when no recycled view is given; there is no holder, so findViewById
			// runs on every bind.
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_new_detail_add_tag_recom, null);
			}
			final String tag = (String) getItem(i);
			TextView TagText = (TextView) convertView.findViewById(R.id.tv_tag);
			// Example: positions 0, 1 and 2 get a TagColors fill chosen by index plus the embed
			// text color; position 3 and later get the main background, a 1dp accent stroke and
			// accent text.
			if (i < 3) {
				GradientDrawable solidDrawable = new GradientDrawable();
				solidDrawable.setColor(TagColors.tagBackgroundColor(getActivity(), i, accentColor));
				solidDrawable.setCornerRadius(cornerRadius);
				TagText.setBackgroundDrawable(solidDrawable);
				TagText.setTextColor(getResources().getColor(R.color.text_embed));
			} else {
				GradientDrawable solidDrawable = new GradientDrawable();
				solidDrawable.setColor(getResources().getColor(R.color.bg_main));
				solidDrawable.setStroke(DisplayUtil.dipToPx(1, getContext()), accentColor);//边线
				solidDrawable.setCornerRadius(cornerRadius);
				TagText.setBackgroundDrawable(solidDrawable);
				TagText.setTextColor(accentColor);
			}
			TagText.setText(tag);
			// The listener is replaced on every bind, so it refers to the tag now shown in this
			// recycled view.
			TagText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The stat event is sent before the tag list screen is opened, and both use
					// the tag captured for this row.
					new MangaTagEvent(mid, tag).send();
					ActivityTagMangaList.start(getActivity(), tag);
				}
			});
			return convertView;
		}
	}
}
