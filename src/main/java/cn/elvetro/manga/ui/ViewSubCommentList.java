/*
 * Paged list view for one comment thread, where row 0 is the subject comment and every later row
 * is a reply to it. requestPage asks ApiClient for 50 replies per page under parentCid in the
 * chosen order, and parseResult turns each TopicResponse into PageInfo, copies posting rules into
 * public fields, formats each message's text, and appends messages whose disId is not yet listed.
 * Row taps, long presses and avatar taps go through shared listeners that read the row position or
 * user id from view tags, then report a reply target, open a reply/delete/report menu, or open the
 * user center. setParentCid, and where needed setReset, setUpUid and the callback, must be set
 * before pages are requested, and initList installs the formatter and adapter.
 */
package cn.elvetro.manga.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.elvetro.manga.logic.ApiClient;
import cn.elvetro.manga.logic.ChatMessage;
import cn.elvetro.manga.logic.PageInfo;
import cn.elvetro.manga.logic.SettingsPrefs;
import cn.elvetro.manga.logic.TicketUpdateTask;
import cn.elvetro.manga.logic.TopicResponse;
import cn.elvetro.manga.logic.UserSession;
import cn.elvetro.manga.md.activity.ActivityUserCenter;
import cn.elvetro.manga.md.image.FrescoLoader;
import cn.elvetro.manga.md.widget.CommentLikeLayout;
import cn.elvetro.manga.md.widget.CommentPictureListLayout;
import cn.elvetro.manga.util.DeleteReplyTask;
import cn.elvetro.manga.util.DisplayUtil;
import cn.elvetro.manga.util.MangaLauncher;
import cn.elvetro.manga.util.ReplyTextFormatter;
import cn.elvetro.manga.util.SpanTouchMovement;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.Iterator;

public class ViewSubCommentList extends ViewNetListBase implements ReplyTextFormatter.OnSpanClickListener {
    private SubCommentCallback callback;
    private ReplyTextFormatter richTextFormatter;
    /**
     * User id that earns the up marker on rows; 0 shows the marker on no row.
     */
    private int upUid = 0;
    private ArrayList<ChatMessage> commentList = new ArrayList<>();
    private CommentListAdapter adapter = null;
    private int parentCid = 0;
    /**
     * Sent to the server as the reset flag, but only with the first page request.
     */
    private boolean resetFlag = false;
    private CommentClickListener itemClickListener = new CommentClickListener();
    private CommentLongClickListener itemLongClickListener = new CommentLongClickListener();
    /**
     * These five public fields are overwritten by every parsed page, so they reflect the latest
     * response.
     */
    public int postRestrict = 0;
    public boolean locked = false;
    public String lockedMessage = null;
    public boolean allowImage;
    public String allowImageTip;
    private DeleteReplyTask deleteTask;
    private CommentDeleteListener deleteListener = new CommentDeleteListener();
    /**
     * Reply order sent with each query and shown on the order toggle; initList replaces the
     * default with the stored setting.
     */
    private boolean reverseOrder = true;
    class CommentLongClickListener implements View.OnLongClickListener{
        @Override
        public boolean onLongClick(View view) {
            // The layout tag holds the row position set in bindItem; returning false leaves the
            // long press unconsumed.
            showCommentMenu(Integer.valueOf(view.getTag(R.id.key_comment_item_layout_tag).toString()));
            return false;
        }
    }
    class CommentClickListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.layout:
                    // The tag is an Integer position, read back through its string form.
                    onCommentClicked(Integer.valueOf(v.getTag(R.id.key_comment_item_layout_tag).toString()));
                    break;
                case R.id.proimg:
                    // The avatar tag holds the poster's user id as an Integer, unboxed by the
                    // cast.
                    openUserCenter((int) v.getTag(R.id.key_sub_comment_avatar_to_user_id));
                    break;
                case R.id.order:
                    {
                        // Flips the order, stores it in settings, relabels the toggle and reloads;
                        // the case has no break, but default only breaks, so nothing else runs.
                        reverseOrder = !reverseOrder;
                        SettingsPrefs.getInstance().setCommentReverse(getContext(), reverseOrder);
                        TextView tv = (TextView) v;
                        tv.setText(reverseOrder ? R.string.order_reverse : R.string.order_positive);
                        reload();
                    }
                default:
                    break;
            }
        }
    }
    class CommentDeleteListener implements DeleteReplyTask.DeleteReplyListener {
        @Override
        public void onDeleteSuccess(int mangaId, int disId, int replyId, String replyList) {
            // Removes the first message whose disId matches the deleted reply, then stops, so the
            // iterator is never advanced after removal.
            Iterator<ChatMessage> it = commentList.iterator();
            while (it.hasNext()) {
                ChatMessage next = it.next();
                if (next.disId == replyId) {
                    it.remove();
                    adapter.notifyDataSetChanged();
                    break;
                }
            }
        }
        @Override
        public void onDeleteFailure(int mangaId, int disId, int replyId, String replyList) {

        }

    }
    public interface SubCommentCallback {
        /**
         * disId and userId of the comment to reply to; (0, 0) means reply to the subject.
         */
        void onReplyTarget(int disId, int userId);
    }

    public ViewSubCommentList(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
    }

    public ViewSubCommentList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ViewSubCommentList(Context context) {
        super(context);
    }

    /**
     * Searches from index 1, skipping the subject, and ignores mangaId. For example with disIds
     * [100, 101, 102], disId 102 returns the third message and disId 100 returns null.
     */
    private ChatMessage findCommentById(int mangaId, int disId) {
        ChatMessage comment = null;
        for (int i = 1; i < commentList.size(); i++) {
            comment = commentList.get(i);
            if (comment.disId == disId) {
                break;
            }
            // Reset after each miss so a search that finds nothing returns null rather than the
            // last message checked.
            comment = null;
        }
        return comment;
    }

    @Override
    public void onSpanClick(View view, int action, String data) {
        // Action -101 is handled here by handleTagClick; every other action and its data go to
        // MangaLauncher.
        if(action == -101) {
            handleTagClick(action, data);
        }
        else {
            MangaLauncher.startWithRefer(getContext(), action, data);
        }
    }

    private void handleTagClick(int action, String data) {
        // data is expected as "mangaId,disId", e.g. "12,345" gives mangaId 12 and disId 345; a
        // non-numeric part throws NumberFormatException and no dialog opens.
        if(TextUtils.isEmpty(data) || !data.contains(",")) return;
        String[] list = data.split(",");
        try {
            int mangaId = Integer.parseInt(list[0]);
            int disId = Integer.parseInt(list[1]);
            ChatMessage dest = findCommentById(mangaId, disId);
            SubCommentDialog dlg = new SubCommentDialog(getContext());
            // The dialog is shown before its content is set; a message already loaded here is
            // passed whole, otherwise only the two ids.
            dlg.show();
            if (dest == null) {
                dlg.setCommentIds(mangaId, disId);
            } else {
                dlg.setComment(ChatMessage.toFeedItem(mangaId, dest));
            }
        } catch (NumberFormatException exp) {
            // DO NOTHING
        }
    }

    @Override
    public void initList(BaseAdapter adapter) {
        // The formatter must exist before parseResult runs, and it reports span clicks back to
        // onSpanClick.
        richTextFormatter = new ReplyTextFormatter();
        richTextFormatter.setListener(this);
        reverseOrder = SettingsPrefs.getInstance().isCommentReverse(getContext());
        // The adapter passed in is ignored; this view always installs its own CommentListAdapter.
        this.adapter = new CommentListAdapter();
        super.initList(this.adapter);
        int margin = (int) getResources().getDimension(R.dimen.top_bar_margin_bottom);
        // Top padding with clipToPadding off lets rows scroll beneath the top bar area instead of
        // being cut at the padding edge.
        getListView().setPadding(0, margin, 0, 0);
        getListView().setClipChildren(false);
        getListView().setClipToPadding(false);
        getListView().setDivider(null);
    }

    @Override
    protected void onDataLoaded(Object data) {
    }

    private int currentPage = 0;
    @Override
    protected PageInfo parseResult(Object result) {
        // A null result yields null PageInfo, and commentList is left unchanged.
        if(result == null)
            return null;
        TopicResponse resp = (TopicResponse) result;
        PageInfo pageInfo = new PageInfo();
        // PageInfo fields are filled as named: count from the response code, selected from
        // hasNext, and rank later from this page's message count.
        pageInfo.count = resp.code;
        pageInfo.selected = resp.hasNext;
        postRestrict = resp.postRestrict;
        locked = resp.locked;
        lockedMessage = resp.lockedMessage;
        allowImage = resp.allowImage;
        allowImageTip = resp.allowImageTip;
        // currentPage is set in requestPage, so the first page replaces the list while later pages
        // append to it.
        if (currentPage == 0) {
            commentList.clear();
        }
        if (resp.contents != null) {
            for (ChatMessage item : resp.contents) {
                SpannableStringBuilder content = new SpannableStringBuilder();
                // A reply to another reply gets a parsed reply tag built from parentCid and the
                // related disId in front of its text.
                if (item.relatedDisId != 0) {
                    CharSequence cs = richTextFormatter.parse(
                            ReplyTextFormatter.buildReplyTag(parentCid, item.relatedDisId));
                    content.append(cs);
                }
                // Only messages with versionCode above 0 have their text parsed for spans; older
                // ones are appended as plain text.
                if (item.versionCode > 0) {
                    content.append(richTextFormatter.parse(item.text));
                } else {
                    content.append(item.text);
                }
                item.content = content;
                boolean isNew = true;
                // Skips messages whose disId is already listed, e.g. disId 7 arriving on page 1
                // after page 0 loaded it. Each check is a linear scan of the whole list.
                for (ChatMessage comment : commentList) {
                    if (item.disId == comment.disId) {
                        isNew = false;
                        break;
                    }
                }
                if (isNew) {
                    commentList.add(item);
                }
            }
            adapter.notifyDataSetChanged();
            // rank is set only when the response has contents; otherwise PageInfo keeps its
            // default.
            pageInfo.rank = resp.contents.length;
        }
        return pageInfo;
    }

    @Override
    protected Object requestPage(int page) {
        // Recorded so parseResult knows whether this response is the first page, which relies on
        // each request being parsed before the next is made.
        currentPage = page;
        ApiClient client = new ApiClient();
        // Requests 50 messages per page; reset is true only for page 0 while resetFlag is set.
        return client.queryDiscussByParentOrdered(parentCid, currentPage == 0 && resetFlag ? true : false, page, 50, reverseOrder);
    }

    @Override
    public void refresh() {
        // Clearing and notifying before super.refresh removes old rows from the screen at once
        // instead of waiting for the first page.
        if (commentList != null) {
            commentList.clear();
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        super.refresh();
    }

    public ChatMessage getCommentContent() {
        // Index 0 holds the subject comment; null when nothing is loaded yet.
        if (commentList == null || commentList.size() == 0) return null;
        return commentList.get(0);
    }
    public void setParentCid(int parentCid) {
        this.parentCid = parentCid;
    }
    public void setReset(boolean reset) {
        this.resetFlag = reset;
    }

    public void setUpUid(int uid) {
        this.upUid = uid;
    }
    public void setmCommentCallback(SubCommentCallback callback) {
        this.callback = callback;
    }

    private void deleteComment(ChatMessage comment) {
        // 二级评论如果是第一则评论的话,再次不能删除
        if (comment.mangaId > 0 && comment.disId == parentCid) {
            return;
        }
        // Any delete still pending is cancelled, so only the latest delete can report back.
        if(deleteTask != null && deleteTask.getStatus() != AsyncTask.Status.FINISHED)
            deleteTask.cancel(true);
        // The task is given parentCid and the reply's disId; CommentDeleteListener removes the row
        // on success.
        deleteTask = new DeleteReplyTask(getContext(), parentCid, comment.disId);
        deleteTask.setListener(deleteListener);
        deleteTask.executeTask(new Void[0]);
    }

    private void showCommentMenu(final int position) {
        // Positions past the list end, e.g. from a stale tag after a refresh, open no menu.
        if (commentList == null || commentList.size() <= position) {
            return;
        }
        final ChatMessage comment = commentList.get(position);
        String[] operates;
        // Entry 0 is always reply. The logged-in poster gets delete as entry 1 except on the
        // subject, which offers reply only; anyone else gets report as entry 1.
        if (UserSession.getInstance().isLoggedIn() && UserSession.getInstance().getUserInfo().getUserId() == comment.userId) {
            if (comment.mangaId > 0 && comment.disId == parentCid) {
                operates = new String[1];
            } else {
                operates = new String[2];
                operates[1] = getContext().getString(R.string.mangaCommentDelete);
            }
        } else {
            operates = new String[2];
            operates[1] = getContext().getString(R.string.mangaCommentTipoff);
        }
        operates[0] = getContext().getString(R.string.mangaCommentReply);
        AlertDialog.Builder dc = new AlertDialog.Builder(getContext());
        dc.setItems(operates, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        if (callback != null) {
                            // Replying from the subject row targets the thread itself with (0, 0).
                            if (position == 0) {
                                callback.onReplyTarget(0, 0);
                            }
                            else {
                                callback.onReplyTarget(comment.disId, comment.userId);
                            }
                        }
                        break;
                    case 1:
                        // Login and ownership are checked again at tap time, since the session may
                        // have changed while the menu was open.
                        if (UserSession.getInstance().isLoggedIn() && UserSession.getInstance().getUserInfo().getUserId() == comment.userId) {
                            deleteComment(comment);
                        } else {
                            // Files a report on this reply under parentCid and confirms with a
                            // short toast.
                            new TicketUpdateTask(2, parentCid, comment.disId).executeTask();
                            Toast.makeText(getContext(), R.string.mangaCommentTipoffTips, Toast.LENGTH_SHORT).show();
                        }
                        break;
                }
            }
        });
        dc.setCancelable(true);
        AlertDialog dlg = dc.create();
        dlg.setCanceledOnTouchOutside(true);
        dlg.show();
    }

    private void openUserCenter(int userId) {
        // User id 0 opens nothing; bindItem also disables avatars for such rows.
        if (userId == 0) return;
        Intent intent = ActivityUserCenter.newIntent(getContext(), userId);
        getContext().startActivity(intent);
    }

    private void onCommentClicked(int index) {
        // Ignores stale positions and does nothing without a callback.
        if (commentList == null || commentList.size() <= index || callback == null) {
            return;
        }
        ChatMessage comment = commentList.get(index);
        if (index == 0) {
            callback.onReplyTarget(0, 0);
        }
        else {
            callback.onReplyTarget(comment.disId, comment.userId);
        }
    }

    @Override
    public void release() {
        // After release the listeners are null, so holders created later attach no click handling.
        super.release();
        itemLongClickListener = null;
        itemClickListener = null;
        // A pending delete is cancelled so it cannot report into a released view.
        if(deleteTask != null && deleteTask.getStatus() != AsyncTask.Status.FINISHED)
            deleteTask.cancel(true);
        deleteTask = null;
    }

    private class CommentListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return commentList == null ? 0 : commentList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            // Row 0 uses the subject layout and all other rows the reply layout; getViewTypeCount
            // must stay 2 so recycled views are reused only within the same type.
            return position == 0 ? 0 : 1;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            BaseCommentViewHolder holder;
            if (convertView == null) {
                if (getItemViewType(position) == 0) {
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_subcomment_subject,
                            parent, false);
                    holder = new SubjectViewHolder(convertView);
                } else {
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_subcomment,
                            parent, false);
                    holder = new CommentViewHolder(convertView);
                }
                // The holder lives in the row's tag, so a recycled row skips inflating and looking
                // up its views.
                convertView.setTag(holder);
            } else {
                holder = (BaseCommentViewHolder) convertView.getTag();
            }
            holder.bindItem(commentList.get(position), position);
            return convertView;
        }

    }

    class BaseCommentViewHolder {
        public BaseCommentViewHolder(View view) {

        }

        public void bindItem(ChatMessage comment, int position) {

        }
    }

    class CommentViewHolder extends BaseCommentViewHolder {
        TextView nameView;
        View verifiedView;
        TextView contentView;
        ViewGroup contentLayout;
        TextView timeView;
        TextView floorView;
        View upSignView;
        SimpleDraweeView avatarView;
        TextView vipTitleView;
        CommentPictureListLayout picLayout;
        View dividerView;
        SimpleDraweeView pendantView;

        public CommentViewHolder(View view) {
            super(view);
            contentLayout = (ViewGroup) view.findViewById(R.id.layout);
            contentLayout.setOnClickListener(itemClickListener);
            contentLayout.setOnLongClickListener(itemLongClickListener);
            nameView = (TextView) view.findViewById(R.id.name);
            timeView = (TextView) view.findViewById(R.id.time);
            floorView = (TextView) view.findViewById(R.id.floor);
            contentView = (TextView) view.findViewById(R.id.content);
            SpanTouchMovement.install(contentView);
            verifiedView = view.findViewById(R.id.verified);
            upSignView = view.findViewById(R.id.up_sign);
            avatarView = (SimpleDraweeView) view.findViewById(R.id.proimg);
            avatarView.setOnClickListener(itemClickListener);
            vipTitleView = view.findViewById(R.id.vip_title);
            picLayout = view.findViewById(R.id.pic_layout);
            dividerView = view.findViewById(R.id.divider_line);
            pendantView = view.findViewById(R.id.pendant);
        }
        @Override
        public void bindItem(ChatMessage comment, int position) {
            super.bindItem(comment, position);
            // Position tag read back by the tap and long-press listeners to find this message.
            contentLayout.setTag(R.id.key_comment_item_layout_tag, position);
            nameView.setText(comment.name);
            verifiedView.setVisibility(TextUtils.isEmpty(comment.versionTag) ? View.GONE : View.VISIBLE);
            timeView.setText(comment.timeInText);
            // The floor label is formatted from the message's disId.
            floorView.setText(getContext().getString(R.string.commentNFloor, comment.disId));
            contentView.setText(comment.content);
            // The up marker shows only when upUid is set and equals this poster's id.
            upSignView.setVisibility(upUid == 0 || upUid != comment.userId ? View.GONE : View.VISIBLE);
            avatarView.setTag(comment.disId);
            // The user id is stored under its own key, separate from the default tag that holds
            // disId.
            avatarView.setTag(R.id.key_sub_comment_avatar_to_user_id, comment.userId);
            avatarView.setEnabled(comment.userId != 0);
            if (TextUtils.isEmpty(comment.headUrl)) {
                // A null URI clears any avatar left from a recycled row.
                avatarView.setImageURI((String) null);
            } else {
                FrescoLoader.display(avatarView, comment.headUrl);
            }
            // The VIP title needs both a non-empty actor text and vipStatus 1.
            if (!TextUtils.isEmpty(comment.actor) && comment.vipStatus == 1) {
                vipTitleView.setVisibility(View.VISIBLE);
                vipTitleView.setText(comment.actor);
            } else {
                vipTitleView.setVisibility(View.GONE);
            }
            if (comment.images == null || comment.images.length == 0) {
                picLayout.setVisibility(View.GONE);
            } else {
                picLayout.setVisibility(View.VISIBLE);
                picLayout.setPics(comment.images);
            }
            // The divider is hidden on the last row only, e.g. row 4 of a 5-message list.
            dividerView.setVisibility(position == commentList.size() - 1 ? View.GONE : View.VISIBLE);
            if (TextUtils.isEmpty(comment.vipPendant)) {
                // INVISIBLE rather than GONE keeps the pendant's space so the layout does not
                // shift.
                pendantView.setVisibility(View.INVISIBLE);
            } else {
                pendantView.setVisibility(View.VISIBLE);
                FrescoLoader.display(pendantView, comment.vipPendant);
            }

        }
    }
    class SubjectViewHolder extends BaseCommentViewHolder {
        TextView nameView;
        View verifiedView;
        TextView contentView;
        ViewGroup contentLayout;
        TextView timeView;
        View upSignView;
        SimpleDraweeView avatarView;
        TextView vipTitleView;

        RelativeLayout controlBar;
        TextView countView;
        TextView orderView;
        CommentLikeLayout likeLayout;
        CommentPictureListLayout picLayout;
        LinearLayout bottomLayout;
        View dividerView;
        SimpleDraweeView pendantView;

        public SubjectViewHolder(View view) {
            super(view);
            contentLayout = (ViewGroup) view.findViewById(R.id.layout);
            contentLayout.setOnClickListener(itemClickListener);
            contentLayout.setOnLongClickListener(itemLongClickListener);
            nameView = (TextView) view.findViewById(R.id.name);
            timeView = (TextView) view.findViewById(R.id.time);
            contentView = (TextView) view.findViewById(R.id.content);
            SpanTouchMovement.install(contentView);
            verifiedView = view.findViewById(R.id.verified);
            upSignView = view.findViewById(R.id.up_sign);
            avatarView = view.findViewById(R.id.proimg);
            avatarView.setOnClickListener(itemClickListener);
            vipTitleView = view.findViewById(R.id.vip_title);
            controlBar = view.findViewById(R.id.control_bar);
            countView = view.findViewById(R.id.count);
            orderView = view.findViewById(R.id.order);
            likeLayout = view.findViewById(R.id.like_layout);
            picLayout = view.findViewById(R.id.pic_layout);
            bottomLayout = view.findViewById(R.id.bottom_layout);
            dividerView = view.findViewById(R.id.divider_line);
            pendantView = view.findViewById(R.id.pendant);
        }

        @Override
        public void bindItem(ChatMessage comment, int position) {
            super.bindItem(comment, position);
            contentLayout.setTag(R.id.key_comment_item_layout_tag, position);
            nameView.setText(comment.name);
            verifiedView.setVisibility(TextUtils.isEmpty(comment.versionTag) ? View.GONE : View.VISIBLE);
            timeView.setText(comment.timeInText);
            contentView.setText(comment.content);
            upSignView.setVisibility(upUid == 0 || upUid != comment.userId ? View.GONE : View.VISIBLE);
            avatarView.setTag(comment.disId);
            avatarView.setTag(R.id.key_sub_comment_avatar_to_user_id, comment.userId);
            avatarView.setEnabled(comment.userId != 0);
            if (TextUtils.isEmpty(comment.headUrl)) {
                avatarView.setImageURI((String) null);
            } else {
                FrescoLoader.display(avatarView, comment.headUrl);
            }
            if (!TextUtils.isEmpty(comment.actor) && comment.vipStatus == 1) {
                vipTitleView.setVisibility(View.VISIBLE);
                vipTitleView.setText(comment.actor);
            } else {
                vipTitleView.setVisibility(View.GONE);
            }
            // The sort and count bar is hidden while the subject is the only message loaded.
            controlBar.setVisibility(commentList.size() == 1 ? View.GONE : View.VISIBLE);
            countView.setText(getResources().getString(R.string.comment_count, comment.replyCount));
            // Taps on the order toggle reach the R.id.order case of the shared listener.
            orderView.setOnClickListener(itemClickListener);
            orderView.setText(reverseOrder ? R.string.order_reverse : R.string.order_positive);
            likeLayout.setComment(comment);
            // The bottom bar's left margin is 68 dp without pictures and 8 dp with them;
            // requestLayout applies the changed margin.
            LinearLayout.MarginLayoutParams params = (LinearLayout.MarginLayoutParams) bottomLayout.getLayoutParams();
            if (comment.images == null || comment.images.length == 0) {
                picLayout.setVisibility(View.GONE);
                params.leftMargin = DisplayUtil.dipToPx(68, getContext());
            } else {
                picLayout.setVisibility(View.VISIBLE);
                picLayout.setPics(comment.images);
                params.leftMargin = DisplayUtil.dipToPx(8, getContext());
            }
            bottomLayout.requestLayout();
            dividerView.setVisibility(position == commentList.size() - 1 ? View.GONE : View.VISIBLE);
            // As with replies, an empty pendant URL hides the pendant but keeps its space.
            if (TextUtils.isEmpty(comment.vipPendant)) {
                pendantView.setVisibility(View.INVISIBLE);
            } else {
                pendantView.setVisibility(View.VISIBLE);
                FrescoLoader.display(pendantView, comment.vipPendant);
            }
        }
    }
}
