/*
 * Shows, as a paged list, the replies other users made to one user's comments, fetched 50 per page
 * for the uid set by setUid. parseResult splits each page's response. Its comments become list
 * rows, deduplicated per user by a parentId_disId tag, and its discussions go into a lookup list
 * that getView searches to show the comment each row answers. Avatars come from a UrlBitmapLoader
 * keyed by user id. getView queues downloads around the visible window in the scroll direction,
 * and onBitmapLoaded caches each bitmap, trims the cache and finds the row images by tag.
 * setAdapter builds the loader, adapter, cache and parser, so it must run before any page loads.
 */
package cn.elvetro.manga.ui.hd;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.elvetro.manga.logic.ApiClient;
import cn.elvetro.manga.logic.AppPaths;
import cn.elvetro.manga.logic.UrlBitmapLoader;
import cn.elvetro.manga.logic.CommentResponse;
import cn.elvetro.manga.logic.Comment;
import cn.elvetro.manga.logic.PageInfo;
import cn.elvetro.manga.ui.R;
import cn.elvetro.manga.util.MangaLauncher;
import cn.elvetro.manga.util.ReplyTextFormatter;
import cn.elvetro.manga.util.SpanTouchMovement;

import java.util.ArrayList;

public class HDViewCommentRepliesList extends HDViewNetListBase implements
		ReplyTextFormatter.OnSpanClickListener, UrlBitmapLoader.OnBitmapListener {
	/**
	 * Drawn left of the user name on rows whose versionTag is not empty, and loaded in setAdapter
	 * from R.drawable.hd_v.
	 */
	public Drawable defaultHead;
	private UrlBitmapLoader bitmapCache;
	private ReplyClickListener clickListener;
	/**
	 * Discussions from every parsed page; findReply uses them as the pool of comments that rows
	 * answer.
	 */
	private ArrayList<Comment> allReplies = new ArrayList<Comment>();
	/**
	 * Rows backing the adapter, appended page by page in parseResult; the position in getView,
	 * clickHead and clickReply indexes this list.
	 */
	private ArrayList<Comment> visibleReplies = new ArrayList<Comment>();
	/**
	 * Maps a user id to the avatar tags of that user's rows; it filters out duplicate rows and
	 * lets onBitmapLoaded find every ImageView showing that user.
	 */
	private SparseArray<ArrayList<String>> avatarTags = new SparseArray<ArrayList<String>>();
	private ApiClient replyLoader;
	private ReplyActionListener callback;
	// 接受回复者的uid
	private int uid;
	private ReplyAdapter replyAdapter;
	/**
	 * Position of the previous getView call, compared with the current one to guess the scroll
	 * direction.
	 */
	private int lastPosition;
	/**
	 * Created by the first showMessage call and reused afterwards.
	 */
	private AlertDialog dialog;
	private ReplyTextFormatter richTextParser;

	public HDViewCommentRepliesList(Context context) {
		super(context);
	}

	public HDViewCommentRepliesList(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HDViewCommentRepliesList(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Linear search that returns the first discussion whose parentId and disId match, or null when
	 * none does; getView passes a row's parentId and replyDisId.
	 */
	private Comment findReply(int cid, int articleId) {
		Comment reply = null;
		for (Comment c : allReplies) {
			if (c.parentId == cid && c.disId == articleId) {
				reply = c;
				break;
			}
		}

		return reply;
	}

	private class ReplyViewHolder {
		public ImageView avatar;
		public View headButton;
		public TextView userName;
		public TextView replyContent;
		public TextView replyButton;
		public TextView replyTime;
		public TextView originalContent;
		public TextView mangaName;
	}

	/**
	 * Both buttons carry the row position as their tag, set in getView on each bind, so a recycled
	 * view reports the row it currently shows.
	 */
	class ReplyClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			int position = (Integer) v.getTag();

			switch (id) {
			case R.id.headBtn:
				clickHead(position);
				break;
			case R.id.replyThis:
				clickReply(position);
				break;
			}
		}
	}

	private class ReplyAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return visibleReplies.size();
		}

		@Override
		public Object getItem(int position) {
			return visibleReplies.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v;

			// Listeners and movement methods are set once per inflated view; on reuse only the
			// data and the position tags change.
			if (convertView == null) {
				v = LayoutInflater.from(getContext()).inflate(
						R.layout.hd_item_user_comment_reply, parent, false);

				ReplyViewHolder holder = new ReplyViewHolder();
				holder.avatar = (ImageView) v.findViewById(R.id.headImage);

				holder.headButton = v.findViewById(R.id.headBtn);
				holder.headButton.setOnClickListener(clickListener);

				holder.userName = (TextView) v.findViewById(R.id.userName);
				holder.replyTime = (TextView) v.findViewById(R.id.replyTime);
				holder.replyButton = (TextView) v.findViewById(R.id.replyThis);
				holder.replyButton.setOnClickListener(clickListener);

				holder.replyContent = (TextView) v.findViewById(R.id.replyContent);
				// setMovementMethod makes a TextView focusable and clickable, so the three calls
				// after it switch that back off and leave span taps to SpanTouchMovement.
				holder.replyContent.setMovementMethod(SpanTouchMovement.getInstance());
				holder.replyContent.setFocusable(false);
				holder.replyContent.setClickable(false);
				holder.replyContent.setLongClickable(false);

				holder.originalContent = (TextView) v.findViewById(R.id.originalContent);
				holder.originalContent.setMovementMethod(SpanTouchMovement.getInstance());
				holder.originalContent.setFocusable(false);
				holder.originalContent.setClickable(false);
				holder.originalContent.setLongClickable(false);

				holder.mangaName = (TextView) v.findViewById(R.id.mangaName);

				v.setTag(holder);
			} else {
				v = convertView;
			}

			ReplyViewHolder holder = (ReplyViewHolder) v.getTag();
			Comment comment = visibleReplies.get(position);

			holder.headButton.setTag(position);

			holder.userName.setText(comment.userName);
			if (comment.versionTag.equals("") == true) {
				holder.userName.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			} else {
				holder.userName.setCompoundDrawablesWithIntrinsicBounds(defaultHead, null, null,
						null);
			}

			holder.replyTime.setText(comment.time);
			holder.replyButton.setTag(position);
			// formattedText is filled in parseResult only for versionCode above zero, so older
			// comments show their raw text.
			if (comment.versionCode > 0) {
				holder.replyContent.setText(comment.formattedText);
			} else {
				holder.replyContent.setText(comment.text);
			}

			// find comment to make a reply
			Comment to = findReply(comment.parentId, comment.replyDisId);
			// With no matching discussion the quoted text is cleared and the manga name hidden, so
			// a recycled view keeps no stale content.
			if (to != null) {
				if (to.versionCode > 0) {
					holder.originalContent.setText(to.formattedText);
				} else {
					holder.originalContent.setText(to.text);
				}
				if (TextUtils.isEmpty(to.mangaName)) {
					holder.mangaName.setVisibility(View.GONE);
				} else {
					holder.mangaName.setVisibility(View.VISIBLE);
					holder.mangaName.setText(to.mangaName);
				}
			} else {
				holder.originalContent.setText("");
				holder.mangaName.setVisibility(View.GONE);
			}

			// 根据位置变化判断滚动方向
			boolean pos;
			// Equal positions count as downward scrolling: binding 7 after 6, or 7 again, gives
			// true, while binding 5 after 7 gives false.
			if (position >= lastPosition) {
				pos = true;
			} else {
				pos = false;
			}
			lastPosition = position;

			int firstVisiblePos = getFirstVisiblePosition();
			int lastVisiblePos = getLastVisiblePosition();

			// The ImageView is tagged with the row's avatarTag so onBitmapLoaded can find it with
			// findViewWithTag once the image arrives.
			holder.avatar.setTag(comment.avatarTag);
			Bitmap avatar = bitmapCache.getBitmap(comment.userId);
			if (avatar != null) {
				holder.avatar.setImageBitmap(avatar);
			} else {
				holder.avatar.setImageResource(R.drawable.cbg);
				// Prefetching runs only when the visible window spans more than one row; otherwise
				// only this row's avatar is queued below.
				if (lastVisiblePos > firstVisiblePos) {
					// Holds the user ids of positions firstVisiblePos up to lastVisiblePos minus
					// one, with 0 for positions outside the list, and goes to cancelQueued before
					// the new requests are made.
					int[] keys = new int[lastVisiblePos - firstVisiblePos];
					for (int i = 0; i < keys.length; i++) {
						int pos2 = firstVisiblePos + i;
						keys[i] = pos2 >= 0 && pos2 < visibleReplies.size() ? visibleReplies
								.get(pos2).userId : 0;
					}
					bitmapCache.cancelQueued(keys);

					// Queues twice the window span, starting at the edge the user scrolls away
					// from. With first 10 and last 15, scrolling down enqueues rows 10 to 19 and
					// scrolling up rows 15 down to 6, skipping positions outside the list.
					int count = (lastVisiblePos - firstVisiblePos) * 2;
					int startPos = 0;
					int increment = 0;
					if (pos) {
						// 向下拉，取后续
						startPos = firstVisiblePos;
						increment = 1;
					} else {
						// 向上拉，取前面
						startPos = lastVisiblePos;
						increment = -1;
					}

					for (int i = 0; i < count; i++) {
						int pos2 = startPos + increment * i;
						if (pos2 >= 0 && pos2 < visibleReplies.size()) {
							bitmapCache.enqueue(visibleReplies.get(pos2).userId,
									visibleReplies.get(pos2).headUrl);
						}
					}
				}

				// The bound row's own avatar is queued whenever it is not cached yet.
				bitmapCache.enqueue(comment.userId, comment.headUrl);
			}

			return v;
		}
	}

	@Override
	protected void appendItems(Object items) {
		;
	}

	@Override
	protected Object loadData(int page) {
		return replyLoader.queryReplyToMe(uid, page, 50);
	}

	@Override
	public void release() {
		super.release();

		replyAdapter = null;
		allReplies.clear();
		allReplies = null;

		clickListener = null;
		defaultHead = null;
		bitmapCache.release();
		bitmapCache = null;
	}

	/**
	 * Builds one dialog whose OK button only dismisses it; later calls just replace the message.
	 */
	private void showMessage(String strMessage) {
		if (dialog == null) {
			AlertDialog.Builder Builder = new AlertDialog.Builder(getContext());
			Builder.setPositiveButton(R.string.btnOk, null);
			dialog = Builder.create();

			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(true);
		}

		dialog.setMessage(strMessage);
		dialog.show();
	}

	/**
	 * Ignores out-of-range positions, a missing callback and user ids of zero or below; the local
	 * uid is the row author's, not the field set by setUid.
	 */
	public void clickHead(int position) {
		if (position >= 0 && position < visibleReplies.size()) {
			if (callback != null) {
				int uid = visibleReplies.get(position).userId;
				if (uid > 0) {
					callback.onHeadClick(uid);
				}
			}
		}
	}

	/**
	 * A locked comment shows its lockedMessage, or the replyCommentLockedTips string when that is
	 * empty, instead of reaching the callback.
	 */
	public void clickReply(int position) {
		Comment comment = visibleReplies.get(position);
		if (comment.locked) {
			String msg = comment.lockedMessage;
			if (TextUtils.isEmpty(msg)) {
				msg = getContext().getString(R.string.replyCommentLockedTips);
			}

			showMessage(msg);
		} else if (position >= 0 && position < visibleReplies.size()) {
			if (callback != null) {
				callback.onReply(comment);
			}
		}
	}

	@Override
	public void setAdapter(BaseAdapter adapter) {
		richTextParser = new ReplyTextFormatter();
		richTextParser.setListener(this);

		replyLoader = new ApiClient();
		replyAdapter = new ReplyAdapter();
		super.setAdapter(replyAdapter);

		clickListener = new ReplyClickListener();
		defaultHead = getResources().getDrawable(R.drawable.hd_v);

		bitmapCache = new UrlBitmapLoader();
		bitmapCache.setCacheDir(AppPaths.getUserHeadDir());
		// onBitmapLoaded treats the key it receives as a user id, which matches what getView
		// passes to enqueue.
		bitmapCache.setListener(2, this);
	}

	public void setUid(int uid) {
		this.uid = uid;
	}

	@Override
	public void onSpanClick(View widget, int type, String content) {
		MangaLauncher.startWithRefer(getContext(), type, content);
	}

	public interface ReplyActionListener {
		public void onHeadClick(int uid);

		public void onReply(Comment reply);
	}

	public void setCallback(ReplyActionListener callback) {
		this.callback = callback;
	}

	@Override
	protected PageInfo parseResult(Object queryResponse) {
		if (queryResponse == null) {
			return null;
		}

		CommentResponse response = (CommentResponse) queryResponse;
		PageInfo pageInfo = new PageInfo();

		if (response != null) {
			pageInfo.count = response.code;
			pageInfo.title = response.message;
			pageInfo.selected = response.hasNext;

			if (response.code == 0 && response.comments != null && response.comments.length > 0) {
				// Rows are added only when the page also carries discussions, since each row's
				// quoted comment comes from them.
				if (response.discussions != null && response.discussions.length > 0) {
					pageInfo.rank = response.comments.length;
					for (Comment comment : response.comments) {
						if (comment.versionCode > 0) {
							comment.formattedText = richTextParser.parse(comment.text);
						}

						// The tag joins parentId and disId, for example 12_345, and identifies the
						// row both for deduplication and for findViewWithTag.
						comment.avatarTag = String.format("%d_%d", comment.parentId, comment.disId);

						boolean bContains;
						// A comment whose user already holds the same tag is skipped, so one
						// parentId and disId pair appears once per user, even across pages.
						if (avatarTags.indexOfKey(comment.userId) >= 0) {
							bContains = false;
							for (String avatarTag : avatarTags.get(comment.userId)) {
								if (comment.avatarTag.equals(avatarTag)) {
									bContains = true;
									break;
								}
							}

							if (bContains == false) {
								avatarTags.get(comment.userId).add(comment.avatarTag);
								visibleReplies.add(comment);
							}
						} else {
							ArrayList<String> tags = new ArrayList<String>();
							tags.add(comment.avatarTag);
							avatarTags.put(comment.userId, tags);

							visibleReplies.add(comment);
						}
					}

					// Discussions are parsed and stored without deduplication.
					for (Comment comment : response.discussions) {
						if (comment.versionCode > 0) {
							comment.formattedText = richTextParser.parse(comment.text);
						}

						allReplies.add(comment);
					}

					// Update adapter
					replyAdapter.notifyDataSetChanged();
				} else {
					pageInfo.rank = 0;
				}
			} else {
				pageInfo.rank = 0;
			}
		}

		return pageInfo;
	}

	@Override
	public void onBitmapLoaded(int keyCode, Bitmap bitmap) {
		// Nothing is cached or drawn without a bitmap or a list view.
		if (bitmap == null || visibleReplies == null || avatarTags == null || getListView() == null) {
			return;
		}

		int firstPos = getFirstVisiblePosition();
		int lastPos = getLastVisiblePosition();

		if (lastPos < firstPos) {
			// 可见范围无效
			return;
		}

		// The checked range extends the visible window by its span on each side: first 10 and last
		// 15 give a span of 5 and rows 5 to 20.
		int handlePos = lastPos - firstPos;
		int start = firstPos - handlePos;
		int end = lastPos + handlePos;

		// 注意：目前只处理在正显示的头像
		boolean bShowed = false;
		for (int pos = start; pos <= end; pos++) {
			if (pos >= 0 && pos < visibleReplies.size()) {
				if (visibleReplies.get(pos).userId == keyCode) {
					bShowed = true;
					break;
				}
			}
		}

		// Bitmaps for users with no row in that range are dropped here instead of cached.
		if (bShowed == false) {
			return;
		}

		// 随着滚动清理缓存
		// 已经到达缓存上限，则开始清理超出比较范围的缓存
		for (int pos = 0; pos < visibleReplies.size() && bitmapCache.bitmapCount() > handlePos * 3; pos++) {
			if (pos < start || pos > end && bitmapCache.hasBitmap(visibleReplies.get(pos).userId)) {
				boolean bSharedUid = false;
				for (int invisiblePos = start; invisiblePos <= end; invisiblePos++) {
					if (invisiblePos >= 0 && invisiblePos < visibleReplies.size()) {
						if (visibleReplies.get(invisiblePos).userId == visibleReplies.get(pos).userId) {
							bSharedUid = true;
							break;
						}
					}
				}

				if (!bSharedUid) {
					bitmapCache.removeBitmap(visibleReplies.get(pos).userId);
				}
			}
		}

		bitmapCache.putBitmap(keyCode, bitmap);

		// 更新显示该头像的视图
		ArrayList<String> tags = avatarTags.get(keyCode);
		for (String tag : tags) {
			ImageView img = (ImageView) HDViewCommentRepliesList.this.findViewWithTag(tag);
			if (img != null) {
				img.setImageBitmap(bitmap);
			}
		}
	}
}
