// Stand-in for Umeng feedback's Conversation (not served by any registry): a thread of replies kept
// in memory. There is no feedback service here, so no developer reply ever arrives.
package com.umeng.fb.model;

import android.content.Context;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class Conversation {
    private final String id = UUID.randomUUID().toString();
    private final List<Reply> replies = new ArrayList<Reply>();

    public Conversation(Context context) {
    }

    public String getId() {
        return id;
    }

    public List<Reply> getReplyList() {
        return replies;
    }

    public void addUserReply(String content) {
        replies.add(new Reply(content, new Date()));
    }
}
