/*
 * Lists the contributors of one manga, with avatars loaded lazily through UrlBitmapLoader and kept
 * only near the visible range. loadData fetches by mid, and parseResult appends contributors to
 * contributions, records each userId's list indexes in userPositions and builds infoUrl from
 * getExtraInfo. getView queues avatar downloads around the visible rows in the scroll direction,
 * and onBitmapLoaded evicts cached avatars outside a window around the screen, then applies the
 * bitmap to every row of that user. The avatar ImageView is tagged with its Integer position,
 * which onBitmapLoaded uses to find rows with findViewWithTag. refresh loads only once per
 * instance.
 */
package cn.elvetro.manga.ui.hd;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.elvetro.common.widget.ViewBukaViewPager;
import cn.elvetro.manga.logic.ApiClient;
import cn.elvetro.manga.logic.AppPaths;
import cn.elvetro.manga.logic.UrlBitmapLoader;
import cn.elvetro.manga.logic.Contribution;
import cn.elvetro.manga.logic.ContributionList;
import cn.elvetro.manga.logic.PageInfo;
import cn.elvetro.manga.ui.R;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class ContributionListView extends HDViewNetListBase implements ViewBukaViewPager.Page, UrlBitmapLoader.OnBitmapListener {	
	protected int mid;
	protected String mangaName;
	private List<Contribution> contributions;
	private ContributionAdapter adapter;
	
	private UrlBitmapLoader imageLoader;
	private Drawable placeholderDrawable;
	/**
	 * Position of the last bound row, compared with the next one to tell whether the list is
	 * moving down (dragup) or up.
	 */
	private int lastPosition = 0;
	/**
	 * Maps userId to every list index holding that user, so one loaded avatar can update all of
	 * that user's rows.
	 */
	private SparseArray<ArrayList<Integer>> userPositions = new SparseArray<ArrayList<Integer>>();
	
	protected String infoTitle;
	protected String infoUrl;
	private boolean loaded = false;
	private boolean pendingLoad = false;
	
	class ContributionHolder{
		public ImageView avatar;
		public TextView nameView;
		public TextView timeView;
		public TextView contentView;
	}
	
	class ContributionAdapter extends BaseAdapter{
		@Override
		public int getCount() {
			// Returns 0 after release sets contributions to null.
			return contributions!=null ? contributions.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return contributions!=null && position>=0 && position<contributions.size() ? contributions.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return contributions!=null && position>=0 && position<contributions.size() ? position : 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ContributionHolder holder;
			if(null == convertView){
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.hd_item_manga_contribution, parent, false);
				
				holder = new ContributionHolder();
				holder.avatar = (ImageView) convertView.findViewById(R.id.head);
				holder.nameView = (TextView) convertView.findViewById(R.id.name);
				holder.timeView = (TextView) convertView.findViewById(R.id.time);
				holder.contentView = (TextView) convertView.findViewById(R.id.content);
				convertView.setTag(holder);
				
			} else {
				holder = (ContributionHolder) convertView.getTag();
			}
			
			Contribution item = contributions.get(position);
			
			holder.nameView.setText(item.userName);
			if(item.version.equals("")){
				holder.nameView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			}else{
				holder.nameView.setCompoundDrawablesWithIntrinsicBounds(placeholderDrawable, null, null, null);
			}
			holder.timeView.setText(item.pubTime);
			holder.contentView.setText(item.text);
			
			// Integer position tag that onBitmapLoaded matches with findViewWithTag.
			holder.avatar.setTag(Integer.valueOf(position));
			
			boolean dragup = (position >= lastPosition);
			lastPosition = position;
			int startPosition = getFirstVisiblePosition();
			int endPosition = getLastVisiblePosition();
			
			Bitmap bitmap = imageLoader.getBitmap(item.userId);
			if(bitmap != null){				
				holder.avatar.setImageBitmap(bitmap);
			}else{
				holder.avatar.setImageResource(R.drawable.cbg);
				
				// When the avatar is not cached, rows start..end-1 are handed to cancelQueued,
				// then twice the visible span is queued starting from the edge in the scroll
				// direction. Example: first visible 10, last 15, moving down queues indexes
				// 10..19; moving up queues 15 down to 6.
				if(endPosition > startPosition){
					int[] ids = new int[endPosition-startPosition];
					for (int i = 0; i < ids.length; i++) {
						int index = startPosition + i;
						ids[i] = (index>=0 && index<contributions.size()) ? contributions.get(index).userId : 0;
					}
					imageLoader.cancelQueued(ids);
					
					int count = (endPosition-startPosition)*2;
					int off = dragup ? 1 : -1;
					int pos = dragup ? startPosition : endPosition;
					for (int i = 0; i < count; i++) {
						// queue nearby items starting from the visible edge, following the scroll direction
						int index = i*off + pos;
						if(index>=0 && index<contributions.size()){
							Contribution item2 = contributions.get(index);
							imageLoader.enqueue(item2.userId, item2.head);
						}
					}					
				}
				
				// The current row is queued last.
				imageLoader.enqueue(item.userId, item.head);
			}
			
			return convertView;
		}		
	}
	
	public ContributionListView(Context context) {
		super(context);
	}
	
	@Override
	public View getView() {
		return this;
	}
	
	private String getLastTime(){
		// Returns "" when there are no contributions, so getExtraInfo still builds its query
		// string.
		if(contributions == null || contributions.isEmpty()){
			return "";
		}
		
		int lastIndex = contributions.size()-1;
		return contributions.get(lastIndex).pubTime;
	}
	
	private String getLastUserName(){
		if(contributions == null || contributions.isEmpty()){
			return "";
		}
		
		int lastIndex = contributions.size()-1;
		return contributions.get(lastIndex).userName;
	}
	
	/**
	 * Counts distinct userName values, not userIds.
	 */
	private int getUserCount(){
		if(contributions == null){
			return 0;
		}
		
		HashSet<String> userSet = new HashSet<String>();
		for(Contribution item : contributions){
			userSet.add(item.userName);
		}
		return userSet.size();
	}
	
	@Override
	public void onAttached() {
		refresh();
	}

	@Override
	public void onBitmapLoaded(int logoId, Bitmap bitmap) {
		if(bitmap==null || contributions==null || userPositions==null || getListView()==null) return;
		
		int startPosition = getFirstVisiblePosition();
		int endPosition = getLastVisiblePosition();
		// Keeps the bitmap only if its user appears within one visible span on either side of the
		// screen. Example: visible 10..15 gives a window of 5..20.
		if(endPosition < startPosition) return;
		
		int releaseBuffer = endPosition - startPosition;
		int preloadBegin = startPosition-releaseBuffer;
		int preloadEnd = endPosition+releaseBuffer;
		
		boolean loadForVisible = false;
		for(int i = preloadBegin; i<=preloadEnd; i++){
			if(i>=0 && i<contributions.size() && contributions.get(i).userId == logoId ){
				loadForVisible = true;
				break;
			}
		}
		if(!loadForVisible){
			return;
		}
		
		// Eviction runs only while the loader holds more than three visible spans of bitmaps (over
		// 15 in the example), and it skips users who also appear inside the window.
		for(int i=0; i<contributions.size() && imageLoader.bitmapCount() > releaseBuffer*3; i++){
			if(i<preloadBegin || i>preloadEnd && imageLoader.hasBitmap(contributions.get(i).userId)){
				boolean needRemove = true;
				for(int j = preloadBegin; j<=preloadEnd; j++){
					if(j>=0 && j<contributions.size() && contributions.get(j).userId == contributions.get(i).userId ){
						needRemove = false;
						break;
					}
				}
				if(needRemove){
					imageLoader.removeBitmap(contributions.get(i).userId);
				}
			}
		}
		
		imageLoader.putBitmap(logoId, bitmap);
		// positions is present because the window check found a contribution with this userId, and
		// parseResult registers every appended contribution's userId.
		ArrayList<Integer> positions = userPositions.get(logoId);				
		for(Integer pos : positions){					
			ImageView headView = (ImageView) findViewWithTag(pos);
			if(headView != null){
				headView.setImageBitmap(bitmap);
			}
		}	
	}

	@Override
	public void setAdapter(BaseAdapter adapter) {
		// The adapter argument is ignored; this view always installs its own ContributionAdapter
		// and starts with an empty list.
		contributions = new ArrayList<Contribution>();
		this.adapter = new ContributionAdapter();
		
		super.setAdapter(this.adapter);
		
		imageLoader = new UrlBitmapLoader();
		imageLoader.setCacheDir(AppPaths.getUserHeadDir());
		imageLoader.setListener(2, this);
		placeholderDrawable = getResources().getDrawable(R.drawable.hd_v);
	}

	@Override
	protected void appendItems(Object newItems) {
	}

	@Override
	public void onSelectedChanged(boolean isSelected) {
		if(isSelected){
			onAttached();
		}
	}

	@Override
	protected PageInfo parseResult(Object result) {
		if(result == null) return null;
		
		ContributionList cls = (ContributionList) result;
		PageInfo pi = new PageInfo();
		// The response's code and message fill PageInfo.count and title, and rank holds how many
		// contributors came back.
		pi.count = cls.code;
		pi.title = cls.message;
		pi.selected = false;		

		// copy from contributors
		if(cls.contributors != null && cls.contributors.length > 0){			
			pi.rank = cls.contributors.length;
			int startIndex = contributions.size();
			int endIndex = startIndex + cls.contributors.length;
			
			for(int i = startIndex; i < endIndex; i++){
				Contribution item = cls.contributors[i - startIndex];
				
				// For a userId seen before, the item is appended only if index i is not already
				// recorded for it; a new userId gets a fresh list with i.
				if(userPositions.indexOfKey(item.userId) >= 0){
					boolean needAdd = true;
					for(Integer value : userPositions.get(item.userId)){
						if(value == i){
							needAdd = false;
							break;
						}
					}
					
					if(needAdd){
						userPositions.get(item.userId).add(i);
						contributions.add(item);
					}
				}else{				
					ArrayList<Integer> positions = new ArrayList<Integer>();
					positions.add(i);
					userPositions.put(item.userId, positions);
					contributions.add(item);
				}				
			}
		}
		
		String infoParams = getExtraInfo();
		infoTitle = cls.contributionText;
		// infoUrl is the server's contributionInfo plus the query from getExtraInfo, computed
		// after the new items are appended so the last user and count include them.
		infoUrl = cls.contributionInfo + infoParams;
		adapter.notifyDataSetChanged();
		
		return pi;
	}

	@Override
	protected Object loadData(int page) {
		ApiClient hc = new ApiClient();
		return hc.getContributionInfo(mid);
	}

	@Override
	public void release(){
		super.release();
		// After release, contributions and adapter are null; getCount then returns 0.
		contributions.clear();
		contributions = null;
		adapter = null;
		
		imageLoader.release();
		placeholderDrawable = null;
	}
	
	@Override
	public void refresh(){
		// 只加载一次
		if(!loaded){
			super.refresh();
			loaded = true;
		}
	}
	
	public void setMid(int mid){
		this.mid = mid;
	}
	
	public int getMid(){
		return mid;
	}
	
	public void setMname(String mangaName){
		this.mangaName = mangaName;
	}
	
	/**
	 * Builds a URL query from mid, the optional manga name, the last contributor's name and time,
	 * and the distinct user count, each text value URL-encoded as UTF-8. Example: mid 12, no name,
	 * no items gives ?mid=12&lastuser=&lasttime=&usercount=0&hd=1. If the encoding is unsupported,
	 * it returns "".
	 */
	protected String getExtraInfo(){
		String extraInfo = "";
		try{
			extraInfo += "?mid="+mid;
			if(!TextUtils.isEmpty(mangaName)){
				extraInfo += "&mname="+java.net.URLEncoder.encode(mangaName, "utf8");
			}
			extraInfo += "&lastuser="+java.net.URLEncoder.encode(getLastUserName(), "utf8");
			extraInfo += "&lasttime="+java.net.URLEncoder.encode(getLastTime(), "utf8");
			extraInfo += "&usercount="+getUserCount();
			extraInfo += "&hd=1";
		}catch(UnsupportedEncodingException ex){
			extraInfo = "";
		}
		return extraInfo;
	}
	
	public String getInfoTitle(){
		return infoTitle;
	}
	
	public String getInfoUrl(){
		return infoUrl;
	}
}
