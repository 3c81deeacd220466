/*
 * Lists the saved feedback conversations of one feedback type and opens a conversation screen when
 * a row is tapped. setFeedbackType inflates the layout and wires the list, so it must run before
 * onAttached or refreshList is used. refreshList rebuilds the row maps from the conversations
 * stored for that type, using the first reply for the text, the last reply for the time and the
 * developer reply count for the badge. release clears the list view and both collections.
 */
package cn.elvetro.manga.ui.hd;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;

import cn.elvetro.common.widget.ViewBukaViewPager;
import cn.elvetro.manga.ui.R;
import cn.elvetro.manga.util.FeedbackUtils;
import cn.elvetro.manga.util.TimeUtils;

import com.umeng.fb.model.Conversation;
import com.umeng.fb.model.Reply;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HDViewFeedbackCategory extends RelativeLayout implements
		ViewBukaViewPager.Page {
	
	private int feedbackType;

	private HDViewFeedbackConversationList conversationList;

	private List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
	private List<Conversation> conversations;

	public HDViewFeedbackCategory(Context context) {
		super(context);
	}

	@Override
	public void onAttached() {
		refreshList();
	}

	public void setFeedbackType(int feedbackType) {
		this.feedbackType = feedbackType;
		final Context context = getContext();
		LayoutInflater.from(getContext()).inflate(R.layout.hd_view_feedback_category, this);
		conversationList = (HDViewFeedbackConversationList) findViewById(R.id.list_conversation);
		conversationList.createAdapter();
	    // The click handler indexes conversations by row position and passes the type and the
	    // conversation id to the conversation activity.
	    conversationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Conversation conversation = conversations.get(position);
				Intent intent = new Intent(context, HDActivityFeedbackConversation.class);
				intent.putExtra("flag_feedback_type", HDViewFeedbackCategory.this.feedbackType);
				intent.putExtra("flag_conversation_id", conversation.getId());
				context.startActivity(intent);
			}
	    });
		refreshList();
	}

	@Override
	public void onSelectedChanged(boolean selected) {
	}

	 /**
	  * Drops the old list, then reads the conversations stored for feedbackType again, so each
	  * call shows the current saved data.
	  */
	 public void refreshList() {
		 items.clear();
		 if (conversations != null) {
			 conversations.clear();
			 conversations = null;
		 }
		 conversations = FeedbackUtils.getConversationsByTag(getContext(), feedbackType);
		 for (Conversation c : conversations) {
			 List<Reply> reples = c.getReplyList();
			 // Conversations without replies produce no row.
			 if (reples.size() > 0) {
				 Map<String, Object> item = new HashMap<String, Object>();
				 // The regex removes only a leading bracketed tag: \A anchors it to the start and
				 // .*? stops at the first closing bracket. For example, "【Bug】crash 【x】" becomes
				 // "crash 【x】".
				 String cstring = reples.get(0).getContent().replaceFirst("\\A【.*?】", "");
				 item.put("text", cstring);
				 Date date = reples.get(reples.size() -1).getDatetime();
				 item.put("time", TimeUtils.formatRelativeTime(getContext(), date));
				 item.put("num", FeedbackUtils.countDevReplies(c));
				 items.add(item);
			 }
		 }
		 conversationList.setData(items);
	 }

    public void release() {
		if (conversationList != null) {
			conversationList.release();
		}
		if (conversations != null) {
			conversations.clear();
			conversations = null;
		}
		if (items != null) {
			items.clear();
			items = null;
		}
    }

	@Override
	public View getView() {
		return this;
	}
}
