/*
 * Lists the signed-in user's replies. requestData fetches 36 posts per page for the userId read
 * from UserSession in onCreate. appendData flattens each post into display rows: one row pairs the
 * post with its quoted post, and another pairs it with its topic. It then appends these rows to
 * replies. Each row is bound into item_my_reply. One shared ReplyClickListener handles taps on a
 * row and on an avatar, reading either a list index or a user id from the tag that bind set. Links
 * in the parsed text go through contentFormatter to ContentLinkListener.
 */
package cn.elvetro.manga.md.fragment;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.elvetro.manga.logic.ApiClient;
import cn.elvetro.manga.logic.LinkLauncher;
import cn.elvetro.manga.logic.UserSession;
import cn.elvetro.manga.md.activity.ActivityUserCenter;
import cn.elvetro.manga.md.image.FrescoLoader;
import cn.elvetro.manga.md.model.post.PostItem;
import cn.elvetro.manga.md.model.post.PostList;
import cn.elvetro.manga.md.model.ResultHolder;
import cn.elvetro.manga.md.widget.CommentThumbGridLayout;
import cn.elvetro.manga.ui.ActivitySubComment;
import cn.elvetro.manga.util.ReplyTextFormatter;
import cn.elvetro.manga.util.SpanTouchMovement;
import cn.elvetro.wbk.ui.R;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;

public class FragmentMyReply extends FragmentRecyclerView<PostItem[]> {
    public static final String TAG = FragmentMyReply.class.getSimpleName();

    private LinearLayoutManager layoutManager;
    private ReplyAdapter adapter;
    private List<ReplyItem> replies;
    private ReplyClickListener clickListener;
    /**
     * One formatter parses both the reply text and the original text for every row. Its link
     * listener is attached in onCreate.
     */
    private ReplyTextFormatter contentFormatter;

    /**
     * This is the session user's id, read once in onCreate and passed to every page request.
     */
    private int userId;

    private class ContentLinkListener implements ReplyTextFormatter.OnSpanClickListener {

        @Override
        public void onSpanClick(View widget, int type, String link) {
            // The span's type and link are forwarded to LinkLauncher with fixed extra arguments.
            LinkLauncher.launchWithBundle(getActivity(), type, link,
                    48, "", "", 0);
        }
    }

    /**
     * Views are looked up once per holder. layout and avatar share clickListener, which tells them
     * apart by view id.
     */
    private class ReplyViewHolder extends RecyclerView.ViewHolder {

        public ViewGroup layout;
        public ImageView avatar;
        public TextView userName;
        public TextView time;
        public TextView floor;
        public TextView content;
        public View verifiedBadge;
        public TextView vipTitle;
        public CommentThumbGridLayout thumbLayout;

        public TextView originalUserName;
        public TextView originalTime;
        public TextView originalFloor;
        public TextView originalContent;
        public TextView title;
        public CommentThumbGridLayout originalThumbLayout;
        public SimpleDraweeView pendant;

        public ReplyViewHolder(View itemView) {
            super(itemView);

            layout = (ViewGroup)itemView.findViewById(R.id.layout);
            // clickListener is created in the fragment constructor, so it already exists when
            // holders are built.
            layout.setOnClickListener(clickListener);

            avatar = (ImageView)itemView.findViewById(R.id.avatar);
            avatar.setOnClickListener(clickListener);

            userName = (TextView)itemView.findViewById(R.id.user_name);
            time = (TextView)itemView.findViewById(R.id.time);
            floor = (TextView)itemView.findViewById(R.id.floor);
            content = (TextView)itemView.findViewById(R.id.content);
            SpanTouchMovement.install(content);

            verifiedBadge = itemView.findViewById(R.id.verified);
            vipTitle = (TextView)itemView.findViewById(R.id.vip_title);
            thumbLayout = (CommentThumbGridLayout)itemView.findViewById(R.id.thumb_layout);

            originalUserName = (TextView)itemView.findViewById(R.id.original_user_name);
            originalTime = (TextView)itemView.findViewById(R.id.original_time);
            originalFloor = (TextView)itemView.findViewById(R.id.original_floor);
            originalContent = (TextView)itemView.findViewById(R.id.original_content);
            SpanTouchMovement.install(originalContent);

            title = (TextView)itemView.findViewById(R.id.title);
            originalThumbLayout = (CommentThumbGridLayout)itemView.findViewById(R.id.original_thumb_layout);

            pendant = (SimpleDraweeView)itemView.findViewById(R.id.pendant);
        }

        /**
         * bind sets two tags for ReplyClickListener. The layout gets the row's index in replies,
         * and the avatar gets the poster's user id.
         */
        public void bind(int index) {
            ReplyItem item = replies.get(index);
            layout.setTag(Integer.valueOf(index));

            // A null or empty URL clears the avatar instead of parsing an empty Uri.
            if (TextUtils.isEmpty(item.avatarUrl)) {
                avatar.setImageURI(null);
            } else {
                avatar.setImageURI(Uri.parse(item.avatarUrl));
            }
            avatar.setTag(Integer.valueOf(item.userId));

            userName.setText(item.userName);
            time.setText(item.time);

            floor.setText(getString(R.string.commentNFloor, item.floor));

            // The reply_title string is parsed as HTML and placed before the content.
            // SpannableStringBuilder keeps the spans of both parts, including the link spans from
            // contentFormatter.
            Spanned sp = Html.fromHtml(getString(R.string.reply_title));
            SpannableStringBuilder contentBuilder = new SpannableStringBuilder();
            contentBuilder.append(sp);
            contentBuilder.append(item.content);
            content.setText(contentBuilder);

            // 标记认证用户
            verifiedBadge.setVisibility(TextUtils.isEmpty(item.verifiedText) ? View.GONE : View.VISIBLE);

            // 标记VIP用户
            if (TextUtils.isEmpty(item.vipTitle) || item.vipType != 1) {
                vipTitle.setVisibility(View.GONE);
            } else {
                vipTitle.setVisibility(View.VISIBLE);
                vipTitle.setText(item.vipTitle);
            }

            // 显示图片
            if (item.thumbs == null || item.thumbs.length == 0) {
                thumbLayout.setVisibility(View.GONE);
            } else {
                thumbLayout.setVisibility(View.VISIBLE);
                thumbLayout.setPics(item.thumbs);
            }

            originalUserName.setText(item.originalUserName);
            originalTime.setText(item.originalTime);
            // originalFloor 0 marks a topic row (appendData sets it for those), so the topic label
            // is shown instead of a floor number.
            if (item.originalFloor == 0) {
                originalFloor.setText(getString(R.string.topic));
            } else {
                originalFloor.setText(getString(R.string.commentNFloor, item.originalFloor));
            }

            originalContent.setText(item.originalContent);

            if (TextUtils.isEmpty(item.title)) {
                title.setVisibility(View.GONE);
            } else {
                title.setVisibility(View.VISIBLE);
                title.setText(item.title);
            }

            if (item.originalThumbs == null || item.originalThumbs.length == 0) {
                originalThumbLayout.setVisibility(View.GONE);
            } else {
                originalThumbLayout.setVisibility(View.VISIBLE);
                originalThumbLayout.setPics(item.originalThumbs);
            }

            if (TextUtils.isEmpty(item.pendantUrl)) {
                // INVISIBLE rather than GONE keeps the pendant's space, so the layout does not
                // shift between rows.
                pendant.setVisibility(View.INVISIBLE);
            } else {
                pendant.setVisibility(View.VISIBLE);
                FrescoLoader.display(pendant, item.pendantUrl);
            }
        }
    }

    private class ReplyAdapter extends RecyclerView.Adapter {

        @Override
        public int getItemCount() {
            return replies.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        public FragmentMyReply.ReplyViewHolder createHolder(ViewGroup parent, int viewType) {
            // A new item view is inflated from the activity's inflater for each holder the
            // RecyclerView asks for.
            LayoutInflater layoutInflater = getActivity().getLayoutInflater();
            View itemView = layoutInflater.inflate(R.layout.item_my_reply, parent, false);
            return new FragmentMyReply.ReplyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((FragmentMyReply.ReplyViewHolder)holder, position);
        }

        public void bindHolder(FragmentMyReply.ReplyViewHolder holder, int position) {
            holder.bind(position);
        }
    }

    private class ReplyClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // Both cases unbox the tag that bind stored, so a click can only be handled after the
            // view has been bound.
            switch (view.getId()) {
                case R.id.layout: {
                    int index = ((Integer)view.getTag()).intValue();
                    ReplyItem item = replies.get(index);
                    // The sub-comment screen opens with the reply's post id and the poster's user
                    // id, plus fixed zero arguments.
                    ActivitySubComment.start(getActivity(), item.id,
                            0, item.userId,
                            0);
                }
                break;

                case R.id.avatar: {
                    // This tag holds a user id, not a list index (see bind).
                    int userId = ((Integer)view.getTag()).intValue();
                    ActivityUserCenter.start(getActivity(), userId,
                            0);
                }
                break;
            }
        }
    }

    /**
     * ReplyItem is one display row. The plain fields describe the user's reply. The original
     * fields describe either the quoted post or the topic, whichever this row was built from.
     */
    private class ReplyItem {
        public int id;
        public int floor;
        public int userId;
        public String userName;
        public String avatarUrl;
        public String time;
        public CharSequence content;

        public String title;
        public String verifiedText;
        public int vipType;
        public String vipTitle;
        public String[] thumbs;

        public int originalFloor;
        public int originalUserId;
        public String originalUserName;
        public String originalTime;
        public CharSequence originalContent;
        public String[] originalThumbs;
        public String pendantUrl;
    }

    /**
     * The context is used only to resolve the empty-list text. The other arguments are fixed for
     * this screen.
     */
    public static FragmentMyReply newInstance(Context context) {
        Bundle args = new Bundle();
        args.putBoolean("swipe_to_refresh", false);
        args.putInt("loading_type", 2);
        args.putBoolean("show_error_box", true);
        args.putBoolean("show_empty_view", true);
        args.putString("empty_text", context.getString(R.string.my_reply_empty));
        FragmentMyReply fragment = new FragmentMyReply();
        fragment.setArguments(args);
        return fragment;
    }

    public FragmentMyReply() {
        replies = new ArrayList<>();
        clickListener = new ReplyClickListener();
        contentFormatter = new ReplyTextFormatter();
    }

    @Override
    protected int getPreloadCount() {
        return layoutManager.findLastVisibleItemPosition();
    }

    @Override
    protected void appendData(ResultHolder<PostItem[]> result, boolean reload) {
        // A null result, a non-zero code or missing data adds nothing and skips the adapter
        // refresh.
        if (result != null && result.code == 0 && result.data != null) {
            // Each post yields zero, one or two rows. A post with both a quote and a topic gives
            // two rows with the same id. A post with neither is dropped.
            for (PostItem post : result.data) {
                if (post.quote != null) {
                    ReplyItem replyItem = new ReplyItem();
                    replyItem.id = post.id;
                    replyItem.floor = post.floor;
                    replyItem.userId = post.userId;
                    replyItem.userName = post.userName;
                    replyItem.avatarUrl = post.avatarUrl;
                    replyItem.time = post.time;
                    // The content is parsed separately for each row built from the post, so the
                    // quote row and the topic row each get their own spans.
                    replyItem.content = contentFormatter.parse(post.content);

                    replyItem.title = post.title;
                    replyItem.verifiedText = post.verifiedText;
                    replyItem.vipType = post.vipType;
                    replyItem.vipTitle = post.vipTitle;
                    replyItem.thumbs = post.thumbs;
                    replyItem.pendantUrl = post.pendantUrl;

                    replyItem.originalFloor = post.quote.floor;
                    replyItem.originalUserId = post.quote.userId;
                    replyItem.originalUserName = post.quote.userName;
                    replyItem.originalTime = post.quote.time;
                    replyItem.originalContent = contentFormatter.parse(post.quote.content);
                    replyItem.originalThumbs = post.quote.thumbs;

                    replies.add(replyItem);
                }

                if (post.topic != null) {
                    ReplyItem replyItem = new ReplyItem();
                    replyItem.id = post.id;
                    replyItem.floor = post.floor;
                    replyItem.userId = post.userId;
                    replyItem.userName = post.userName;
                    replyItem.avatarUrl = post.avatarUrl;
                    replyItem.time = post.time;
                    replyItem.content = contentFormatter.parse(post.content);
                    replyItem.title = post.title;
                    replyItem.verifiedText = post.verifiedText;
                    replyItem.vipType = post.vipType;
                    replyItem.vipTitle = post.vipTitle;
                    replyItem.thumbs = post.thumbs;
                    replyItem.pendantUrl = post.pendantUrl;

                    // Floor 0 is the marker that bind shows as the topic label.
                    replyItem.originalFloor = 0;
                    replyItem.originalUserId = post.topic.userId;
                    replyItem.originalUserName = post.topic.userName;
                    replyItem.originalTime = post.topic.time;
                    replyItem.originalContent = contentFormatter.parse(post.topic.content);
                    replyItem.originalThumbs = post.topic.thumbs;

                    replies.add(replyItem);
                }
            }

            // The adapter is notified once, after the whole page has been appended.
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected ResultHolder<PostItem[]> requestData(int page) {
        PostList postList = new ApiClient().getMyReplies(userId, page, 36);
        // A holder is always returned. When postList is null, its fields keep their defaults and
        // data stays null, so appendData adds nothing.
        ResultHolder<PostItem[]> result = new ResultHolder<>();
        if (postList != null) {
            result.code = postList.code;
            result.hasMore = postList.hasNext;
            if (postList.items != null) {
                result.data = postList.items;
                result.count = postList.items.length;
            }
        }
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The user id is read once here, so a later session change does not affect requests from
        // this fragment.
        userId = UserSession.getInstance().getUserInfo().getUserId();
        contentFormatter.setListener(new ContentLinkListener());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        layoutManager = new LinearLayoutManager(getActivity());
        adapter = new ReplyAdapter();
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        // 设置列表上间距
        int topMargin = (int)getResources().getDimension(R.dimen.top_bar_margin_bottom);
        recyclerView.setPadding(0, topMargin, 0, 0);
        recyclerView.setClipToPadding(false);
        recyclerView.setClipChildren(false);
    }
}
