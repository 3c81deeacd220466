/*
 * Shows the replies under one parent comment as a list whose pages come from
 * ApiClient.queryDiscussByParent, fifty at a time, starting at the offset the base class passes
 * in. The caller sets parentCid and reset before loading. setAdapter must run before rows are
 * built, because it creates the click and long-click listeners that createItemView attaches to
 * each row. A tap on a row or avatar goes to the Callback, and a long press opens a menu to reply,
 * to delete one's own reply through DeleteReplyTask, or to report another's. Reply-tag spans open
 * SubCommentInfoDialog for the linked comment, and release dismisses that dialog and cancels a
 * pending delete.
 */
package cn.elvetro.manga.ui.hd;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.elvetro.manga.logic.ApiClient;
import cn.elvetro.manga.logic.ChatMessage;
import cn.elvetro.manga.logic.TicketUpdateTask;
import cn.elvetro.manga.logic.UserSession;
import cn.elvetro.manga.ui.R;
import cn.elvetro.manga.util.DeleteReplyTask;
import cn.elvetro.manga.util.ReplyTextFormatter;
import cn.elvetro.manga.util.SpanTouchMovement;

import java.util.Iterator;

public class HDViewMangaSubCommentList extends HDViewBaseMangaCommentList {
    /**
     * Id of the comment whose replies are listed; it is the tid passed to delete and report tasks
     * and the parent id in reply tags built by buildContentText.
     */
    private int parentCid;
    /**
     * Passed unchanged to queryDiscussByParent on every page load.
     */
    private boolean reset;

    /**
     * Created on the first linked-comment tap and reused after that; release nulls it, so the next
     * tap builds a new dialog.
     */
    private SubCommentInfoDialog replyDialog;
    private ItemClickListener clickListener ;
    private ItemLongClickListener longClickListener;
    private Callback callback;

    /**
     * Holds the latest delete; starting another cancels this one first if it has not finished.
     */
    private DeleteReplyTask deleteTask;
    /**
     * One listener shared by every delete task; on success it removes the deleted reply from
     * items.
     */
    private CommentDeleteListener deleteListener = new CommentDeleteListener();

    public HDViewMangaSubCommentList(Context context) {
        super(context);
    }

    public HDViewMangaSubCommentList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HDViewMangaSubCommentList(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Starts a delete only when the reply's mangaId is zero or less or its disId differs from
     * parentCid, and otherwise does nothing. These are the same conditions under which
     * showCommentMenu offers the delete entry.
     */
    private void deleteComment(final ChatMessage comment) {
        if (comment.mangaId <= 0 || comment.disId != parentCid) {
            startDeleteTask(parentCid, comment.disId);
        }
    }

    /**
     * The earlier task is cancelled before the field is overwritten, since after that it could no
     * longer be reached to cancel.
     */
    private void startDeleteTask(int tid, int cid) {
        if (deleteTask != null && deleteTask.getStatus() != AsyncTask.Status.FINISHED) {
            deleteTask.cancel(true);
        }

        deleteTask = new DeleteReplyTask(getContext(), tid, cid);
        deleteTask.setListener(deleteListener);
        deleteTask.executeTask();
    }

    /**
     * Expects data as two comma-separated integers, tid then cid; for example "12,345" gives tid
     * 12 and cid 345. Empty data or data without a comma is ignored, and a non-numeric part ends
     * the method through the empty catch.
     */
    private void showLinkedComment(int type, String data) {
        if(TextUtils.isEmpty(data) 
                || !data.contains(",")) {
            return;
        }

        String [] values = data.split(",");
        try {
            int tid = Integer.parseInt(values[0]);
            int cid = Integer.parseInt(values[1]);
            ChatMessage comment = findItem(tid, cid);
            if(replyDialog  == null) {
                replyDialog = new SubCommentInfoDialog(getContext());
                // The width is capped to this view's width when the dialog is created, and
                // onSizeChanged keeps it current after that.
                replyDialog.setMaxWidth(getWidth());
            }

            replyDialog.show();
            // When the linked reply is not among the loaded items, the dialog gets only the ids
            // through measureHeight; otherwise it gets the converted message directly.
            if(comment == null) {
                replyDialog.measureHeight(tid, cid);
            }
            else {
                replyDialog.setComment(ChatMessage.toFeedItem(tid, comment));
            }
        }
        catch(NumberFormatException e) {
        }       
    }

    /**
     * Builds a menu whose entry 0 is always reply. Entry 1 is delete for the logged-in author's
     * own reply when deleteComment would act on it, absent for their other replies, and report for
     * anyone else's reply or when nobody is logged in.
     */
    private void showCommentMenu(final int position) {
        // Returns without a menu when items is null or the position is at or past its end.
        if(items == null || items.size() <= position) {
            return;
        }
        
        final ChatMessage comment = items.get(position);
        String [] menuList;
        if(UserSession.getInstance().isLoggedIn()
                && UserSession.getInstance().getUserInfo().getUserId() == comment.userId) {
            if(comment.mangaId <= 0 
                    || comment.disId != parentCid) {
                menuList = new String[2];
                menuList[1] = getContext().getString(R.string.mangaCommentDelete);
            }
            else {
                menuList = new String[1];
            }
        }
        else {
            menuList = new String[2];
            menuList[1] = getContext().getString(R.string.mangaCommentTipoff);
        }       
        menuList[0] = getContext().getString(R.string.mangaCommentReply);

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setItems(menuList, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the menu index. The login and author check is repeated at click time to
                // choose between delete and report for entry 1.
                switch(which) {
                case 0:
                    if(callback != null
                            && checkPostPermission()) {
                        callback.onReplyClick(comment);
                    }
                    break;
                case 1:
                    if(UserSession.getInstance().isLoggedIn()
                            && UserSession.getInstance().getUserInfo().getUserId() == comment.userId) {
                        deleteComment(comment);
                    }
                    else {
                        // 给服务器上报吐槽数据
                        new TicketUpdateTask(2,parentCid,comment.disId).executeTask(new Void[0]);
                        // The toast shows at once, without waiting for the report task's result.
                        Toast.makeText(getContext(), R.string.mangaCommentTipoffTips, Toast.LENGTH_SHORT).show();
                    }
                    break;
                default:
                    break;
                }
            }});

        builder.setCancelable(true);
        AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(true);
        alert.show();
    }
    
    /**
     * Inflates and wires a row only when convertView is absent or has no ViewHolder tag; recycled
     * rows keep their listeners and only have their data and tags rebound.
     */
    @Override
    public View createItemView(int index, View convertView, ViewGroup viewGroup, ChatMessage comment) {
        ViewHolder viewHolder;
        if(convertView == null || convertView.getTag() == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.hd_item_sub_comment, viewGroup, false);
            viewHolder = new ViewHolder();

            viewHolder.layout = (RelativeLayout) convertView.findViewById(R.id.layout);
            viewHolder.layout.setOnClickListener(clickListener);
            viewHolder.layout.setOnLongClickListener(longClickListener);

            viewHolder.name = (TextView) convertView.findViewById(R.id.name);
            viewHolder.time = (TextView) convertView.findViewById(R.id.time);
            viewHolder.floor = (TextView) convertView.findViewById(R.id.floor);
            viewHolder.content = (TextView) convertView.findViewById(R.id.content);
            viewHolder.content.setMovementMethod(SpanTouchMovement.getInstance());
            viewHolder.content.setFocusable(false);
            viewHolder.content.setClickable(false);
            viewHolder.content.setLongClickable(false);

            viewHolder.commentCount = (TextView) convertView.findViewById(R.id.comment);
            viewHolder.divider = convertView.findViewById(R.id.line);
            viewHolder.avatar = (ImageView) convertView.findViewById(R.id.proimg);

            viewHolder.headButton = convertView.findViewById(R.id.headBtn);
            viewHolder.headButton.setOnClickListener(clickListener);

            convertView.setTag(viewHolder);
        }
        else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Rebound on every call because a recycled row may still carry another index, which the
        // shared listeners read to find the item.
        viewHolder.layout.setTag(index);

        viewHolder.name.setText(comment.name);

        // A non-empty versionTag shows placeholderDrawable left of the name, and an empty one
        // clears it, so recycled rows do not keep a stale icon.
        if(comment.versionTag.equals("")) {
            viewHolder.name.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }
        else {
            viewHolder.name.setCompoundDrawablesWithIntrinsicBounds(placeholderDrawable, null, null, null);
        }

        viewHolder.time.setText(comment.timeInText);
        viewHolder.floor.setText(getContext().getString(R.string.commentNFloor, comment.disId));
        viewHolder.content.setText(comment.content);

        // The first row shows the reply count and divider instead of a floor number; for example
        // replyCount 8 fills R.string.commentCount with 8. Every other row hides those and shows
        // its disId as the floor.
        if(index == 0) {
            viewHolder.commentCount.setText(getContext().
                    getString(R.string.commentCount, comment.replyCount));
            viewHolder.commentCount.setVisibility(VISIBLE);
            viewHolder.divider.setVisibility(VISIBLE);
            viewHolder.floor.setVisibility(GONE);
        }
        else {
            viewHolder.commentCount.setText("");
            viewHolder.commentCount.setVisibility(GONE);
            viewHolder.divider.setVisibility(GONE);
            viewHolder.floor.setVisibility(VISIBLE);
        }

        viewHolder.avatar.setTag(makeHeadTag(comment.disId));
        viewHolder.headButton.setTag(index);
        // Disabled for userId zero or less, matching the userId check in ItemClickListener.
        viewHolder.headButton.setEnabled(comment.userId > 0);

        return convertView;
    }

    @Override
    public CharSequence buildContentText(ReplyTextFormatter formatter, ChatMessage comment) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        if(comment.relatedDisId != 0) {
            builder.append(formatter.parse(ReplyTextFormatter.buildReplyTag(parentCid, comment.relatedDisId)));
        }
        if(comment.versionCode > 0) {
            builder.append(formatter.parse(comment.text));
        }
        else {
            builder.append(comment.text);
        }

        return builder;
    }

    public void onEmpty() {
    }

    @Override
    public void onSpanClick(View widget, int type, String data) {
        if(type == -101) {
            showLinkedComment(type, data);
        }
        else {
            super.onSpanClick(widget, type, data);
        }
    }

    @Override
    public void setAdapter(BaseAdapter adapter) {
        clickListener = new ItemClickListener();
        longClickListener = new ItemLongClickListener();
        super.setAdapter(adapter);
    }

    @Override
    protected Object loadData(int startOffset) {
        ApiClient client = new ApiClient();
        return client.queryDiscussByParent(parentCid, reset, startOffset, 50);
    }

    @Override
    public void release() {
        super.release();

        if(replyDialog != null) {
            replyDialog.dismiss();
            replyDialog = null;
        }

        if(deleteTask != null && deleteTask.getStatus() != AsyncTask.Status.FINISHED) {
            deleteTask.cancel(true);
        }

        deleteTask = null;
    }

    
    public int getParentCid() {
        return parentCid;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if(replyDialog != null) {
            replyDialog.setMaxWidth(w);
            replyDialog.refresh();
        }
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Should be set before the first load, since loadData, reply tags and delete and report tasks
     * all read it.
     */
    public void setParentCid(int parentCid) {
        this.parentCid = parentCid;
    }

    public void setReset(boolean reset) {
        this.reset = reset;
    }

    /**
     * Cached child views of one row, stored as the row's tag so that recycled rows skip
     * findViewById.
     */
    class ViewHolder {
        RelativeLayout layout;
        TextView name;
        TextView time;
        TextView floor;
        TextView content;
        TextView commentCount;
        ImageView avatar;
        View headButton;
        View divider;
    }

    /**
     * Shared by the row layout and the head button of every row: the Integer tag gives the
     * position, and the view id picks the avatar or reply action.
     */
    class ItemClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            int pos = (Integer)v.getTag();
            // A position outside items, for example from a row bound before the list shrank, is
            // ignored.
            if(pos < 0 || pos >= items.size()) {
                return;
            }
            
            switch(v.getId()) {
            case R.id.headBtn:
            {
                int userId = items.get(pos).userId;
                if(callback != null
                        && userId > 0) {
                    callback.onAvatarClick(userId);
                }
            }
            break;
            case R.id.layout:
            {
                if(callback != null
                        && checkPostPermission()) {
                    callback.onReplyClick(items.get(pos));
                }
            }
            break;
            }
        }
    }

    class ItemLongClickListener implements OnLongClickListener {
        @Override
        public boolean onLongClick(View v) {
            int pos = (Integer)v.getTag();
            showCommentMenu(pos);
            return true;
        }
    }

    /**
     * On success it removes the first item whose disId equals cid and refreshes the adapter,
     * without comparing tid; onDeleteFailure does nothing.
     */
    class CommentDeleteListener implements DeleteReplyTask.DeleteReplyListener {

        @Override
        public void onDeleteSuccess(int tid, int cid, int version,
                String message) {
            for(Iterator<ChatMessage> iterator = items.iterator() ; iterator.hasNext() ;) {
                ChatMessage comment = iterator.next();
                if(comment.disId == cid) {
                    iterator.remove();
                    notifyAdapterChanged();
                    break;
                }
            }       
        }

        @Override
        public void onDeleteFailure(int tid, int cid, int version,
                String message) {
        }
    }

    /**
     * onAvatarClick receives only positive user ids, and onReplyClick is called only after
     * checkPostPermission passes.
     */
    public interface Callback {
        public void onAvatarClick(int userId);
        public void onReplyClick(ChatMessage comment);
    }
}
