/*
 * Lists a manga's chapters as an expandable list of sections, with each child row holding up to
 * four chapter buttons taken from the section's items. In normal mode a button tap passes the
 * chapter id to DetailGridCallback. In download mode taps toggle the chapter in selectedChapters,
 * keep a running size total and report the counts through onSelectionChanged. Button styling
 * depends on the mode, the last-read chapter, the callback's chapter state and an optional accent
 * colour. init must run first to attach the adapter and read saved settings, and setDownloadMode
 * and clearSelection call the callback directly, so it must be set before them.
 */
package cn.elvetro.manga.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.elvetro.common.display.ImageSampler;
import cn.elvetro.manga.logic.ChapterInfo;
import cn.elvetro.manga.logic.SectionInfo;
import cn.elvetro.manga.logic.SettingsPrefs;
import cn.elvetro.manga.util.DisplayUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class ViewDetailGrid extends ExpandableListView {

	/**
	 * Supplied by the host. getChapterState returns a code per chapter, where 0 counts as pending
	 * for download and 3 is drawn as completed; the other methods report taps, height changes and
	 * selection totals.
	 */
	public static interface DetailGridCallback {
		int getChapterState(int mangaId);

		void onChapterClick(int mangaId);

		void onLayoutChanged();

		void onSelectionChanged(int selNum, int pendingNum, int total, boolean updateNow);
	}

	private class GroupViewHolder {
		TextView titleView;
		TextView textView;
		ProgressBar progressBar;
	}

	/**
	 * Reads straight from groups; each child is a row of four chapters, not one chapter.
	 */
	private class ChapterAdapter extends BaseExpandableListAdapter {

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return groups == null ? null : groups.get(groupPosition).items.get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
				View convertView, ViewGroup parent) {
			// Out-of-range positions produce no view.
			if (groups == null || groupPosition >= groups.size()
					|| childPosition >= groups.get(groupPosition).items.size()) {
				return null;
			}

			ViewChapterRow chapterRow = null;
			// A row is inflated once, with bindItems called before its button and flag arrays are
			// used, and the ViewChapterRow is kept in the tag.
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_detail_grid,
						null);
				chapterRow = (ViewChapterRow) convertView.findViewById(R.id.chapterItem);
				chapterRow.bindItems();

				convertView.setTag(chapterRow);
			} else {
				chapterRow = (ViewChapterRow) convertView.getTag();
			}

			ArrayList<ChapterInfo> items = groups.get(groupPosition).items;
			// Child row n covers items 4n to 4n+3. For example, with 10 chapters row 2 fills slots
			// 0 and 1 from items 8 and 9 and hides slots 2 and 3.
			for (int i = 0; i < 4; ++i) {
				int index = childPosition * 4 + i;
				ChapterInfo chapter = null;
				if (index >= 0 && index < items.size()) {
					chapter = items.get(index);
				}

				if (chapter != null) {
					chapterRow.chapterButtons[i].setVisibility(View.VISIBLE);
					chapterRow.chapterButtons[i].setText(chapter.pageUrl);
					chapterRow.chapterButtons[i].setTag(chapter.mangaId);

					chapterRow.flagImages[i]
							.setVisibility(chapter.hasUnread() ? View.VISIBLE : View.INVISIBLE);

					styleChapterButton(chapter.mangaId, chapterRow.chapterButtons[i],
							chapter.hasUnread());

					// Copied into finals so the listener keeps this chapter's values after the row
					// is rebound.
					final int chapterId = chapter.mangaId;
					final boolean hasUnread = chapter.hasUnread();

					// The size added to the selection depends on quality: getScaleBits derives
					// bits from downloadQuality and the page count, and the chapter state gives
					// the size for those bits.
					int bits = ImageSampler.getScaleBits(getContext(), downloadQuality,
							chapter.pageCount);
					final int size = chapter.state.getSize(bits);
					chapterRow.chapterButtons[i].setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							// A tap toggles selection, with presence in the map meaning selected:
							// the first tap adds the size and the second subtracts it. Only this
							// button is restyled.
							if (downloadMode) {
								if (selectedChapters.get(chapterId) != null) {
									selectedChapters.remove(chapterId);
									selectedTotalSize -= size;
								} else {
									selectedChapters.put(chapterId, true);
									selectedTotalSize += size;
								}

								styleChapterButton(chapterId, (Button) v, hasUnread);

								if (callback != null) {
									// pendingCount is the figure computed when download mode was
									// entered.
									callback.onSelectionChanged(selectedChapters.size(),
											pendingCount, selectedTotalSize, false);
								}
							} else if (callback != null) {
								callback.onChapterClick(chapterId);
							}
						}
					});
				} else {
					// Empty slots are invisible rather than gone, so the remaining buttons keep
					// their grid positions.
					chapterRow.chapterButtons[i].setVisibility(View.INVISIBLE);
					chapterRow.flagImages[i].setVisibility(View.INVISIBLE);
				}
			}

			return convertView;
		}

		@Override
		public int getChildrenCount(int groupPosition) {

			int childrenCount = 0;
			if (groups != null) {
				int size = groups.get(groupPosition).items.size();
				// Ceiling of items divided by 4: 8 items give 2 rows, 9 give 3 and 0 give none.
				childrenCount = size / 4 + (size % 4 == 0 ? 0 : 1);
			}

			return childrenCount;
		}

		@Override
		public Object getGroup(int groupPosition) {
			return groups == null ? null : groups.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return groups == null ? 0 : groups.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
				ViewGroup parent) {
			if (groups == null || groupPosition >= groups.size()) {
				return null;
			}

			GroupViewHolder holder = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(
						R.layout.item_detail_grid_group, null);
				holder = new GroupViewHolder();
				holder.titleView = (TextView) convertView.findViewById(R.id.dtGroupTitle);
				holder.textView = (TextView) convertView.findViewById(R.id.dtGroupText);
				holder.progressBar = (ProgressBar) convertView.findViewById(R.id.dtProg);

				convertView.setTag(holder);
			} else {
				holder = (GroupViewHolder) convertView.getTag();
			}

			holder.titleView.setText(groups.get(groupPosition).title);

			// A checked section replaces its summary with the checking message and shows a
			// spinner; setChapLoadState sets this flag on every section.
			if (groups.get(groupPosition).checked) {
				holder.textView.setText(getContext().getString(R.string.chapterCheckingNew));
				holder.progressBar.setVisibility(View.VISIBLE);
			} else {
				holder.textView.setText(groups.get(groupPosition).summary);
				holder.progressBar.setVisibility(View.GONE);
			}

			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
	}

	/**
	 * -1 means no last-read chapter; styleChapterButton compares it with chapter ids.
	 */
	private int lastChapter;
	private ArrayList<SectionInfo> groups;
	private int downloadQuality;
	private boolean downloadMode;
	/**
	 * Ids selected in download mode; only the key matters, since every stored value is true.
	 */
	private HashMap<Integer, Boolean> selectedChapters;
	/**
	 * Sum of the sizes of the selected chapters, kept in step by the click handler and reset by
	 * clearSelection.
	 */
	private int selectedTotalSize;
	/**
	 * Number of chapters whose state was 0 when download mode was last switched on.
	 */
	private int pendingCount;
	private ChapterAdapter adapter;
	private DetailGridCallback callback;
	private int buttonPadding;
	private int chapterBorderWidth;
	/**
	 * 0 selects the stock highlight drawable; any other value builds a rounded background in that
	 * colour.
	 */
	private int accentColor;

	public ViewDetailGrid(Context context, AttributeSet attrs) {
		super(context, attrs);

		groups = new ArrayList<SectionInfo>();
		adapter = new ChapterAdapter();
		downloadMode = false;
		selectedChapters = new HashMap<Integer, Boolean>();
		selectedTotalSize = 0;
		lastChapter = -1;
		buttonPadding = 0;
		downloadQuality = 1;
	}

	public ViewDetailGrid(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		groups = new ArrayList<SectionInfo>();
		adapter = new ChapterAdapter();
		downloadMode = false;
		selectedChapters = new HashMap<Integer, Boolean>();
		selectedTotalSize = 0;
		lastChapter = -1;
		buttonPadding = 0;
		downloadQuality = 1;
	}

	public ViewDetailGrid(Context context) {
		super(context);

		groups = new ArrayList<SectionInfo>();
		adapter = new ChapterAdapter();
		downloadMode = false;
		selectedChapters = new HashMap<Integer, Boolean>();
		selectedTotalSize = 0;
		lastChapter = -1;
		buttonPadding = 0;
		downloadQuality = 1;
	}

	/**
	 * With an accent colour, builds a 15 dp rounded background plus a pressed variant at alpha
	 * 192; for example, opaque red 0xFFFF0000 gives 0xC0FF0000 when pressed. The empty state set
	 * matches every state, so it must be added after the pressed one.
	 */
	private Drawable getSelectedChapterBackground() {
		Drawable d = null;
		if (accentColor == 0) {
			d = getResources().getDrawable(R.drawable.bg_round_selected_32);
		} else {

			int radius = DisplayUtil.dipToPx(15f, getContext());
			GradientDrawable gd1 = new GradientDrawable();
			gd1.setCornerRadius(radius);
			gd1.setColor(accentColor);

			int pressColor2 = Color.argb(192, Color.red(accentColor), Color.green(accentColor),
					Color.blue(accentColor));

			GradientDrawable gd2 = new GradientDrawable();
			gd2.setCornerRadius(radius);
			gd2.setColor(pressColor2);

			StateListDrawable states = new StateListDrawable();
			states.addState(new int[] { android.R.attr.state_pressed }, gd2);
			states.addState(new int[] {}, gd1);
			d = states;
		}

		return d;
	}

	public void init() {

		downloadQuality = SettingsPrefs.getInstance().getDownloadQuality(getContext());
		setAdapter(adapter);
		// Consuming every group click stops taps from collapsing or expanding sections; expandAll
		// opens them instead.
		setOnGroupClickListener(new OnGroupClickListener() {

			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition,
					long id) {
				return true;
			}
		});

		buttonPadding = DisplayUtil.dipToPx(4f, getContext());
		chapterBorderWidth = (int) (getResources().getDimension(R.dimen.chapter_button_border_width));
	}

	public void refresh() {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	public void invalidateAll() {
		// Forces every row to be rebuilt; setDownloadMode uses it so each button's style follows
		// the new mode.
		if (adapter != null) {
			adapter.notifyDataSetInvalidated();
		}
	}

	public void expandAll() {
		if (adapter != null) {
			for (int i = 0; i < adapter.getGroupCount(); ++i) {
				this.expandGroup(i);
			}
		}
	}

	/**
	 * Resets the selection and the size, redraws, and reports zero for all three counts, pending
	 * included.
	 */
	public void clearSelection() {
		selectedChapters.clear();
		selectedTotalSize = 0;
		refresh();
		callback.onSelectionChanged(0, 0, 0, false);
	}

	public int getDownQuality() {
		return downloadQuality;
	}

	public int getSelChapterNum() {
		return selectedChapters.size();
	}

	public int getSelTotalSize() {
		return selectedTotalSize;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (callback != null && h != oldh) {
			callback.onLayoutChanged();
		}
	}

	public void setAccentColor(int color) {
		accentColor = color;
		refresh();
	}

	public void setChapLoadState(boolean bOn) {

		if (groups != null) {
			for (SectionInfo group : groups) {
				group.setChecked(bOn);
			}
		}

		refresh();
	}

	/**
	 * The adapter reads the caller's list directly; the current selection is left as it is.
	 */
	public void setDataSource(ArrayList<SectionInfo> src) {
		groups = src;
		refresh();
	}

	/**
	 * Leaving download mode clears the selection. Entering it counts chapters with state 0 into
	 * pendingCount, so 12 chapters of which 5 have state 0 give 5. In both cases all rows are
	 * invalidated.
	 */
	public void setDownloadMode(boolean bDownload) {
		downloadMode = bDownload;
		if (!bDownload) {
			clearSelection();
		} else if (groups != null) {
			pendingCount = 0;
			for (SectionInfo section : groups) {
				for (ChapterInfo info : section.items) {
					int state = callback.getChapterState(info.mangaId);
					if (state == 0) {
						++pendingCount;
					}
				}
			}
		}

		invalidateAll();
	}

	/**
	 * Stores and persists the quality only when it differs; sizes read it when rows are next
	 * bound.
	 */
	public void setDownloadQuality(int quality) {
		if (downloadQuality != quality) {
			downloadQuality = quality;
			SettingsPrefs.getInstance().setDownloadQuality(getContext(), quality);
		}
	}

	public void setIViewDetailGrid(DetailGridCallback callback) {
		this.callback = callback;
	}

	public void setLastChapter(int lastChapter) {
		this.lastChapter = lastChapter;
	}

	/**
	 * Resets the button to the normal look first, because recycled buttons keep earlier styles,
	 * then overrides it. In download mode a chapter with a nonzero state or the unread flag is
	 * disabled, and otherwise a selected one gets the highlight. Outside download mode the
	 * last-read chapter is highlighted, or state 3 is drawn as completed. Without a callback the
	 * state counts as 0.
	 */
	private void styleChapterButton(int mangaId, Button button, boolean hasUnread) {
		button.setEnabled(true);
		button.setBackgroundResource(R.drawable.bg_round_normal_32);
		button.setTextColor(getResources().getColor(R.color.item_normal));

		int state = callback != null ? callback.getChapterState(mangaId) : 0;
		if (downloadMode) {
			if (state != 0 || hasUnread) {
				button.setEnabled(false);
				button.setBackgroundResource(R.drawable.shape_round_border_32_disable);
				button.setTextColor(getResources().getColor(R.color.item_normal));
			} else if (selectedChapters.get(mangaId) != null) {
				button.setBackgroundDrawable(getSelectedChapterBackground());
				button.setTextColor(getResources().getColor(R.color.text_embed));
			}
		} else {

			if (lastChapter == mangaId) {
				button.setBackgroundDrawable(getSelectedChapterBackground());
				button.setTextColor(getResources().getColor(R.color.text_embed));
			} else if (state == 3) {
				button.setBackgroundResource(R.drawable.bg_round_completed_32);
				button.setTextColor(getResources().getColor(R.color.item_completed));
			}
		}

		// Padding is applied last, because setting a background can replace the view's padding
		// with the drawable's own.
		button.setPadding(buttonPadding, 0, buttonPadding, 0);
	}
}
