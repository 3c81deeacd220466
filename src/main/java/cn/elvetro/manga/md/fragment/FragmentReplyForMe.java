/*
 * Shows the replies addressed to the signed-in user, loaded 36 posts per page through
 * ApiClient.getReplyMe, with FragmentRecyclerView doing the paging. appendData turns each PostItem
 * into a ReplyItem row. A post with a quote becomes a comment reply carrying the quoted floor. A
 * post with no quote, on a topic whose author is this user, becomes a topic reply with floor 0,
 * and any other post is dropped. ReplyViewHolder shows the reply and its original below it.
 * ReplyItemClickListener reads the row position or user id stored in view tags and opens the user
 * center, the comment thread or the reply composer.
 */
package cn.elvetro.manga.md.fragment;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.elvetro.manga.logic.ApiClient;
import cn.elvetro.manga.logic.LinkLauncher;
import cn.elvetro.manga.logic.UserSession;
import cn.elvetro.manga.md.activity.ActivityUserCenter;
import cn.elvetro.manga.md.image.FrescoLoader;
import cn.elvetro.manga.md.model.ResultHolder;
import cn.elvetro.manga.md.model.post.PostItem;
import cn.elvetro.manga.md.model.post.PostList;
import cn.elvetro.manga.md.widget.CommentThumbGridLayout;
import cn.elvetro.manga.ui.ActivityPostComment;
import cn.elvetro.manga.ui.ActivitySubComment;
import cn.elvetro.manga.util.ReplyTextFormatter;
import cn.elvetro.manga.util.SpanTouchMovement;
import cn.elvetro.wbk.ui.R;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;

public class FragmentReplyForMe extends FragmentRecyclerView<PostItem[]> {
    public static final String TAG = FragmentReplyForMe.class.getSimpleName();

    private LinearLayoutManager layoutManager;
    private ReplyAdapter adapter;

    /**
     * Backing list for ReplyAdapter; appendData only adds to it, and click handlers index into it
     * by the position stored in the view tag.
     */
    private List<ReplyItem> replies = new ArrayList<>();

    /**
     * The session user's id, read in onCreate; it is sent to the API and compared with a topic's
     * author in appendData.
     */
    private int userId;
    private ReplyItemClickListener itemClickListener = new ReplyItemClickListener();
    private ReplyTextFormatter textFormatter = new ReplyTextFormatter();

    /**
     * Sets up no swipe refresh, loading type 2 so the status box shows loading, and the error and
     * empty boxes with the empty text from resources.
     */
    public static FragmentReplyForMe newInstance(Context context) {
        Bundle arguments = new Bundle();
        arguments.putBoolean("swipe_to_refresh", false);
        arguments.putInt("loading_type", 2);
        arguments.putBoolean("show_error_box", true);
        arguments.putBoolean("show_empty_view", true);
        arguments.putString("empty_text", context.getString(R.string.reply_for_me_empty));

        FragmentReplyForMe fragment = new FragmentReplyForMe();
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Forwards the type and data of a clicked span in the formatted text to LinkLauncher, together
     * with fixed extra arguments.
     */
    private class ReplyActionListener implements ReplyTextFormatter.OnSpanClickListener {
        @Override
        public void onSpanClick(View view, int type, String data) {
            LinkLauncher.launchWithBundle(getActivity(), type, data, 49, "", "", 0);
        }
    }

    /**
     * Returns the last visible index, which the base scroll listener subtracts from the item count
     * to decide when to load more.
     */
    @Override
    protected int getPreloadCount() {
        return layoutManager.findLastVisibleItemPosition();
    }

    @Override
    protected void appendData(ResultHolder<PostItem[]> resultHolder, boolean reset) {
        // Null or failed results add nothing; the base class still calls onLoadFailed for them.
        if (resultHolder == null || resultHolder.code != 0) {
            return;
        }

        PostItem[] items = resultHolder.data;
        if (items == null) {
            return;
        }

        // The quote check comes first, so a post with both a quote and a topic is shown as a
        // comment reply.
        for (PostItem item : items) {
            if (item.quote != null) {//评论
                ReplyItem replyItem = new ReplyItem();
                replyItem.id = item.id;
                replyItem.parentId = item.parentId;
                replyItem.userId = item.userId;
                replyItem.userName = item.userName;
                replyItem.avatarUrl = item.avatarUrl;
                replyItem.time = item.time;
                // Content is parsed by textFormatter into styled text, whose spans call
                // ReplyActionListener when clicked.
                replyItem.content = textFormatter.parse(item.content);
                replyItem.title = item.title;
                replyItem.verifiedInfo = item.verifiedText;
                replyItem.vipType = item.vipType;
                replyItem.vipTitle = item.vipTitle;
                replyItem.pics = item.thumbs;
                replyItem.pendantUrl = item.pendantUrl;

                //原评论信息
                replyItem.floor = item.quote.floor;
                replyItem.originalUserId = item.quote.userId;
                replyItem.originalUserName = item.quote.userName;
                replyItem.originalTime = item.quote.time;
                replyItem.originalContent = textFormatter.parse(item.quote.content);

                replies.add(replyItem);
            } else if (item.topic != null && item.topic.userId == userId) {//帖子,楼层號为0
                ReplyItem replyItem = new ReplyItem();
                replyItem.id = item.id;
                replyItem.parentId = item.parentId;
                replyItem.userId = item.userId;
                replyItem.userName = item.userName;
                replyItem.avatarUrl = item.avatarUrl;
                replyItem.time = item.time;
                replyItem.content = textFormatter.parse(item.content);
                replyItem.title = item.title;
                replyItem.verifiedInfo = item.verifiedText;
                replyItem.vipType = item.vipType;
                replyItem.vipTitle = item.vipTitle;
                replyItem.pics = item.thumbs;
                replyItem.pendantUrl = item.pendantUrl;
                // Floor 0 marks a topic reply; bind shows the topic label instead of a floor
                // number.
                replyItem.floor = 0;

                //原评论信息
                replyItem.originalUserId = item.topic.userId;
                replyItem.originalUserName = item.topic.userName;
                replyItem.originalTime = item.topic.time;
                replyItem.originalContent = textFormatter.parse(item.topic.content);

                replies.add(replyItem);
            }
        }

        // Refreshes the whole list once per page, after all of the page's rows are added.
        adapter.notifyDataSetChanged();
    }

    @Override
    protected ResultHolder<PostItem[]> requestData(int offset) {
        // Page size; the next offset grows by the number of posts received.
        final int limit = 36;

        //拉数据
        ApiClient apiClient = new ApiClient();

        // The base class calls this from LoadTask.doInBackground, with offset 0 on a reset and its
        // running pageOffset otherwise.
        PostList data = apiClient.getReplyMe(userId, offset, limit);
        ResultHolder<PostItem[]> resultHolder = new ResultHolder<>();
        // If the API returns null, the holder is returned with its fields left at their defaults.
        if (data != null) {
            resultHolder.code = data.code;
            // Maps the server's hasNext onto hasMore, which the base class reads as "more pages
            // exist".
            resultHolder.hasMore = data.hasNext;
            if (data.items != null) {
                resultHolder.data = data.items;
                // count is the raw number of posts, including ones appendData drops, so the base
                // offset follows the server's list and not the rows shown.
                resultHolder.count = data.items.length;
            }
        }
        return resultHolder;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs a signed-in session, because the user info is read here with no null check.
        userId = UserSession.getInstance().getUserInfo().getUserId();
        textFormatter.setListener(new ReplyActionListener());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after the base onCreateView, so recyclerView already exists; getPreloadCount relies
        // on layoutManager being set here.
        layoutManager = new LinearLayoutManager(getActivity());
        adapter = new ReplyAdapter();
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        int padding = (int) getResources().getDimension(R.dimen.top_bar_margin_bottom);
        // Top padding from the dimension resource; with clipToPadding false, rows stay drawn in
        // the padded area while scrolling.
        recyclerView.setPadding(0, padding, 0, 0);
        recyclerView.setClipToPadding(false);
        recyclerView.setClipChildren(false);
    }

    /**
     * One shown row: the reply fields come from the post, and the original fields come from the
     * quoted comment or the topic.
     */
    private class ReplyItem {
        //回复信息
        public int id;
        public int parentId;
        public int userId;
        public String userName;
        public String avatarUrl;
        public String time;
        public CharSequence content;
        public String title;
        public String verifiedInfo;
        public int vipType;
        public String vipTitle;
        public String[] pics;
        public String pendantUrl;

        //原贴/原评论信息
        public int floor;
        public int originalUserId;
        public String originalUserName;
        public String originalTime;
        public CharSequence originalContent;
        public String[] originalPics;
    }

    /**
     * Row count is the size of replies; every row uses item_reply_for_me with a ReplyViewHolder.
     */
    private class ReplyAdapter extends RecyclerView.Adapter {

        @Override
        public int getItemCount() {
            return replies.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((ReplyViewHolder) holder, position);
        }

        public ReplyViewHolder createHolder(ViewGroup parent, int viewType) {
            ReplyViewHolder holder = new ReplyViewHolder(getActivity().getLayoutInflater().inflate(R.layout.item_reply_for_me, parent, false));
            return holder;
        }

        public void bindHolder(ReplyViewHolder holder, int position) {
            holder.bind(position);
        }
    }

    private class ReplyViewHolder extends RecyclerView.ViewHolder {
        public ViewGroup layout;
        public ImageView avatar;
        public TextView userName;
        public TextView time;
        public TextView replyButton;
        public TextView content;
        public View verifiedIcon;
        public TextView vipTitle;
        public CommentThumbGridLayout thumbLayout;

        public TextView originalUserName;
        public TextView originalTime;
        public TextView originalFfloor;
        public TextView originalContent;
        public TextView title;
        public CommentThumbGridLayout originalThumbLayout;
        public SimpleDraweeView pendant;

        /**
         * Every holder shares one click listener; the tags it reads back are set in bind.
         */
        public ReplyViewHolder(View itemView) {
            super(itemView);

            layout = (ViewGroup) itemView.findViewById(R.id.layout);
            layout.setOnClickListener(itemClickListener);
            avatar = (ImageView) itemView.findViewById(R.id.avatar);
            avatar.setOnClickListener(itemClickListener);
            userName = (TextView) itemView.findViewById(R.id.user_name);
            time = (TextView) itemView.findViewById(R.id.time);
            replyButton = (TextView) itemView.findViewById(R.id.reply);
            replyButton.setOnClickListener(itemClickListener);
            content = (TextView) itemView.findViewById(R.id.content);
            // Installed on both text views that show parsed content, so their spans can take
            // clicks.
            SpanTouchMovement.install(content);
            verifiedIcon = itemView.findViewById(R.id.verified);
            vipTitle = (TextView) itemView.findViewById(R.id.vip_title);
            thumbLayout = (CommentThumbGridLayout) itemView.findViewById(R.id.thumb_layout);

            originalUserName = (TextView) itemView.findViewById(R.id.original_user_name);
            originalTime = (TextView) itemView.findViewById(R.id.original_time);
            originalFfloor = (TextView) itemView.findViewById(R.id.original_floor);
            originalContent = (TextView) itemView.findViewById(R.id.original_content);
            SpanTouchMovement.install(originalContent);
            title = (TextView) itemView.findViewById(R.id.title);
            originalThumbLayout = (CommentThumbGridLayout) itemView.findViewById(R.id.original_thumb_layout);
            pendant = (SimpleDraweeView) itemView.findViewById(R.id.pendant);
        }

        public void bind(int position) {
            ReplyItem replyItem = replies.get(position);

            // The row layout and the reply button store the list position, and the avatar stores
            // the user id, for ReplyItemClickListener.
            layout.setTag(position);
            if (TextUtils.isEmpty(replyItem.avatarUrl)) {
                // An empty URL sets the image to null, so a recycled view does not keep an earlier
                // avatar.
                avatar.setImageURI(null);
            } else {
                avatar.setImageURI(Uri.parse(replyItem.avatarUrl));
            }
            avatar.setTag(replyItem.userId);
            userName.setText(replyItem.userName);
            time.setText(replyItem.time);

            replyButton.setTag(position);
            content.setText(replyItem.content);
            verifiedIcon.setVisibility(TextUtils.isEmpty(replyItem.verifiedInfo) ? View.GONE : View.VISIBLE);
            // The VIP title shows only when vipType is 1 and the title is not empty.
            if (TextUtils.isEmpty(replyItem.vipTitle) || replyItem.vipType != 1) {
                vipTitle.setVisibility(View.GONE);
            } else {
                vipTitle.setVisibility(View.VISIBLE);
                vipTitle.setText(replyItem.vipTitle);
            }

            // Missing or empty thumbnail arrays hide the grid; otherwise the grid gets the URLs.
            if (replyItem.pics == null || replyItem.pics.length == 0) {
                thumbLayout.setVisibility(View.GONE);
            } else {
                thumbLayout.setVisibility(View.VISIBLE);
                thumbLayout.setPics(replyItem.pics);
            }

            originalTime.setText(replyItem.originalTime);
            // Floor 0 shows the topic string; otherwise the floor number is formatted into the
            // commentNFloor string, for example floor 5.
            if (replyItem.floor == 0) {
                originalFfloor.setText(getString(R.string.topic));
            } else {
                originalFfloor.setText(getString(R.string.commentNFloor, replyItem.floor));
            }

            originalContent.setText(replyItem.originalContent);

            if (TextUtils.isEmpty(replyItem.title)) {
                title.setVisibility(View.GONE);
            } else {
                title.setVisibility(View.VISIBLE);
                title.setText(replyItem.title);
            }

            if (replyItem.originalPics == null || replyItem.originalPics.length == 0) {
                originalThumbLayout.setVisibility(View.GONE);
            } else {
                originalThumbLayout.setVisibility(View.VISIBLE);
                originalThumbLayout.setPics(replyItem.originalPics);
            }

            // INVISIBLE instead of GONE keeps the pendant's space in the layout when there is no
            // URL.
            if (TextUtils.isEmpty(replyItem.pendantUrl)) {
                pendant.setVisibility(View.INVISIBLE);
            } else {
                pendant.setVisibility(View.VISIBLE);
                FrescoLoader.display(pendant, replyItem.pendantUrl);
            }
        }
    }

    /**
     * Chooses the action by the id of the clicked view; the int casts unbox the tags set in bind.
     */
    private class ReplyItemClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.avatar: {
                    int userId = (int) view.getTag();
                    // Opens the user center for the user id stored on the avatar.
                    ActivityUserCenter.start(getActivity(), userId, 0);
                }
                break;

                case R.id.layout: {
                    // Looks up the row's ReplyItem by the position stored on the layout.
                    int position = (int) view.getTag();
                    ReplyItem replyItem = replies.get(position);
                    //访问原评论
                    ActivitySubComment.start(getActivity(), replyItem.id, 0, replyItem.userId, 0);
                }
                break;

                case R.id.reply: {
                    // The reply button carries the row position, and the reply is made to that
                    // post, its parent and its author.
                    int position = (int) view.getTag();
                    ReplyItem replyItem = replies.get(position);
                    //来自我的回复直接访问回复界面
                    ActivityPostComment.startReply(getActivity(), replyItem.id, replyItem.parentId, replyItem.userId, replyItem.userName);
                }
                break;
            }
        }
    }
}
