/*
 * Dialog showing one comment reply, either fetched in the background by commentId and floor
 * through ApiClient.queryReplies or given directly with setComment. Each load cancels the previous
 * task and shows the status box as loading. When it finishes, it either binds the comment, shows
 * an error whose retry button calls loadComment again, or dismisses the dialog with a toast when
 * no comment comes back. dataLoaded is cleared when a load starts and set only after a successful
 * bind. Views are looked up in onCreate, so setCommentIds, setComment and bindComment need
 * onCreate to have run first.
 */
package cn.elvetro.manga.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;
import android.widget.Toast;

import cn.elvetro.manga.logic.ApiClient;
import cn.elvetro.manga.logic.CommentDetailResponse;
import cn.elvetro.manga.logic.Comment;
import cn.elvetro.manga.md.image.FrescoLoader;
import cn.elvetro.manga.md.widget.CommentPictureListLayout;
import cn.elvetro.manga.util.BaseAsyncTask;
import cn.elvetro.manga.util.ReplyTextFormatter;
import cn.elvetro.manga.util.SpanTouchMovement;

import com.facebook.drawee.view.SimpleDraweeView;

public class SubCommentDialog extends NoFrameDialog
		implements ViewDownloadStatusBox.RetryListener {

	private SimpleDraweeView avatarView;
	private View verifiedView;
	private TextView nameView;
	private TextView timeView;
	private TextView floorView;
	private TextView contentView;
	private TextView vipTitleView;
	private CommentPictureListLayout picLayout;
	private SimpleDraweeView pendantView;

	private ViewDownloadStatusBox downloadStatusBox;

	private CommentLoadTask loadTask;

	private int commentId;
	private int floor;

	private Comment comment;

	public SubCommentDialog(Context context) {
		super(context);
	}

	private ReplyTextFormatter richTextFormatter = new ReplyTextFormatter();

	private void resetViews() {
		avatarView.setImageURI((String) null);
		nameView.setText("");
		nameView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		floorView.setText("");
		contentView.setText("");
		picLayout.setVisibility(View.GONE);
	}

	protected void setContentLayout() {
		setContentView(R.layout.dialog_subcomment_info);
	}

	@Override
	public void onRetry(int type) {
		loadComment();
	}

	public void setCommentIds(final int commentId, final int floor) {
		// A reload is skipped only when both ids are non-zero and match the current ones, a
		// comment is held, and the last load succeeded. A failed or still-running load for the
		// same ids is restarted.
		if (this.commentId != 0 && this.floor != 0 && this.commentId == commentId && this.floor == floor
				&& this.comment != null && dataLoaded) {
			// nothing to do
			return;
		}
		this.commentId = commentId;
		this.floor = floor;
		resetViews();
		loadComment();
	}

	public void setComment(Comment comment) {
		this.comment = comment;
		// The ids are taken from the comment, so a later setCommentIds call with the same values
		// can match them.
		this.commentId = comment.disId;
		this.floor = comment.floor;
		bindComment();
	}

	public void loadComment() {
		if (loadTask != null) {
			// The earlier task is cancelled before a new one starts, so loadTask always refers to
			// the latest load.
			loadTask.cancel(true);
		}
		loadTask = new CommentLoadTask();
		loadTask.executeTask(new Integer[]{commentId, floor});
	}

	public void bindComment() {
		if (TextUtils.isEmpty(comment.headUrl)) {
			avatarView.setImageURI((String) null);
		} else {
			FrescoLoader.display(avatarView, comment.headUrl); // 加载头像
		}

		nameView.setText(comment.userName);

        if (TextUtils.isEmpty(comment.versionTag)) { // 加V标记
            verifiedView.setVisibility(View.GONE);
        } else {
            verifiedView.setVisibility(View.VISIBLE);
        }

		timeView.setText(comment.time);
		floorView.setText(getContext().getString(R.string.commentNFloor, comment.floor));

		// Example: replyFloor 5 puts the replyToNFloor text for 5 in front of the comment;
		// replyFloor 0 adds no prefix.
		String replyText = "";
		if (comment.replyFloor != 0) {
			replyText = replyText + getContext().getString(R.string.replyToNFloor, comment.replyFloor);
		}

		replyText = replyText + comment.text;
		// Only comments with versionCode above 0 go through ReplyTextFormatter; the rest are shown
		// as plain text.
		if (comment.versionCode > 0) {
			contentView.setText(richTextFormatter.parse(replyText));
		} else {
			contentView.setText(replyText);
		}

		if (!TextUtils.isEmpty(comment.vipActor) && comment.vipStatus == 1) {
			vipTitleView.setVisibility(View.VISIBLE);
			vipTitleView.setText(comment.vipActor);
		} else {
			vipTitleView.setVisibility(View.GONE);
		}

		// 设置图片列表
		if (comment.images != null && comment.images.length > 0) {
			picLayout.setVisibility(View.VISIBLE);
			// setPics is deferred to the next global layout pass, and the listener removes itself
			// so it runs only once.
			picLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@SuppressWarnings("deprecation")
                @Override
				public void onGlobalLayout() {
					picLayout.setPics(comment.images);
					picLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
			});
		} else {
			picLayout.setVisibility(View.GONE);
		}

		if (TextUtils.isEmpty(comment.vipPendant)) {
			// INVISIBLE rather than GONE keeps the pendant's space in the layout.
			pendantView.setVisibility(View.INVISIBLE);
		} else {
			pendantView.setVisibility(View.VISIBLE);
			FrescoLoader.display(pendantView, comment.vipPendant);
		}
	}

	class CommentLoadTask extends BaseAsyncTask {

		protected CommentDetailResponse fetchComment(Integer... params) {
			int commentId = params[0];
			int floor = params[1];
			ApiClient api = new ApiClient();
			return api.queryReplies(commentId, floor);
		}

		protected void onCommentLoaded(CommentDetailResponse response) {
			super.onPostExecute(response);

			if (downloadStatusBox != null) {
				downloadStatusBox.hide();
			}

			// A null response or a non-zero code counts as a failure. The server's message is
			// shown if it has one, otherwise the generic load error, along with a retry button.
			if (response == null || response.code != 0) {
				// load failed
				if (downloadStatusBox != null) {
					String msg = null;
					if (response != null && !TextUtils.isEmpty(response.message)) {
						msg = response.message;
					} else {
						msg = getContext().getString(R.string.detailLoadErrText);
					}
					downloadStatusBox.showErrorMsg(msg, getContext().getString(R.string.listReBtnText), 0);
				}

				return;
			}

			if (response.comment != null) {
				setComment(response.comment);
				dataLoaded = true;

				return;
			}

			// can not get comment
			dismiss();
			String tips = TextUtils.isEmpty(response.message) ? getContext().getString(R.string.commentNotExisting) : response.message;
			Toast.makeText(getContext(), tips, Toast.LENGTH_SHORT).show();
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return fetchComment((Integer[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			onCommentLoaded((CommentDetailResponse) result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			if (downloadStatusBox != null) {
				downloadStatusBox.showDefaultLoading();
			}
			dataLoaded = false;
		}
	}

	/**
	 * Shared with CommentLoadTask: it is false while a load runs and becomes true only once a
	 * fetched comment is bound.
	 */
	private boolean dataLoaded = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentLayout();

		avatarView = (SimpleDraweeView) findViewById(R.id.proimg);
		verifiedView = findViewById(R.id.verified);
		nameView = (TextView) findViewById(R.id.name);
		timeView = (TextView) findViewById(R.id.time);
		floorView = (TextView) findViewById(R.id.floor);
		contentView = (TextView) findViewById(R.id.content);
		SpanTouchMovement.install(contentView);

		downloadStatusBox = (ViewDownloadStatusBox) findViewById(R.id.downloadStatusBox);
		downloadStatusBox.reset();
		downloadStatusBox.setIDownloadStatusBoxBtn(this);

		vipTitleView = (TextView) findViewById(R.id.vip_title);
		picLayout = (CommentPictureListLayout) findViewById(R.id.pic_layout);
		pendantView = (SimpleDraweeView) findViewById(R.id.pendant);

		setCancelable(true);
		setCanceledOnTouchOutside(true);
		// Dismissing the dialog cancels any running load and hides the status box.
		setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (loadTask != null) {
					loadTask.cancel(true);
				}

				if (downloadStatusBox != null) {
					downloadStatusBox.hide();
				}
			}
		});
	}
}
