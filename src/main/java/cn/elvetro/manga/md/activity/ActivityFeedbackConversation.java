/*
 * Shows one feedback conversation thread and lets the user post new messages into it. onCreate
 * reads the conversation type from the intent, sets the title from it and starts a
 * LoadConversationsTask. That task's result is filtered by type into the shared conversations
 * list, which ConversationAdapter renders as left or right bubbles. The send button goes through
 * submitFeedback to a PostFeedbackTask; on success the message is appended locally and the list
 * scrolls to it. Both tasks extend FeedbackTaskBase, which builds a device and app JSON and makes
 * the same ApiClient.sendFeedback call in the background.
 */
package cn.elvetro.manga.md.activity;

import android.app.ProgressDialog;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.elvetro.manga.logic.AppVersion;
import cn.elvetro.manga.logic.ApiClient;
import cn.elvetro.manga.logic.ChannelInfo;
import cn.elvetro.manga.logic.ServerTypeHelper;
import cn.elvetro.manga.logic.UserSession;
import cn.elvetro.manga.md.image.KeyboardHeightWatcher;
import cn.elvetro.manga.md.image.ViewUtils;
import cn.elvetro.manga.md.push.PushManager;
import cn.elvetro.manga.md.model.i.FeedbackItem;
import cn.elvetro.manga.md.model.i.FeedbackList;
import cn.elvetro.manga.ui.BukaTranslucentActivity;
import cn.elvetro.manga.ui.ViewDownloadStatusBox;
import cn.elvetro.manga.util.BaseAsyncTask;
import cn.elvetro.manga.util.DisplayUtil;
import cn.elvetro.manga.util.LoginExpiredHandler;
import cn.elvetro.wbk.ui.R;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityFeedbackConversation extends BukaTranslucentActivity implements View.OnClickListener, ViewDownloadStatusBox.IDownloadStatusBoxBtn {
	private Toolbar toolbar;
	private TextView titleView;
	private ListView conversationList;
	private EditText problemEdit;
	private ViewDownloadStatusBox statusBox;
	private ProgressDialog postingDialog;

	/**
	 * Pixel margin put on the side of each bubble away from its speaker; set in onCreate from
	 * 77dp.
	 */
	private int bubbleMargin;
	private List<FeedbackItem> conversations = new ArrayList<FeedbackItem>();
	private ConversationAdapter conversationAdapter;
	/**
	 * Index of the row that shows the history tips banner; set only after a successful load.
	 */
	private int historyTipsPosition;
	/**
	 * Used both to filter loaded items and as the type sent with every request.
	 */
	private int conversationType;

	/**
	 * Called by the status box's retry button, which appears only after a failed load.
	 */
	@Override
	public void onRetry(int btnId) {
		loadConversations();
	}

	private void submitFeedback() {
		// Input is trimmed, so text made only of whitespace is ignored and nothing is sent.
		String text = problemEdit.getEditableText().toString().trim();
		if (!TextUtils.isEmpty(text)) {
			this.postFeedback(text);
		}
	}

	private void postFeedback(String text) {
		new PostFeedbackTask(text).executeTask(new Void[0]);
	}

	private void loadConversations() {
		new LoadConversationsTask().executeTask(new Void[0]);
	}

	private void showConversations(FeedbackList feedbackList) {
		// The list is replaced, not merged, so messages appended locally by earlier posts are
		// dropped on reload.
		conversations.clear();
		for (FeedbackItem feedback : feedbackList.sessions) {
			// Only items whose feedbackType equals conversationType are kept; the server list may
			// hold other types.
			if (feedback.feedbackType == conversationType) {
				conversations.add(feedback);
			}
		}

		conversationAdapter.notifyDataSetChanged();
		// Scrolls to the last row; with an empty list this passes -1.
		conversationList.setSelection(conversationAdapter.getCount() - 1);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.send_feedback:
			submitFeedback();
			break;
		}
	}

	private class LoadConversationsTask extends FeedbackTaskBase {

		@Override
		protected void onPreExecute() {
			statusBox.showDefaultLoading();
		}

		@Override
		protected void onPostExecute(Object result) {
			onResult((FeedbackList) result);
		}

		/**
		 * Success needs a non-null result with code 0; anything else shows the retry box.
		 */
		protected void onResult(FeedbackList feedbackList) {
			statusBox.hide();

			if (feedbackList != null && feedbackList.code == 0) {
				showConversations(feedbackList);
				// The banner sits on the last loaded message, so messages posted later appear
				// below it; an empty load gives -1, which matches no row.
				historyTipsPosition = conversations.size() - 1;
				ViewUtils.showSoftInput(problemEdit);
			} else {
				statusBox.showErrorRes(R.string.requestRetryTips, R.string.btnRetry, 0);
			}

			// Called whether the request succeeded or not, and with a null result if the task
			// returned none.
			LoginExpiredHandler.handleErrorResult(baseContext, feedbackList);
		}
	}

	private class PostFeedbackTask extends FeedbackTaskBase {
		public PostFeedbackTask(String text) {
			this.content = text;
		}

		@Override
		protected void onPreExecute() {
			showPostingDialog();
		}

		@Override
		protected void onPostExecute(Object result) {
			onResult((FeedbackList) result);
		}

		protected void onResult(FeedbackList feedbackList) {
			dismissPostingDialog();
			if (feedbackList != null && feedbackList.code == 0) {
				problemEdit.getEditableText().clear();
				FeedbackItem feedback = new FeedbackItem();
				// msgType 1 is drawn by the adapter as the user's own bubble on the right.
				feedback.msg = content;
				feedback.msgType = 1;
				// The sent message is shown by appending it locally rather than by reloading the
				// thread.
				conversations.add(feedback);
				conversationAdapter.notifyDataSetChanged();
				conversationList.setSelection(conversationAdapter.getCount() - 1);

				showToast(R.string.post_feedback_success);
			} else {
				showToast(R.string.post_feedback_failed);
			}

			LoginExpiredHandler.handleErrorResult(baseContext, feedbackList);
		}
	}
	
	private void showToast(int resId) {
		Toast.makeText(baseContext, resId, Toast.LENGTH_LONG).show();
	}

	/**
	 * The dialog is created once, indeterminate and not cancelable, then reused for later posts.
	 */
	private void showPostingDialog() {
		if (postingDialog == null) {
			postingDialog = ProgressDialog.show(this, null, getString(R.string.posting_feedback), true, false);
		} else {
			postingDialog.show();
		}
	}

	private void dismissPostingDialog() {
		if (postingDialog != null) {
			postingDialog.dismiss();
		}
	}

	/**
	 * Field initializers run on the UI thread when a task is constructed, before the constructor
	 * body, so the ids and tokens are read at that moment.
	 */
	private class FeedbackTaskBase extends BaseAsyncTask {
		protected String content;
		protected String androidId = Settings.System.getString(getContentResolver(), Settings.System.ANDROID_ID);
		protected String userToken = UserSession.getInstance().getUserInfo().getToken();
		protected String pushToken = PushManager.getInstance().getAgent().getRegistrationId();
		protected String requestJson;
		
		public FeedbackTaskBase() {
			JSONObject json = new JSONObject();
			try {
				json.put("phone_model", Build.MODEL);
				json.put("system_sdk", Build.VERSION.SDK_INT);
				json.put("system_build_version", Build.VERSION.RELEASE);
				json.put("app_request_version", ServerTypeHelper.getServerType());
				json.put("app_version_code", AppVersion.getVersionCode());
				json.put("app_channel", ChannelInfo.getChannel());
				// getRawOffset is in milliseconds, excludes daylight saving, and is cut down to
				// whole hours: +8h is 28800000 ms, giving "8"; +5:30 gives "5".
				json.put("time_zone", Integer.toString(TimeZone.getDefault().getRawOffset() / 3600 / 1000));
				json.put("user_id", UserSession.getInstance().getUserInfo().getUserId());
			} catch (JSONException e) {
			}
			requestJson = json.toString();
		}

		@Override
		protected Object doInBackground(Object[] params) {
			ApiClient apiClient = new ApiClient();
			// content stays null for the loading task; both tasks send this same request and read
			// a FeedbackList back.
			FeedbackList feedbackList = apiClient.sendFeedback(userToken, androidId, pushToken, content, conversationType, requestJson, "");
			return feedbackList;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_feedback_conversation);
		KeyboardHeightWatcher.watch(this);

		bubbleMargin = DisplayUtil.dipToPx(77.0F, this);

		String title;
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			// Defaults to 6 when the key is missing; with no extras at all, the field keeps its
			// default of 0.
			conversationType = bundle.getInt("conversation_type", 6);
		}
		title = FeedbackItem.getTipText(this, conversationType);

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		titleView = (TextView) findViewById(R.id.title);
		titleView.setText(title);

		conversationAdapter = new ConversationAdapter();
		conversationList = (ListView) findViewById(R.id.converstaion_list);
		conversationList.setAdapter(conversationAdapter);
		// The list is still empty here, so the real scroll happens after loading.
		conversationList.setSelection(conversationAdapter.getCount() - 1);

		problemEdit = (EditText) findViewById(R.id.problem);
		findViewById(R.id.send_feedback).setOnClickListener(this);
		statusBox = (ViewDownloadStatusBox) findViewById(R.id.downloadStatusBox);
		statusBox.setIDownloadStatusBoxBtn(this);

		loadConversations();
	}

	private class ConversationAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return conversations.size();
		}

		@Override
		public Object getItem(int position) {
			return conversations.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ItemHolder holder;

			// Recycled rows keep their ItemHolder in the view tag, so findViewById runs only when
			// a row is first inflated.
			if (convertView == null) {
				holder = new ItemHolder();
				convertView = getLayoutInflater().inflate(R.layout.item_feedback_conversation, parent, false);
				holder.contentView = (TextView) convertView.findViewById(R.id.content);
				holder.historyTipsView = (FrameLayout) convertView.findViewById(R.id.history_tips);

				convertView.setTag(holder);
			} else {
				holder = (ItemHolder) convertView.getTag();
			}

			FeedbackItem feedback = conversations.get(position);
			holder.contentView.setText(feedback.msg);

			// messages of type 2 sit on the left, the user's own ones (type 1) on the right
			boolean isReplyMsg = feedback.msgType == 2;
			LinearLayout.LayoutParams lp;
			lp = (LinearLayout.LayoutParams) holder.contentView.getLayoutParams();
			lp.gravity = isReplyMsg ? Gravity.LEFT : Gravity.RIGHT;
			// The spare margin goes opposite the bubble: a reply gets bubbleMargin on its right,
			// an own message gets it on its left.
			lp.leftMargin = isReplyMsg ? 0 : bubbleMargin;
			lp.rightMargin = isReplyMsg ? bubbleMargin : 0;
			// The layout params were changed in place, so a new layout pass is requested for them
			// to take effect.
			holder.contentView.requestLayout();

			holder.contentView.setTextColor(getResources().getColor(isReplyMsg ? R.color.text_title : R.color.text_embed));
			holder.contentView.setBackgroundResource(isReplyMsg ? R.drawable.bg_conversation_item : R.drawable.bg_conversation_item_emphasized);
			// Visibility is set in both directions because a recycled row may still show the
			// banner from another position.
			holder.historyTipsView.setVisibility(position == historyTipsPosition ? View.VISIBLE : View.GONE);

			return convertView;
		}
	}

	class ItemHolder {
		public TextView contentView;
		public FrameLayout historyTipsView;
	}
}
