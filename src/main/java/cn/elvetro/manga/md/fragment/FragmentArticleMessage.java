/*
 * Lists like and comment notifications for the signed-in user's articles from a local database,
 * using FragmentRecyclerView's load cycle. requestData queries the rows for the user id captured
 * in onCreate. appendData shows them, clears their unread state through the service and reloads
 * the unread total. Each row shows an icon and a count text chosen by message type, and a click
 * opens the article whose id is stored in the row's tag.
 */
package cn.elvetro.manga.md.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.elvetro.manga.logic.UserSession;
import cn.elvetro.manga.md.activity.ActivityArticleDetail;
import cn.elvetro.manga.md.db.buka.ArticleMessage;
import cn.elvetro.manga.md.db.buka.ArticleMessageService;
import cn.elvetro.manga.md.model.ResultHolder;
import cn.elvetro.manga.md.unread.UnreadCount;
import cn.elvetro.wbk.ui.R;

import java.util.ArrayList;
import java.util.List;

public class FragmentArticleMessage extends FragmentRecyclerView<List<ArticleMessage>> {

    /**
     * Read once in onCreate, so this instance does not pick up a later change of user.
     */
    private int userId;

    private ArticleMessageService messageService;
    private ItemClickListener clickListener = new ItemClickListener();
    private LinearLayoutManager layoutManager;

    private MessageAdapter adapter;

    /**
     * Puts the list options, including the empty-state text from resources, into the arguments;
     * the Context is used only for that string lookup.
     */
    public static FragmentArticleMessage newInstance(Context context) {
        Bundle args = new Bundle();
        args.putBoolean("swipe_to_refresh", false);
        args.putInt("loading_type", 1);
        args.putBoolean("show_error_box", false);//不显示出错框
        args.putBoolean("show_empty_view", true);
        args.putString("empty_text", context.getString(R.string.article_message_empty));

        FragmentArticleMessage fragment = new FragmentArticleMessage();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getPreloadCount() {
        // LinearLayoutManager reports -1 when no item is visible.
        return layoutManager.findLastVisibleItemPosition();
    }

    @Override
    protected void appendData(ResultHolder<List<ArticleMessage>> message, boolean isNewQuery) {
        // The list shown was queried before clearUnread runs, so rows keep the counts they had
        // when loaded.
        adapter.setMessages(message.data);

        messageService.clearUnread(userId);

        // reload unread count
        UnreadCount.getInstance().reloadArticleMessageCount();
    }

    /**
     * Reads the local database. The result always reports code 0 and no more pages, and count equals
     * the list size.
     */
    @Override
    protected ResultHolder<List<ArticleMessage>> requestData(int waitingJobId) {
        List<ArticleMessage> messages = messageService.queryMessages(userId);
        ResultHolder<List<ArticleMessage>> result = new ResultHolder<>();
        result.code = 0;
        result.hasMore = false;
        result.data = messages;
        result.count = messages.size();

        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        messageService = new ArticleMessageService();
        // Needs user info to be present; requestData and appendData both use this id.
        userId = UserSession.getInstance().getUserInfo().getUserId();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The layout manager and adapter are created here, so getPreloadCount and appendData
        // depend on the view having been created.
        layoutManager = new LinearLayoutManager(getActivity());
        adapter = new MessageAdapter();
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        // Top padding with clipToPadding off lets rows scroll under the top space instead of being
        // cut at the padding edge.
        int padding = (int) (getResources().getDimension(R.dimen.top_bar_margin_bottom));
        recyclerView.setPadding(0, padding, 0, 0);
        recyclerView.setClipToPadding(false);
        recyclerView.setClipChildren(false);
    }

    private class ItemClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.layout:
                    // The tag holds the boxed article id set in bind, unboxed here; 46 and the
                    // empty string are passed to ActivityArticleDetail.start as they are.
                    int articleId = (int) v.getTag();
                    ActivityArticleDetail.start(getActivity(), articleId, 46, "");
                    break;
            }
        }
    }

    private class MessageViewHolder extends RecyclerView.ViewHolder {

        public View divider;
        public ImageView icon;
        public TextView title;
        public TextView desc;

        public MessageViewHolder(View itemView) {
            super(itemView);
            // Every row shares the one listener, and onClick tells rows apart by their tag, not by
            // position.
            itemView.setOnClickListener(clickListener);

            divider = itemView.findViewById(R.id.line);
            icon = (ImageView) itemView.findViewById(R.id.icon);
            title = (TextView) itemView.findViewById(R.id.title);
            desc = (TextView) itemView.findViewById(R.id.desc);
        }

        public void bind(int position, ArticleMessage message) {
            this.itemView.setTag(message.getArticleId());

            // The first row has no divider above it, so the line only separates rows.
            divider.setVisibility(position == 0 ? View.GONE : View.VISIBLE);

            title.setText(message.getTitle());

            int kind = message.getType();
            int unreadCount = message.getUnreadCount();
            if (kind == 1) { // 点赞
                icon.setImageResource(R.drawable.ic_article_like_message);
                // With a positive count, the text is formatted with that count; zero or less uses
                // the "none" text.
                desc.setText(unreadCount > 0 ? getString(R.string.article_message_new_like,
                        unreadCount) : getString(R.string.article_message_new_like_none));
            } else if (kind == 2) { // 评论
                icon.setImageResource(R.drawable.ic_article_tips);
                desc.setText(unreadCount > 0 ? getString(R.string.article_message_new_comment,
                        unreadCount) : getString(R.string.article_message_new_comment_none));
            }
        }
    }

    private class MessageAdapter extends RecyclerView.Adapter {

        /**
         * The adapter owns this list and setMessages copies into it, so later adds or removals on
         * the passed list do not reach the adapter.
         */
        private List<ArticleMessage> messages = new ArrayList<>();

        @Override
        public int getItemCount() {
            return messages.size();
        }

        public MessageViewHolder createHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View v = inflater.inflate(R.layout.item_article_message, parent, false);
            return new MessageViewHolder(v);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((MessageViewHolder) holder, position);
        }

        public void bindItem(MessageViewHolder holder, int position) {
            holder.bind(position, messages.get(position));
        }

        public void setMessages(List<ArticleMessage> messages) {
            this.messages.clear();
            // A null list leaves the adapter empty rather than failing.
            if (messages != null) {
                this.messages.addAll(messages);
            }
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }
    }
}
