/*
 * Shows one manga's comments as a list page in a pager, with tap, long-press and delete actions on
 * each row. getMid chooses the manga, and loadData fetches pages of 50 comments from
 * ApiClient.queryDiscussByMid. createItemView binds each row and tags clickable views with their
 * position, so the click listeners can look the comment up in items. Long-press opens a one-item
 * menu that deletes the user's own comment through DeleteCommentTask or reports someone else's
 * through TicketUpdateTask. onAttached loads only once, and never while showClosed has marked
 * comments closed.
 */
package cn.elvetro.manga.ui.hd;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.elvetro.common.widget.ViewBukaViewPager;
import cn.elvetro.manga.logic.ApiClient;
import cn.elvetro.manga.logic.ChatMessage;
import cn.elvetro.manga.logic.TicketUpdateTask;
import cn.elvetro.manga.logic.UserSession;
import cn.elvetro.manga.ui.R;
import cn.elvetro.manga.util.DeleteCommentTask;
import cn.elvetro.manga.util.ReplyTextFormatter;
import cn.elvetro.manga.util.SpanTouchMovement;

import java.util.Iterator;

public class CommentListView extends HDViewBaseMangaCommentList implements ViewBukaViewPager.Page{
	/**
	 * Caches the row's child views on convertView's tag, so a recycled row skips the findViewById
	 * calls.
	 */
	class CommentHolder {
		RelativeLayout commentLayout;

		View headButton;
		ImageView avatar;
		TextView nameView;
		TextView topTag;
		TextView timeView;
		TextView contentView;
		TextView replyCountView;
	}

	private int mid;
	/**
	 * Set by showClosed; while true, onAttached does not load.
	 */
	private boolean closed;
	private TextView tipsView;
	/**
	 * Set after the first refresh, so later attach or select events do not reload.
	 */
	private boolean requested = false;
	
	private CommentClickListener clickListener;
	private CommentLongClickListener longClickListener;
	private DeleteCommentTask deleteTask;
	/**
	 * Created once and passed to each new DeleteCommentTask, so every delete result reaches the
	 * same handler.
	 */
	private CommentDeleteCallback deleteCallback = new CommentDeleteCallback();
	
	private CommentActionListener actionListener;

	public CommentListView(Context context) {
		super(context);
	}

	@Override
	public View getView() {
		return this;
	}
	
	@Override
	public CharSequence buildContentText(ReplyTextFormatter formatter, ChatMessage item) {
		// Parses the text with the formatter only when versionCode > 0; for older messages it
		// returns null, and createItemView shows the raw text instead.
		return (item.versionCode>0)?formatter.parse(item.text):null;
	}

	/**
	 * Receives the ids of the tapped comment; if no callback is set, taps do nothing.
	 */
	public interface CommentActionListener{
		public void onItemClick(int disId, int userId);
		public void onHeadClick(int userId);
	}

	@Override
	public View createItemView(int position, View convertView, ViewGroup parent, ChatMessage item) {
		CommentHolder holder;
		if (null == convertView) {
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.hd_item_main_comment, parent, false);
			
			holder = new CommentHolder();
			holder.commentLayout = (RelativeLayout) convertView.findViewById(R.id.layout);
			holder.headButton = convertView.findViewById(R.id.headBtn);
			holder.avatar = (ImageView) convertView.findViewById(R.id.proimg);
			holder.nameView = (TextView) convertView.findViewById(R.id.name);
			holder.timeView = (TextView) convertView.findViewById(R.id.time);
			holder.topTag = (TextView) convertView.findViewById(R.id.top);
			holder.contentView = (TextView) convertView.findViewById(R.id.content);
			// The content view keeps span touches through SpanTouchMovement but is not focusable,
			// clickable or long-clickable, so row taps and long-presses go to commentLayout.
			holder.contentView.setMovementMethod(SpanTouchMovement.getInstance());
			holder.contentView.setFocusable(false);
			holder.contentView.setClickable(false);
			holder.contentView.setLongClickable(false);
			holder.replyCountView = (TextView) convertView.findViewById(R.id.comment);
			convertView.setTag(holder);
		} else {
			holder = (CommentHolder) convertView.getTag();
		}
		
		// Tags hold the row position, not the message, because a recycled row is rebound with a
		// new position; CommentClickListener reads the tag back and checks it against items.
		holder.headButton.setTag(position);
		holder.headButton.setOnClickListener(clickListener);
		// A comment with userId 0 has no profile to open, so its head button is disabled.
		holder.headButton.setEnabled(item.userId != 0);
		
		holder.commentLayout.setTag(position);
		holder.commentLayout.setOnClickListener(clickListener);
		holder.commentLayout.setOnLongClickListener(longClickListener);
		holder.nameView.setText(item.name);

		holder.topTag.setVisibility(item.isTop?View.VISIBLE:View.GONE);
		
		// A non-empty versionTag puts placeholderDrawable left of the name; clearing the drawables
		// for the other case matters because recycled rows may still carry it.
		if(item.versionTag.equals("")){
			holder.nameView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		}else{
			holder.nameView.setCompoundDrawablesWithIntrinsicBounds(placeholderDrawable, null, null, null);
		}
		holder.timeView.setText(item.timeInText);

		// The same versionCode test as buildContentText decides between the formatted content and
		// the plain text.
		if (item.versionCode>0){
			holder.contentView.setText(item.content);
		}else{
			holder.contentView.setText(item.text);
		}

		holder.replyCountView.setText(getContext().getString(R.string.commentCount, item.replyCount));

		holder.avatar.setTag(makeHeadTag(item.disId));

		return convertView;
	}
	
	class CommentLongClickListener implements View.OnLongClickListener{
		@Override
		public boolean onLongClick(View v) {
			boolean handled = false;
			
			// Only the row layout is handled; it returns true to consume the long-press, and false
			// for any other view.
			switch (v.getId()) {
				case R.id.layout:
					int position = (Integer)v.getTag();
					showCommentMenu(position);
					handled = true;
					break;
			}
			
			return handled;
		}		
	}
	
	class CommentClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			int position = (Integer) v.getTag();
			// Drops taps whose stored position is outside items, as can happen for a row left over
			// from an older list.
			if(position<0 || position>=items.size()){
				return;
			}			
			final ChatMessage msg = items.get(position);
			
			switch (v.getId()) {
				case R.id.layout:{
					if(actionListener != null){
						actionListener.onItemClick(msg.disId, msg.userId);
					}
				}break;
				
				case R.id.headBtn:{
					if(actionListener != null) {
						actionListener.onHeadClick(msg.userId);
					}
				}break;
			}
		}		
	}
	
	class CommentDeleteCallback implements DeleteCommentTask.DeleteCommentListener {

		@Override
		public void onDeleteSuccess(int disId, int userId, String logoPath) {
			// Removes only the first comment with a matching disId and refreshes the adapter; if
			// there is no match, nothing changes.
			Iterator<ChatMessage> iterator = items.iterator();
			while(iterator.hasNext()){
				if(iterator.next().disId == disId){
					iterator.remove();
					notifyAdapterChanged();
					break;
				}
			}
		}

		@Override
		public void onDeleteFailure(int errorCode, int errorResource, String msg) {
		}
		
	}

	@Override
	public void setAdapter(BaseAdapter adapter) {
		// createItemView attaches these listeners to every row, so they are created here before
		// the adapter is installed.
		clickListener = new CommentClickListener();
		longClickListener = new CommentLongClickListener();
		super.setAdapter(adapter);
	}

	@Override
	public void onAttached() {
		if(closed){
			return;
		}
		// 只加载一次
		if(!requested) {
			refresh();
			requested = true;
		}
	}

	@Override
	protected void onLoadFailed(int errorCode, String errorText) {
		super.onLoadFailed(errorCode, errorText);
		
		// Shows the error as a centered tip only when there is both a non-zero code and non-empty
		// text.
		if(errorCode!=0 && !TextUtils.isEmpty(errorText)) {
			setTipsText(errorText);
		}
	}

	@Override
	public void onSelectedChanged(boolean isSelected) {
		if(isSelected) {
			onAttached();
		}
	}
	
	private void showCommentMenu(int position){
		// The local array below shadows the items field; message is read from the field before
		// that.
		final ChatMessage message = items.get(position);
		
		String[] items;
		// The menu has one entry: Delete when the logged-in user wrote the comment, Report
		// otherwise.
		if(UserSession.getInstance().isLoggedIn()&& UserSession.getInstance().getUserInfo().getUserId() == message.userId) {
			items = new String[]{getContext().getString(R.string.mangaCommentDelete)};
		}else {
			items = new String[]{getContext().getString(R.string.mangaCommentTipoff)};
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setItems(items, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					// Ownership is checked again at click time, so the action matches the session
					// state when the entry is chosen.
					if(UserSession.getInstance().isLoggedIn() && UserSession.getInstance().getUserInfo().getUserId() == message.userId ) {
						deleteComment(message.disId);
					}else {
						new TicketUpdateTask(1, getMid(), message.disId).executeTask(new Void[0]);
						Toast.makeText(getContext(), R.string.mangaCommentTipoffTips, Toast.LENGTH_SHORT).show();
					}
					break;
				}
			}
			
		});
		
		builder.setCancelable(true);
		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}
	
	private void deleteComment(int disId){
		// Cancels an unfinished earlier delete before starting a new one, so this view runs at
		// most one delete task at a time.
		if(deleteTask!=null && deleteTask.getStatus() != AsyncTask.Status.FINISHED){
			deleteTask.cancel(true);
		}
		
		deleteTask = new DeleteCommentTask(getContext(), disId);
		deleteTask.setListener(deleteCallback);
		deleteTask.executeTask();
	}
	
	private void setTipsText(String tips) {
		// Creates the tip view on first use, centered in this layout, and reuses it for later
		// messages.
		if(tipsView == null) {
			tipsView = new TextView(getContext());
			tipsView.setTextColor(getContext().getResources().getColor(R.color.hd_listTitle));
			tipsView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
			tipsView.setGravity(Gravity.CENTER);
			
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.CENTER_IN_PARENT);
			tipsView.setLayoutParams(params);
			
			addView(tipsView);
		}
		tipsView.setVisibility(View.VISIBLE);
		tipsView.setText(tips);
	}

	public void showClosed(boolean closed, String tips) {
		this.closed = closed;
		if(closed) {
			// Uses the commentClosedTips string when no tip text is given; passing false only
			// clears the flag and leaves any shown tip as it is.
			setTipsText(TextUtils.isEmpty(tips) ? getContext().getString(R.string.commentClosedTips) : tips);
			loadingBox.hide();
		}
	}

	@Override
	protected Object loadData(int page) {
		ApiClient hc = new ApiClient();
		// Page size is 50 comments.
		return hc.queryDiscussByMid(getMid(), page, 50);
	}
	
	@Override
	public void release(){
		super.release();

		// Cancels a pending delete so its callback does not run against a released list.
		if(deleteTask!=null && deleteTask.getStatus() != AsyncTask.Status.FINISHED){
			deleteTask.cancel(true);
		}
		deleteTask = null;
	}
	
	public int getMid() {
		return this.mid;
	}
	
	public void setMid(int mid) {
		this.mid = mid;
	}
	
	public void setCallback(CommentActionListener callback){
		this.actionListener = callback;
	}
}
