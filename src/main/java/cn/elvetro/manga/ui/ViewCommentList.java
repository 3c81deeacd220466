/*
 * Shows one user's manga discussion posts as a paged list on top of ViewNetListBase. requestPage
 * fetches pages of 50 for the current uid. parseResult merges new posts into the shared comments
 * list by disId and redraws CommentAdapter, which renders from that same list. A tap opens a
 * post's replies, and a long press offers the replies, the manga's comment page and, for the
 * signed-in author, deletion through DeleteCommentTask, whose success callback removes the post
 * from the list. initList must run before any result is parsed, since parseResult uses the parser
 * and adapter it creates.
 */
package cn.elvetro.manga.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.elvetro.manga.logic.ChatMessage;
import cn.elvetro.manga.logic.PageInfo;
import cn.elvetro.manga.logic.TopicResponse;
import cn.elvetro.manga.logic.ApiClient;
import cn.elvetro.manga.logic.UserSession;
import cn.elvetro.manga.util.DeleteCommentTask;
import cn.elvetro.manga.util.MangaLauncher;
import cn.elvetro.manga.util.ReplyTextFormatter;
import cn.elvetro.manga.util.SpanTouchMovement;

import java.util.ArrayList;
import java.util.Iterator;

public class ViewCommentList extends ViewNetListBase implements ReplyTextFormatter.OnSpanClickListener {

	/**
	 * Id of the user whose posts are listed; 0 until setUid, and compared with the signed-in user
	 * in requestPage to choose the query.
	 */
	private int uid;
	private boolean ownComments;
	/**
	 * Listener for empty or failed loads; replaced by setIViewUserCommentList and dropped by
	 * release.
	 */
	private ItemListener callback;
	private ReplyTextFormatter contentParser;
	/**
	 * Backing list for CommentAdapter and the click handlers; pages are appended without repeating
	 * a disId, and successful deletions remove from it.
	 */
	private ArrayList<ChatMessage> comments;
	private CommentAdapter adapter;
	/**
	 * Most recent delete request, kept so it can be cancelled.
	 */
	private DeleteCommentTask deleteTask;
	private DeleteCallback deleteListener;
	private DeleteClickListener deleteClickListener;

	public ViewCommentList(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		uid = 0;
		comments = new ArrayList<ChatMessage>();
		deleteListener = new DeleteCallback();
		deleteClickListener = new DeleteClickListener();
		ownComments = false;
	}

	public ViewCommentList(Context context, AttributeSet attrs) {
		super(context, attrs);
		uid = 0;
		comments = new ArrayList<ChatMessage>();
		deleteListener = new DeleteCallback();
		deleteClickListener = new DeleteClickListener();
		ownComments = false;
	}

	public ViewCommentList(Context context) {
		super(context);
		uid = 0;
		comments = new ArrayList<ChatMessage>();
		deleteListener = new DeleteCallback();
		deleteClickListener = new DeleteClickListener();
		ownComments = false;
	}

	/**
	 * Opens the reply thread, passing the post's disId as pid. It then zeroes the unread count and
	 * redraws, so the row's highlighted unread message turns back into the plain reply total.
	 */
	private void openSubComments(ChatMessage msg) {
		if (msg != null) {
			Intent intent = new Intent(getContext(), ActivitySubComment.class);
			intent.putExtra("pid", msg.disId);
			intent.putExtra("mid", msg.mangaId);
			intent.putExtra("uid", msg.userId);
			intent.putExtra("title", msg.mangaName);
			getContext().startActivity(intent);

			msg.unreadCount = 0;
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Opens the comment page of the manga the post belongs to, keyed by mangaId and titled with
	 * its name.
	 */
	private void openMangaComment(ChatMessage msg) {
		if (msg != null) {
			Intent intent = new Intent(getContext(), ActivityMangaComment.class);
			Bundle extras = new Bundle();
			extras.putString("title", msg.mangaName);
			extras.putInt("mid", msg.mangaId);
			intent.putExtras(extras);
			getContext().startActivity(intent);
		}
	}

	/**
	 * Entries 0 and 1 always appear, and entry 2 (delete) appears only when the signed-in user
	 * wrote the post, so the array holds 3 slots for the author and 2 otherwise. The which index
	 * in onClick maps straight onto these slots.
	 */
	private void showCommentMenu(int pos) {
		// A position past the end, for example after refresh emptied the list, shows no menu.
		if (comments != null && comments.size() > pos) {

			ChatMessage msg = comments.get(pos);
			String[] actions = null;

			if (UserSession.getInstance().isLoggedIn()
					&& UserSession.getInstance().getUserInfo().getUserId() == msg.userId) {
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
						openSubComments(msg);
						break;
					case 1:
						openMangaComment(msg);
						break;
					case 2:
						// Ownership is checked again when the entry is picked, so deletion
						// proceeds only if the signed-in user still matches the author.
						if (UserSession.getInstance().isLoggedIn()
								&& UserSession.getInstance().getUserInfo().getUserId() == msg.userId) {
							// This path deletes at once; the confirmDelete dialog is not shown
							// here.
							deleteComment(msg.disId);
						}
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
	 * Starts deleting post pid only when the positive button is pressed; the negative button just
	 * dismisses the dialog.
	 */
	private void confirmDelete(final int pid) {

		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(R.string.TipsTitle);
		builder.setMessage(R.string.deleteCommentTips);

		// 确定按钮
		builder.setPositiveButton(R.string.btnOk, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				deleteComment(pid);
			}
		});

		// 取消按钮
		builder.setNegativeButton(R.string.btnCancel, null);
		builder.show();
	}

	/**
	 * An unfinished earlier task is cancelled before a new one takes the field, so release() has
	 * only the most recent one to cancel.
	 */
	private void deleteComment(int id) {
		if (deleteTask != null && deleteTask.getStatus() != AsyncTask.Status.FINISHED) {
			deleteTask.cancel(true);
		}

		// The task reports through the shared deleteListener, which drops the post from comments
		// on success.
		deleteTask = new DeleteCommentTask(getContext(), id);
		deleteTask.setListener(deleteListener);
		deleteTask.executeTask(new Void[0]);
	}

	@Override
	public void release() {
		callback = null;
		super.release();

		adapter = null;
		if (deleteTask != null && deleteTask.getStatus() != AsyncTask.Status.FINISHED) {
			deleteTask.cancel(true);
		}
		deleteTask = null;
	}

	@Override
	public void onSpanClick(View view, int mangaId, String title) {
		MangaLauncher.startWithRefer(getContext(), mangaId, title);
	}

	@Override
	public void initList(BaseAdapter adapter) {

		contentParser = new ReplyTextFormatter();
		contentParser.setListener(this);

		this.adapter = new CommentAdapter();
		super.initList(this.adapter);

		setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (comments != null && comments.size() > position) {
					ChatMessage msg = comments.get(position);
					openSubComments(msg);
				}
			}
		});

		setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
					long id) {
				showCommentMenu(position);
				// Returning true consumes the long press, so the item click does not also fire.
				return true;
			}
		});

		ListView lv = this.getListView();
		// Padding and dividers are cleared, so row spacing comes only from the item layout.
		lv.setPadding(0, 0, 0, 0);
		lv.setDivider(null);
		lv.setDividerHeight(0);
	}

	@Override
	protected void onDataLoaded(Object data) {
		if (callback != null) {
			callback.onItemsEmpty();
		}
	}

	@Override
	protected PageInfo parseResult(Object result) {
		PageInfo pageInfo = null;
		if (result == null) {
			pageInfo = null;
		} else {
			TopicResponse rs = (TopicResponse) result;
			pageInfo = new PageInfo();
			pageInfo.count = rs.code;
			pageInfo.selected = rs.hasNext;
			int newCount = 0;

			if (rs.contents != null && rs.contents.length > 0) {

				for (ChatMessage msg : rs.contents) {

					// Only posts with a positive versionCode get their text parsed into styled
					// content; the adapter shows the raw text for the rest.
					if (msg.versionCode > 0) {
						msg.content = this.contentParser.parse(msg.text);
					}

					boolean add = true;
					// Linear duplicate scan, so each page costs the list size times the page size
					// in comparisons.
					for (ChatMessage chatMessage : comments) {
						if (chatMessage.disId == msg.disId) {
							add = false;
							break;
						}
					}

					if (add) {
						newCount++;
						comments.add(msg);
					}
				}
				adapter.notifyDataSetChanged();
				pageInfo.rank = newCount;
			} else if (pageInfo.count == 0 && callback != null) {
				callback.onLoadFailed();
			}
		}

		return pageInfo;
	}

	@Override
	protected Object requestPage(int page) {
		ApiClient api = new ApiClient();
		if (UserSession.getInstance().isLoggedIn()
				&& UserSession.getInstance().getUserInfo().getUserId() == uid) {
			return api.queryDiscussByUser(uid, page, 50);
		} else {
			return api.queryDiscussCleared(uid, page, 50);
		}
	}

	@Override
	public void refresh() {
		if (comments != null) {
			comments.clear();
		}

		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}

		super.refresh();
	}

	public void setIViewUserCommentList(ItemListener item) {
		comments.clear();
		callback = item;
	}

	/**
	 * ownComments reflects the session at this moment only; requestPage reads the session again
	 * for each page.
	 */
	public void setUid(int uid) {
		this.uid = uid;
		ownComments = UserSession.getInstance().isLoggedIn()
				&& UserSession.getInstance().getUserInfo().getUserId() == uid;
	}

	/**
	 * Row views are cached in each row's tag, so rebinding skips findViewById.
	 */
	class CommentViewHolder {
		TextView nameView;
		TextView timeView;
		TextView commentCountView;
		TextView contentView;
	}

	class CommentAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return comments == null ? 0 : comments.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ChatMessage msg = comments.get(position);

			CommentViewHolder holder = null;
			// A recycled view without a holder tag is inflated afresh, like a new row.
			if (convertView == null || convertView.getTag() == null) {
				View view = LayoutInflater.from(getContext()).inflate(R.layout.item_user_comment,
						null);
				holder = new CommentViewHolder();
				holder.nameView = (TextView) view.findViewById(R.id.name);
				holder.timeView = (TextView) view.findViewById(R.id.time);
				holder.contentView = (TextView) view.findViewById(R.id.content);
				// Set up once per inflated row, not on every bind.
				SpanTouchMovement.install(holder.contentView);
				holder.commentCountView = (TextView) view.findViewById(R.id.comment);
				view.setTag(holder);

				convertView = view;
			} else {
				holder = (CommentViewHolder) convertView.getTag();
			}

			holder.nameView.setText(msg.mangaName);
			holder.nameView.getPaint().setFakeBoldText(true);
			holder.timeView.setText(msg.timeInText);

			// Mirrors parseResult: only posts with a positive versionCode carry parsed content.
			if (msg.versionCode > 0) {
				holder.contentView.setText(msg.content);
			} else {
				holder.contentView.setText(msg.text);
			}

			// Unread replies show as a highlighted count message, and otherwise the plain reply
			// total appears in light text. Both branches set the colour, because a recycled row
			// may still carry the other style.
			if (msg.unreadCount > 0) {
				holder.commentCountView.setTextColor(getContext().getResources().getColor(
						R.color.emphasizeText));
				holder.commentCountView.setText(getContext().getString(R.string.commentUnreadCount,
						msg.unreadCount));
			} else {
				holder.commentCountView.setTextColor(getContext().getResources().getColor(
						R.color.lightText));
				holder.commentCountView.setText(Integer.toString(msg.replyCount));
			}

			return convertView;
		}

	}

	class DeleteClickListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			// Requires the clicked view's tag to be the post id as an Integer.
			int pid = (Integer) view.getTag();
			confirmDelete(pid);
		}

	}

	class DeleteCallback implements DeleteCommentTask.DeleteCommentListener {

		@Override
		public void onDeleteSuccess(int pid, int code, String message) {
			// Removes the first post with the deleted id and redraws; ids are unique in comments,
			// so at most one can match.
			for (Iterator<ChatMessage> iterator = comments.iterator(); iterator.hasNext();) {
				ChatMessage msg = (ChatMessage) iterator.next();
				if (msg.disId == pid) {
					iterator.remove();
					adapter.notifyDataSetChanged();
					break;
				}
			}
		}

		@Override
		public void onDeleteFailure(int pid, int code, String message) {
		}

	}
}
