package cn.elvetro.manga.util;

import android.content.Context;

import com.umeng.fb.model.Conversation;
import com.umeng.fb.model.DevReply;
import com.umeng.fb.model.Reply;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The tablet feedback's conversations with the developers, kept through the feedback SDK: a synced
 * conversation is kept by its id; checkReplies tells the listener of the developer replies that
 * arrived since the last check, conversation by conversation.
 */
public class FeedbackSync {

	public interface ReplyListener {
		void onDevReplies(Conversation conversation, List<DevReply> replies);
	}

	private static final Map<String, Conversation> conversations = new LinkedHashMap<String, Conversation>();
	private static final Map<String, Integer> seenDevReplies = new LinkedHashMap<String, Integer>();

	private ReplyListener listener;

	public FeedbackSync(Context context) {
	}

	public void setListener(ReplyListener listener) {
		this.listener = listener;
	}

	/** Keeps a conversation so that later checks and lookups find it. */
	public void syncConversation(Conversation conversation) {
		synchronized (conversations) {
			conversations.put(conversation.getId(), conversation);
		}
	}

	public Conversation getConversationById(String id) {
		synchronized (conversations) {
			return conversations.get(id);
		}
	}

	static List<Conversation> getConversations() {
		synchronized (conversations) {
			return new ArrayList<Conversation>(conversations.values());
		}
	}

	/** Tells the listener of each conversation's developer replies not yet reported. */
	public void checkReplies() {
		for (Conversation conversation : getConversations()) {
			List<DevReply> fresh = new ArrayList<DevReply>();
			int seen;
			synchronized (conversations) {
				Integer count = seenDevReplies.get(conversation.getId());
				seen = count == null ? 0 : count;
			}
			int index = 0;
			for (Reply reply : conversation.getReplyList()) {
				if (reply instanceof DevReply) {
					if (index >= seen) {
						fresh.add((DevReply) reply);
					}
					index++;
				}
			}
			synchronized (conversations) {
				seenDevReplies.put(conversation.getId(), index);
			}
			if (!fresh.isEmpty() && listener != null) {
				listener.onDevReplies(conversation, fresh);
			}
		}
	}
}
