/*
 * Shows chapter lists as an expandable list. Each group is a section with a title and subtitle,
 * and each child is a row of up to four chapter buttons. setData stores the section list and
 * refreshes the GridAdapter, which works out row counts and button contents from that list on
 * demand. init must run first, because refresh and expandAll do nothing while the adapter is null.
 * A button press reports group, row and column to the registered OnChildClickListener, and getItem
 * turns that triple back into a chapter using the same four-per-row layout.
 */
package cn.elvetro.manga.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.elvetro.manga.logic.ComicDetailResponse;

import java.util.ArrayList;

public class ViewDetailGridWeb extends ExpandableListView{
	/**
	 * Receives a pressed chapter button's position as group index, row within the group, and
	 * column 0 to 3; pass these to getItem to get the chapter.
	 */
	public interface OnChildClickListener{
		void onChildClick(View view, int groupPosition, int row,int col);
	}
	
	private class GroupHolder{
		TextView textView;
		TextView titleText;
		ProgressBar progressBar;
	}
	
	/**
	 * Exposes each group's chapters as rows of four, so a child position is a row index, not a
	 * chapter index.
	 */
	private class GridAdapter extends BaseExpandableListAdapter {

		public Object getChild(int groupPosition, int childPosition) {
			return (groups == null) ? null: (groups.get(groupPosition).chapters != null ? groups.get(groupPosition).chapters.get(childPosition) : null);
		}
	
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}
	
		public View getChildView(final int groupPosition, final int childPosition,
				boolean arg2, View convertView, ViewGroup arg4) {
			if (groups == null ||
					groupPosition>=groups.size() ||
					childPosition>= groups.get(groupPosition).chapters.size()){
				return null;
			}
			
			ViewChapterRow rows;
			// A new row view is inflated here and its ViewChapterRow is kept in the tag, so
			// bindItems runs only once per fresh view; recycled views reuse the stored row and are
			// rebound below.
			if (convertView == null){
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_detail_grid, null);
				rows = (ViewChapterRow)convertView.findViewById(R.id.chapterItem);
				convertView.setTag(rows);
				rows.bindItems();
			}else{
				rows = (ViewChapterRow)convertView.getTag();
			}
			
			ArrayList<ComicDetailResponse.ChapterInfo> chapters = groups.get(groupPosition).chapters;
			int count = chapters.size();
			// each row shows up to 4 chapter buttons
			for(int col=0; col<4; col++){
				// Row and column map to a chapter index; with 10 chapters, row 2 shows indexes 8
				// and 9 in columns 0 and 1, and columns 2 and 3 are hidden.
				int pos = childPosition * 4 + col;
				if (pos < count) {
					ComicDetailResponse.ChapterInfo chapterInfo = chapters.get(pos);
					rows.chapterButtons[col].setVisibility(VISIBLE);
					rows.chapterButtons[col].setBackgroundResource(R.drawable.common_btn);
					
					// A null or empty name falls back to the numeric chapter id.
					if (chapterInfo.chapterName == null ||chapterInfo.chapterName.equals("")) {
						rows.chapterButtons[col].setText(String.valueOf(chapterInfo.chapterId));
					} else {
						rows.chapterButtons[col].setText(chapterInfo.chapterName);
					}
					
					final int col1 = col;
					// The listener is replaced on every bind because a recycled view would
					// otherwise report the positions of the row it showed before.
					rows.chapterButtons[col].setOnClickListener(new OnClickListener() {
						public void onClick(View view) {
							listener.onChildClick(view, groupPosition, childPosition, col1);
						}
					});
				} else {
					// INVISIBLE rather than GONE keeps the empty cells' space in the row.
					rows.chapterButtons[col].setVisibility(INVISIBLE);
				}
			}
			
			return convertView;
		}
	
		public int getChildrenCount(int groupPosition) {
			int rowCount = 0;
			
			if (groups != null && groups.get(groupPosition).chapters != null) {
				int count = groups.get(groupPosition).chapters.size();
				// The row count is chapters divided by four, rounded up: 10 chapters give 2 full
				// rows plus 1 partial row, so 3.
				rowCount = count / 4;
				rowCount += (count % 4) == 0 ? 0 : 1;
			}
			
			return rowCount;
		}
	
		public Object getGroup(int groupPosition) {
			return groups == null ? null : groups.get(groupPosition);
		}
	
		public int getGroupCount() {
			return groups == null ? 0 : groups.size();
		}
	
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}
	
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup arg3) {
			if (groups == null ||
					groupPosition>=groups.size()){
				return null;
			}
			
			ActivityDetailWeb.GridItem group = groups.get(groupPosition);
			
			if(convertView == null){
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_detail_grid_group, null);
				GroupHolder holder = new GroupHolder();
				holder.titleText = (TextView)convertView.findViewById(R.id.dtGroupTitle);
				holder.textView = (TextView)convertView.findViewById(R.id.dtGroupText);
				holder.progressBar = (ProgressBar)convertView.findViewById(R.id.dtProg);
				convertView.setTag(holder); 
			}
			
			GroupHolder holder = (GroupHolder)convertView.getTag();
			holder.titleText.setText(group.title);
			holder.textView.setText(group.subtitle);
			// The progress bar is hidden on every bind, so it never shows in this list.
			holder.progressBar.setVisibility(View.GONE);

			return convertView;
		}
	
		public boolean hasStableIds() {
			return true;
		}
	
		public boolean isChildSelectable(int groupPosition, int childPosition) {
		
			return true;
		}
	}
	
	/**
	 * Holds the caller's list itself, not a copy, so later changes to that list appear after
	 * refresh.
	 */
	private ArrayList<ActivityDetailWeb.GridItem> groups;
	private GridAdapter adapter;
	private OnChildClickListener listener;
	
	public Object getItem(int groupIdx, int row, int col) {
		if (groups == null || groups.get(groupIdx).chapters == null) {
			return null;
		}
		
		// Uses the same row * 4 + col mapping as getChildView, so row 1, column 3 resolves to
		// chapter 7.
		return groups.get(groupIdx).chapters.get(row * 4 + col);
	}
	
	public void init() {
		adapter = new GridAdapter();
		setAdapter(adapter);
		
		// Every group click is consumed, so groups never collapse or expand on tap and the state
		// set by expandAll stays.
		setOnGroupClickListener(new OnGroupClickListener(){

			public boolean onGroupClick(ExpandableListView arg0, View arg1,
					int position, long id) {
				//定义该方法，不允许用户点击分组
				return true;
			}
			
		});
	}
	
	public void refresh() {
		if(adapter != null)
			adapter.notifyDataSetChanged();	
	}
	
	/**
	 * Expands only the groups present now, so call it after setData; groups added later start
	 * collapsed.
	 */
	public void expandAll() {
		if (adapter != null) {
			for(int i = 0; i< adapter.getGroupCount(); i++){
				this.expandGroup(i);
			}
		}
	}
	
	public ViewDetailGridWeb(Context context) {
		super(context);
	}
	
	public ViewDetailGridWeb(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public ViewDetailGridWeb(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void setData(ArrayList<ActivityDetailWeb.GridItem> source){
		groups = source;
		refresh();
	}
	
	public void setIViewDetailGridWeb(OnChildClickListener listener) {
		this.listener = listener;
	}
}
