/*
 * Shows one reply of a comment thread in a dialog. measureHeight takes an id and a floor, clears
 * the views and starts LoadSubCommentTask, which queries the reply off the main thread. On
 * success, setComment stores the result and fillViews writes it out, while the avatar is requested
 * from UrlBitmapLoader and arrives in onBitmapLoaded. The loading box shows progress or an error,
 * and tapping its tip retries. Views and the image loader are bound in onCreate, which must run
 * before any load; dismissing cancels the task and clears queued images.
 */
package cn.elvetro.manga.ui.hd;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.elvetro.manga.logic.ApiClient;
import cn.elvetro.manga.logic.UrlBitmapLoader;
import cn.elvetro.manga.logic.Comment;
import cn.elvetro.manga.logic.CommentDetailResponse;
import cn.elvetro.manga.ui.R;
import cn.elvetro.manga.util.BaseAsyncTask;
import cn.elvetro.manga.util.DialogSizer;
import cn.elvetro.manga.util.DisplayUtil;
import cn.elvetro.manga.util.ReplyTextFormatter;
import cn.elvetro.manga.util.SpanTouchMovement;

public class SubCommentInfoDialog extends PaddedDialog implements UrlBitmapLoader.OnBitmapListener,
		HDViewLoadingBox.LoadingBoxListener {

	private ImageView headView;
	private TextView nameView;
	private TextView timeView;
	private TextView floorView;
	private TextView contentView;
	private HDViewLoadingBox loadingBox;
	private Drawable vipIcon;

	private UrlBitmapLoader imageLoader;

	private int commentId;
	private int floor;

	private LoadSubCommentTask loadTask;
	/**
	 * Set true only when a comment arrives, so measureHeight reloads after a failed or cancelled
	 * load.
	 */
	private boolean dataLoaded = false;

	/**
	 * Caps dialogWidth; Integer.MAX_VALUE means no cap.
	 */
	private int maxWidth = Integer.MAX_VALUE;

	private Comment comment;

	private ReplyTextFormatter textParser = new ReplyTextFormatter();
	
	public SubCommentInfoDialog(Context context) {
		super(context);
	}

	/**
	 * Any running task is cancelled first, so only the newest id and floor are loaded.
	 */
	private void loadComment() {
		if (loadTask != null)
			loadTask.cancel(true);

		loadTask = new LoadSubCommentTask();
		loadTask.executeTask(commentId, floor);
	}

	class LoadSubCommentTask extends BaseAsyncTask<Integer, Void, CommentDetailResponse> {

		@Override
		protected CommentDetailResponse doInBackground(Integer... params) {
			ApiClient api = new ApiClient();
			return api.queryReplies(params[0], params[1]);
		}

		@Override
		protected void onPostExecute(CommentDetailResponse result) {
			super.onPostExecute(result);
			if (loadingBox != null)
				loadingBox.hide();

			// Code 0 with no comment closes the dialog and toasts the server message, or a
			// fallback string if it is empty; other failures show an error whose tip click calls
			// loadComment again.
			if (result != null && result.code == 0) {
				if (result.comment != null) {
					setComment(result.comment);
					dataLoaded = true;
				} else {
					dismiss();
					String msg = (TextUtils.isEmpty(result.message) == false) ? result.message : getContext()
							.getString(R.string.commentNotExisting);
					Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
				}
			} else if (loadingBox != null) {
				loadingBox.showError(0);
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			if (loadingBox != null)
				loadingBox.showLoading();

			// Cleared before each request so a stale true cannot skip a reload.
			dataLoaded = false;
		}

	}

	private void fillViews() {
		headView.setImageResource(R.drawable.cbg);
		// The floor is the token, so onBitmapLoaded drops a late avatar for floor 3 once the
		// dialog shows floor 5.
		imageLoader.enqueue(floor, comment.headUrl);

		nameView.setText(comment.userName);
		// An empty versionTag hides the VIP icon; versionTag must not be null here.
		if (comment.versionTag.equals(""))
			nameView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);// hide
																						// V
		else
			nameView.setCompoundDrawablesWithIntrinsicBounds(vipIcon, null, null, null);

		timeView.setText(comment.time);
		floorView.setText(getContext().getString(R.string.commentNFloor, comment.floor));

		String content = "";
		// A replyFloor of 0 means no target floor, so no prefix is put before the text.
		if (comment.replyFloor != 0)
			content = getContext().getString(R.string.replyToNFloor, comment.replyFloor);

		content += comment.text;
		
        // Only comments with versionCode above 0 go through ReplyTextFormatter; older ones show as
        // plain text.
        if(comment.versionCode > 0)
        	contentView.setText(textParser.parse(content));
        else
        	contentView.setText(content);
	}

	private void clearViews() {
		headView.setImageResource(R.drawable.cbg);

		nameView.setText("");
		nameView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		timeView.setText("");
		floorView.setText("");
		contentView.setText("");
	}

	public void measureHeight(int commentId, int floor) {
		// A reload is skipped only when the same nonzero id and floor are already loaded; an id or
		// floor of 0 counts as unset.
		if (this.commentId == 0 || this.floor == 0 || this.commentId != commentId || this.floor != floor
				|| comment == null || !dataLoaded) {
			this.commentId = commentId;
			this.floor = floor;

			clearViews();
			loadComment();
		}
	}

	@Override
	public void onBitmapLoaded(int token, Bitmap bitmap) {
		if (token == floor && bitmap != null) {
			headView.setImageBitmap(bitmap);
		}
	}

	public void setComment(Comment aComment) {
		comment = aComment;
		// Keeps id and floor in step with the shown comment, which also sets the avatar token.
		commentId = comment.disId;
		floor = comment.floor;

		fillViews();
	}

	public void setMaxWidth(int width) {
		maxWidth = width;
	}

	@Override
	protected int dialogWidth() {
		// For example, if the sized width is 600px and maxWidth is 500, and 24dp is 48px, the
		// result is 500 - 96 = 404.
		int width = DialogSizer.getDialogSize(getContext(), 300).first;
		if (width > maxWidth)
			width = maxWidth;

		return width - DisplayUtil.dipToPx(24.0F, getContext()) * 2;
	}

	@Override
	public void onTipsClick(int type) {
		loadComment();
	}

	/**
	 * Cancels the task, resets the loading box and releases the image loader, whereas dismissing
	 * only clears its queue.
	 */
	public void loadDialogSize() {
		if (loadTask != null)
			loadTask.cancel(true);

		if (loadingBox != null)
			loadingBox.reset();
		
        if (imageLoader != null)
        	imageLoader.release();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hd_dialog_subcomment_info);

		vipIcon = getContext().getResources().getDrawable(R.drawable.hd_v);

		headView = (ImageView) findViewById(R.id.comment_head);
		nameView = (TextView) findViewById(R.id.comment_name);
		timeView = (TextView) findViewById(R.id.comment_time);
		floorView = (TextView) findViewById(R.id.comment_floor);

		contentView = (TextView) findViewById(R.id.comment_content);
		// Spans stay tappable through SpanTouchMovement while the view itself takes no focus or
		// clicks.
		contentView.setMovementMethod(SpanTouchMovement.getInstance());
		contentView.setFocusable(false);
		contentView.setClickable(false);
		contentView.setLongClickable(false);

		loadingBox = (HDViewLoadingBox) findViewById(R.id.layout_loadingBox);
		loadingBox.setViewLoadingBoxListener(this);

		// The loading box gets a fixed 50dp height across the full width.
		ViewGroup.LayoutParams params = loadingBox.getLayoutParams();
		params.height = DisplayUtil.dipToPx(50.0F, getContext());
		params.width = ViewGroup.LayoutParams.MATCH_PARENT;
		loadingBox.setLayoutParams(params);

		loadingBox.setBackgroundColor(getContext().getResources().getColor(R.color.hd_bg));

		imageLoader = new UrlBitmapLoader();
		imageLoader.setListener(1, this);

		setCancelable(true);
		setCanceledOnTouchOutside(true);

		// cancel all
		setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				// Stops work for a closed dialog: the pending query and any queued avatar
				// requests.
				if (loadTask != null)
					loadTask.cancel(true);

				if (loadingBox != null)
					loadingBox.hide();

				if (imageLoader != null)
					imageLoader.clearQueue();
			}
		});
	}
}
