package cn.elvetro.manga.util;

import android.content.Context;

import com.umeng.fb.model.Conversation;
import com.umeng.fb.model.DevReply;
import com.umeng.fb.model.Reply;

import java.util.ArrayList;
import java.util.List;

import cn.elvetro.manga.ui.R;

/**
 * The tablet feedback's types (101 to 104, in the order of R.array.feedback_conversation_title):
 * each user reply starts with its type's tag, 【title】, by which conversations are sorted.
 */
public class FeedbackUtils {
	private static final int FIRST_TYPE = 101;

	public static String getFeedbackTagName(Context context, int type) {
		String[] titles = context.getResources().getStringArray(R.array.feedback_conversation_title);
		int index = type - FIRST_TYPE;
		if (index < 0 || index >= titles.length) {
			index = titles.length - 1;
		}
		return "【" + titles[index] + "】";
	}

	/** The type whose tag the content starts with, or 0 when none does. */
	public static int getFeedbackTagType(Context context, String content) {
		String[] titles = context.getResources().getStringArray(R.array.feedback_conversation_title);
		for (int i = 0; i < titles.length; i++) {
			if (content != null && content.startsWith("【" + titles[i] + "】")) {
				return FIRST_TYPE + i;
			}
		}
		return 0;
	}

	public static List<Conversation> getConversationsByTag(Context context, int type) {
		List<Conversation> result = new ArrayList<Conversation>();
		for (Conversation c : FeedbackSync.getConversations()) {
			List<Reply> replies = c.getReplyList();
			if (!replies.isEmpty() && getFeedbackTagType(context, replies.get(0).getContent()) == type) {
				result.add(c);
			}
		}
		return result;
	}

	public static int countDevReplies(Conversation conversation) {
		int count = 0;
		for (Reply reply : conversation.getReplyList()) {
			if (reply instanceof DevReply) {
				count++;
			}
		}
		return count;
	}
}
