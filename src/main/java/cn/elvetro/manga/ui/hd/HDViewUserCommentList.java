/*
 * Shows the discussion messages posted by one user as a list, each row with the manga name, the
 * post time, the text, and either the unread count or the reply count. A tap passes the message to
 * the CommentActionListener set with setCallback. A long press opens a menu that offers viewing
 * the content, viewing the comments, and, for the author, deleting. A delete runs as a
 * DeleteCommentTask, and on success CommentLoadListener removes the matching entry from the
 * inherited items list and refreshes the adapter. setUid fixes whose comments loadData fetches and
 * whether the delete buttons show, so it should be called before loading.
 */
package cn.elvetro.manga.ui.hd;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.elvetro.manga.logic.ApiClient;
import cn.elvetro.manga.logic.ChatMessage;
import cn.elvetro.manga.logic.UserSession;
import cn.elvetro.manga.ui.R;
import cn.elvetro.manga.util.DeleteCommentTask;
import cn.elvetro.manga.util.ReplyTextFormatter;
import cn.elvetro.manga.util.SpanTouchMovement;

import java.util.Iterator;

public class HDViewUserCommentList extends HDViewBaseMangaCommentList {
	/**
	 * The user whose comments are listed; setUid sets it, and loadData and canDelete compare it
	 * with the logged-in user.
	 */
	private int userId;

	private CommentClickListener itemClickListener = new CommentClickListener();
	private CommentLongClickListener itemLongClickListener = new CommentLongClickListener();
	private CommentLoadListener loadListener = new CommentLoadListener();
	private DeleteClickListener deleteClickListener=new DeleteClickListener();

	/**
	 * True only when the logged-in user is the listed user; createItemView uses it to decide
	 * whether each row's delete button is shown.
	 */
	private boolean canDelete=false;
	/**
	 * The latest delete request; deleteComment cancels it if it has not finished before starting a
	 * new one.
	 */
	private DeleteCommentTask commentTask;

	private CommentActionListener callback;

	public HDViewUserCommentList(Context context) {
		super(context);
	}

	public HDViewUserCommentList(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HDViewUserCommentList(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Besides notifying the callback, zeroes the local unreadCount so the redrawn row switches
	 * from the emphasized unread count to the plain reply count; without a callback nothing
	 * changes.
	 */
	private void openCommentContent(ChatMessage item) {
		if (null != item && null != callback) {
			callback.onContentOpen(item);
			
			//更新未读数为0
			item.unreadCount=0;
			notifyAdapterChanged();
		}
	}
	
	private void openComments(ChatMessage item) {
		if (null != item && null != callback) {
			callback.onCommentsOpen(item);

		}
	}

	/**
	 * The bounds check skips stale positions; the menu has two entries, plus a third delete entry
	 * only when the logged-in user wrote this comment, e.g. user 7 long-pressing a comment whose
	 * userId is 7 sees three choices.
	 */
	private void showCommentMenu(int position) {
		if (null != items && items.size() > position) {
			final ChatMessage comment = items.get(position);
			String[] actions;
			if (UserSession.getInstance().isLoggedIn()
					&& UserSession.getInstance().getUserInfo().getUserId() == comment.userId) {
				actions = new String[3];
				actions[2] = getContext().getString(R.string.mangaCommentDelete);
			} else {
				actions = new String[2];
			}

			actions[0] = getContext().getString(R.string.mangaCommentContent);
			actions[1] = getContext().getString(R.string.mangaComment);

			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			builder.setItems(actions, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case 0:
						openCommentContent(comment);
						break;
					case 1:
						openComments(comment);
						break;
					// Ownership is checked again at tap time, so a logout after the menu opened
					// does not lead to a delete.
					case 2:
						if (UserSession.getInstance().isLoggedIn()
								&& UserSession.getInstance().getUserInfo().getUserId() == comment.userId) {
							deleteComment(comment.disId);
						}
						break;
					default:
						break;
					}
				}
			});
			builder.setCancelable(true);
			AlertDialog dialog = builder.create();
			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(true);
			dialog.show();
		}
	}

	/**
	 * Reached from the row's delete button; only the OK button starts the delete, and Cancel just
	 * dismisses the dialog because its listener is null.
	 */
	private void confirmDelete(final int commentId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(R.string.TipsTitle);
		builder.setMessage(R.string.deleteCommentTips);
		builder.setPositiveButton(R.string.btnOk, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				deleteComment(commentId);
			}
		});
		builder.setNegativeButton(R.string.btnCancel, null);
		builder.show();
	}
	
	/**
	 * A new request replaces an unfinished earlier one, which is cancelled with interruption; the
	 * outcome is reported through loadListener.
	 */
	private void deleteComment(int commentId) {
		if (null != commentTask && commentTask.getStatus() != AsyncTask.Status.FINISHED) {
			commentTask.cancel(true);
		}

		commentTask = new DeleteCommentTask(getContext(), commentId);
		commentTask.setListener(loadListener);
		commentTask.executeTask(new Void[0]);
	}

	@Override
	public View createItemView(int position, View convertView, ViewGroup parent, ChatMessage item) {
		CommentViewHolder viewHolder;
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.hd_item_user_comment, parent, false);

			viewHolder = new CommentViewHolder();
			viewHolder.contentView = (TextView) convertView.findViewById(R.id.content);
			// Spans inside the text can react to touches, but the view is made non-focusable and
			// non-clickable so row taps and long presses still reach the list's item listeners.
			viewHolder.contentView.setMovementMethod(SpanTouchMovement.getInstance());
			viewHolder.contentView.setFocusable(false);
			viewHolder.contentView.setClickable(false);
			viewHolder.contentView.setLongClickable(false);
			viewHolder.nameView = (TextView) convertView.findViewById(R.id.name);
			viewHolder.timeView = (TextView) convertView.findViewById(R.id.time);
			viewHolder.commentCountView=(TextView)convertView.findViewById(R.id.comment);
			viewHolder.deleteView=(TextView)convertView.findViewById(R.id.delete);
			// The listener is attached once per inflated row; the comment id it needs is stored in
			// the view's tag on every bind below.
			viewHolder.deleteView.setOnClickListener(deleteClickListener);
			
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (CommentViewHolder) convertView.getTag();
		}

		viewHolder.nameView.setText(item.mangaName);
		viewHolder.timeView.setText(item.timeInText);
		// A positive versionCode selects content, otherwise the raw text is shown;
		// buildContentText returns a parsed form only in that positive case.
		viewHolder.contentView.setText(item.versionCode > 0 ? item.content : item.text);
		
		// E.g. unreadCount 3 shows the unread string with 3 in the emphasis colour; at 0 the reply
		// count is shown in the light colour.
		if(item.unreadCount>0)
		{
			viewHolder.commentCountView.setTextColor(getContext().getResources().getColor(R.color.emphasizeText));
			viewHolder.commentCountView.setText(getContext().getString(R.string.commentUnreadCount,item.unreadCount));
		}
		else
		{
			viewHolder.commentCountView.setTextColor(getContext().getResources().getColor(R.color.lightText));
			viewHolder.commentCountView.setText(getContext().getString(R.string.commentCount,item.replyCount));
		}
		
		// INVISIBLE keeps the button's space so rows line up; the tag is only refreshed when the
		// button is visible.
		if (canDelete) {
			viewHolder.deleteView.setVisibility(View.VISIBLE);
			viewHolder.deleteView.setTag(item.disId);
		} else {
			viewHolder.deleteView.setVisibility(View.INVISIBLE);
		}
		
		return convertView;
	}

	@Override
	public CharSequence buildContentText(ReplyTextFormatter formatter, ChatMessage item) {
		return item.versionCode > 0 ? formatter.parse(item.text) : null;
	}

	/**
	 * The item listeners are attached after super.setAdapter, and again on every call.
	 */
	@Override
	public void setAdapter(BaseAdapter adapter) {
		super.setAdapter(adapter);
		getListView().setOnItemClickListener(itemClickListener);
		getListView().setOnItemLongClickListener(itemLongClickListener);
	}

	@Override
	protected Object loadData(int category) {
		ApiClient apiClient = new ApiClient();
		// A user viewing their own comments sees their unread counts; anyone else gets them
		// cleared. Both calls request a page size of 50.
		if (UserSession.getInstance().isLoggedIn()
				&& UserSession.getInstance().getUserInfo().getUserId() == userId) {
			return apiClient.queryDiscussByUser(userId, category, 50);
		}
		return apiClient.queryDiscussCleared(userId, category, 50);
	}

	@Override
	public void release() {
		super.release();
	}

	public void setCallback(CommentActionListener callback) {
		this.callback = callback;
	}

	/**
	 * Also recomputes canDelete against the current session, so a later login or logout is only
	 * reflected after another call.
	 */
	public void setUid(int xuid) {
		userId = xuid;

		canDelete = UserSession.getInstance().isLoggedIn()
				&& UserSession.getInstance().getUserInfo().getUserId() == userId;
	}

	/**
	 * Walks items with an explicit iterator so the entry can be removed mid-loop without a
	 * ConcurrentModificationException; only the first message with the matching disId is removed.
	 */
	class CommentLoadListener implements DeleteCommentTask.DeleteCommentListener {
		@Override
		public void onDeleteSuccess(int commentId, int authorId, String result) {
			for (Iterator<ChatMessage> iterator = HDViewUserCommentList.this.items.iterator(); iterator.hasNext();) {
				ChatMessage message = iterator.next();
				if (message.disId == commentId) {
					iterator.remove();

					notifyAdapterChanged();
					break;
				}
			}
		}

		@Override
		public void onDeleteFailure(int commentId, int authorId, String tips) {
			// DO NOTHING
		}
	}
	
	class DeleteClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v) {
			// The tag is the Integer disId set in createItemView.
			int commentId = (Integer) v.getTag();
			confirmDelete(commentId);
		}
	}

	class CommentClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (null != items && items.size() > position)
			{
				ChatMessage comment = items.get(position);
				openCommentContent(comment);
			}
		}
	}

	class CommentLongClickListener implements AdapterView.OnItemLongClickListener {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			showCommentMenu(position);
			return true;
		}
	}


	class CommentViewHolder {
		public TextView nameView;		//漫画名
		public TextView contentView;	//评论内容
		public TextView timeView;		//评论发表时间
		public TextView commentCountView; //评论的评论
		public TextView deleteView;
	}

	/**
	 * Implemented by the host to react when a comment's content or its replies are to be opened.
	 */
	public interface CommentActionListener {
		void onContentOpen(ChatMessage item);
		void onCommentsOpen(ChatMessage item);
	}
}
