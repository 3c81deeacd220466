/*
 * Shows one feedback conversation and lets the user add replies to it. onCreate reads the feedback
 * type and creates a FeedbackSync that calls back on developer replies. It then either loads the
 * conversation named by the flag_conversation_id extra or creates a new one, and fills the reply
 * list from that conversation. sendReply tags the typed text with the type's prefix, adds it to
 * the conversation, syncs a new conversation on its first reply and redraws the list. Leaving
 * through the back key or the back button returns RESULT_OK only when a new conversation got a
 * reply, which makes the calling screen refresh.
 */
package cn.elvetro.manga.ui.hd;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import cn.elvetro.manga.logic.StatReporter;
import cn.elvetro.manga.ui.R;
import cn.elvetro.manga.util.DisplayUtil;
import cn.elvetro.manga.util.FeedbackSync;
import cn.elvetro.manga.util.FeedbackUtils;

import com.umeng.fb.model.Conversation;
import com.umeng.fb.model.DevReply;
import com.umeng.fb.model.Reply;

import java.util.List;

public class HDActivityFeedbackConversation extends BukaHDBaseActivity
		implements View.OnClickListener, FeedbackSync.ReplyListener {
	
	private FeedbackSync feedbackManager;
	
	private List<Reply> replies;
	private Conversation conversation;
	private String conversationId;
	
	private int feedbackType;
	private String typePrefix;
	/**
	 * Both flags start false. Together they decide whether the caller receives RESULT_OK.
	 */
	private boolean isNewConversation = false;
	private boolean hasReplied = false;
	
	private EditText contentInput;
	private HDViewUmengFeedbackReplyList replyList;
	
	private void focusInput() {
		
		// The guard covers calls made before onCreate has looked up the input view.
		if (contentInput != null) {
			contentInput.requestFocus();
			contentInput.setFocusable(true);
			contentInput.setFocusableInTouchMode(true);
			InputMethodManager imm =(InputMethodManager) getSystemService(Service.INPUT_METHOD_SERVICE);
			imm.showSoftInput(contentInput, 0);
		}
	}
	
	/**
	 * Called with trimmed text, so input made only of spaces counts as empty.
	 */
	private boolean isEmpty(String content) {
		
		return content == null || "".equals(content);
	}
	
	private void loadReplies() {
		
		// Drops the previous reference (the conversation's own list, so it is not cleared) before
		// reading the conversation's current replies again.
		if (replies != null) {
			replies = null;
		}
		
		replies = conversation.getReplyList();
	}
	
	private void refreshReplyList() {
		
		loadReplies();
		
		replyList.setData(replies);
		replyList.refresh();
	}
	
	private void readIntentExtras() {
		
		Intent intent = getIntent();
		// If the extra is absent, the type defaults to 104, the last type in HDActivityFeedback.
		feedbackType = intent.getIntExtra("flag_feedback_type", 
				104);
		
		typePrefix = FeedbackUtils.getFeedbackTagName(this, feedbackType);
	}
	
	private void sendReply() {
		
		String content = contentInput.getEditableText().toString().trim();
		if (isEmpty(content)) {
			return;
		}
		
		hasReplied = true;
		
		// The prefix comes from FeedbackUtils for feedbackType, so each stored user reply carries
		// its category tag.
		content = typePrefix + content;
		
		// The input is cleared before the reply is stored, so the same text is not sent twice.
		contentInput.getEditableText().clear();
		conversation.addUserReply(content);
		
		// A size of 1 means the reply just added is the first one, so a new conversation is synced
		// only once here.
		if (isNewConversation && conversation.getReplyList().size() == 1) {
			//如果是新创建的会话，则同步该会话
			feedbackManager.syncConversation(conversation);
		}
		
		refreshReplyList();
		
		// The null check lets the keyboard hide step be skipped if the service is unavailable.
		InputMethodManager imm = (InputMethodManager) getSystemService(Service.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(contentInput.getWindowToken(), 0);
		}
	}
	
	private int orientation;
	
	/**
	 * Unlike the dialog activities, only the width is set; the window keeps its current height.
	 * For example, a 1200px portrait screen gives a width of 960.
	 */
	private void updateLayoutSize() {
		
		boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		int mannualMinHeight = DisplayUtil.dipToPx(450.0f, HDActivityFeedbackConversation.this);
		
		int width = 0;
		if (isLandscape) {
			int statusBarHeigth = Resources.getSystem()
					.getDimensionPixelSize(	Resources.getSystem().getIdentifier("status_bar_height", "dimen", "android"));
			
			width = DisplayUtil.getScreenHeight(HDActivityFeedbackConversation.this) - statusBarHeigth;
		} else {
			width = DisplayUtil.getScreenWidth(HDActivityFeedbackConversation.this);
		}
		
		width = width < mannualMinHeight ? mannualMinHeight : width;
		width = (int) (width * 0.8f);
		int height = (int) (width * 1.4f);
		
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.width =  isLandscape ? height : width;
		getWindow().setAttributes(lp);
	}
	
	@Override
	public void onDevReplies(Conversation comversation, List<DevReply> replies) {
		
		// Refreshes only when at least one developer reply arrived. The list itself is not used,
		// because refreshReplyList rereads the conversation.
		if (comversation != null && replies != null && replies.size() > 0) {
			refreshReplyList();
		}
	}
	
	@Override
	public void onBackPressed() {
		if (isNewConversation && hasReplied){
			// The same rule as the back button: only a new conversation that got a reply tells the
			// caller to refresh.
			setResult(Activity.RESULT_OK);
		}
		super.onBackPressed();
	}
	
	@Override
	public void onClick(View view) {

		switch (view.getId()) {
		case R.id.bt_back:
			if (isNewConversation && hasReplied){
				setResult(Activity.RESULT_OK);
			}
			finish();
			break;

		case R.id.tv_send_reply:
			sendReply();
			break;
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (orientation != newConfig.orientation) {
			updateLayoutSize();
			orientation = newConfig.orientation;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.hd_act_feedback_conversation);
		readIntentExtras();
		
		/**
		 * Create a conversation manager
		 */
		feedbackManager = new FeedbackSync(this);
		feedbackManager.setListener(this);
		
		Intent intent = getIntent();
		conversationId = intent.getStringExtra("flag_conversation_id");
		
		// A missing id means a new conversation, which is synced only after its first reply.
		if (conversationId == null) {
			conversation = new Conversation(this);
			isNewConversation = true;
		} else {
			conversation = feedbackManager.getConversationById(conversationId);
		}
		// Must come after the conversation is assigned, because loadReplies reads from it.
		loadReplies();
		
		replyList = (HDViewUmengFeedbackReplyList) findViewById(R.id.list_replys);
		
		// The adapter is set up before the first data is passed in.
		replyList.initAdapter();
		replyList.setData(replies);
		
		findViewById(R.id.bt_back).setOnClickListener(this);
		findViewById(R.id.tv_send_reply).setOnClickListener(this);
		
		contentInput = (EditText) findViewById(R.id.et_reply_content);
		orientation = getResources().getConfiguration().orientation;
		updateLayoutSize();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on each resume, so the keyboard comes up again whenever the screen returns.
		focusInput();
	}
}
