/*
 * Lists the comments a user has posted, one per row, using the base class's paging flow with pages
 * of 50. requestData stores the fetched page in commentData, and onDataLoaded merges it into
 * comments while skipping repeated disIds; items with a positive versionCode get their text parsed
 * by the ReplyTextFormatter made in onCreate, whose span clicks open a manga through onSpanClick.
 * Clicking a row opens its sub-comment screen, and a long press shows a one-entry menu that
 * reports the comment when the viewer is not its author and deletes it otherwise. A successful
 * delete removes the comment locally and posts a Comment Target on the default EventBus.
 */
package cn.elvetro.manga.md.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import cn.elvetro.manga.logic.ApiClient;
import cn.elvetro.manga.logic.ChatMessage;
import cn.elvetro.manga.logic.TicketUpdateTask;
import cn.elvetro.manga.logic.TopicResponse;
import cn.elvetro.manga.logic.UserSession;
import cn.elvetro.manga.md.model.order.Target;
import cn.elvetro.manga.md.widget.UserCenterCommentView;
import cn.elvetro.manga.ui.ActivitySubComment;
import cn.elvetro.manga.util.DeleteCommentTask;
import cn.elvetro.manga.util.MangaLauncher;
import cn.elvetro.manga.util.ReplyTextFormatter;
import cn.elvetro.wbk.ui.R;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FragmentUserCenterComment extends FragmentUserCenterBase
                                        implements ReplyTextFormatter.OnSpanClickListener {
    /**
     * Flat list of comments; a row's position is its index here.
     */
    private List<ChatMessage> comments = new ArrayList<>();
    /**
     * The delete task from the latest deleteComment call.
     */
    private DeleteCommentTask commentTask;
    /**
     * Last page returned by requestData, read by onDataLoaded.
     */
    private TopicResponse commentData;
    /**
     * Created in onCreate, so it exists before any page is parsed; its span listener is this
     * fragment.
     */
    private ReplyTextFormatter commentLoader;

    /**
     * Receives delete results; onDeleteFailure does nothing, so on failure the list stays as it
     * was.
     */
    class CommentDeleteHandler implements DeleteCommentTask.DeleteCommentListener {
        @Override
        public void onDeleteSuccess(int disId,
                                    int versionCode,
                                    String message) {
            // Removing through the iterator lets matching entries go during the loop without a
            // ConcurrentModificationException; the adapter is notified after each removal.
            for (Iterator<ChatMessage> iter = comments.iterator() ; iter.hasNext();) {
                if (iter.next().disId == disId) {
                    iter.remove();
                    adapter.notifyDataSetChanged();
                }
            }

            // The event is posted after the loop whether or not a matching comment was found.
            Target target = new Target(Target.TargetType.Comment);
            EventBus.getDefault().post(target);
        }

        @Override
        public void onDeleteFailure(int disId,
                                    int ret,
                                    String message) {
        }
    }

    private CommentDeleteHandler deleteHandler = new CommentDeleteHandler();

    private class CommentViewHolder extends RecyclerView.ViewHolder {
        public UserCenterCommentView commentView;

        public CommentViewHolder(View itemView) {
            super(itemView);

            commentView = (UserCenterCommentView) itemView;
        }
    }

    private void openCommentDetail(int idx) {
        ChatMessage comment = comments.get(idx);
        ActivitySubComment.start(getActivity(), comment.disId,
                comment.mangaId, comment.userId,
                0, comment.mangaName);
    }

    /**
     * Uses the same author test as showCommentMenu, so the single menu entry does what its label
     * says: non-authors file a TicketUpdateTask with 1, the manga id and the disId and see a
     * toast, while the author deletes.
     */
    private void reportComment(final ChatMessage comment) {
        UserSession session = UserSession.getInstance();
        if (!session.isLoggedIn() || session.getUserInfo().getUserId() != comment.userId) {
            // report comment
            new TicketUpdateTask(1, comment.mangaId, comment.disId).executeTask();

            Toast.makeText(getActivity(),
                    R.string.mangaCommentTipoffTips,
                    Toast.LENGTH_SHORT).show();
        } else {
            // delete comment
            deleteComment(comment.disId);
        }
    }

    private void showCommentMenu(int idx) {
        final ChatMessage comment = comments.get(idx);
        // Returns early for a null entry, which the list can hold only if one was added.
        if (comment == null) {
            return;
        }

        String items[];
        UserSession session = UserSession.getInstance();
        // Not logged in, or logged in as someone other than the author, shows the report label;
        // the author sees the delete label.
        if (!session.isLoggedIn() || session.getUserInfo().getUserId() != comment.userId) {
            items = new String[]{getString(R.string.mangaCommentTipoff)};
        } else {
            items = new String[]{getString(R.string.mangaCommentDelete)};
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int idx) {
                // Only index 0 can arrive, since the menu always has exactly one entry.
                switch (idx) {
                    case 0:
                        reportComment(comment);
                        break;
                }
            }
        });
        builder.setCancelable(true);
        AlertDialog dlg = builder.create();
        dlg.setCanceledOnTouchOutside(true);
        dlg.show();
    }

    private boolean containsComment(ChatMessage comment) {
        for (ChatMessage item : comments) {
            if (item.disId == comment.disId) {
                return true;
            }
        }

        return false;
    }

    private void deleteComment(int disId) {
        if (commentTask != null && commentTask.getStatus() == AsyncTask.Status.FINISHED) {
            commentTask.cancel(true);
        }

        // Each deletion gets a new task, wired to deleteHandler and kept in commentTask.
        commentTask = new DeleteCommentTask(getActivity(), disId);
        commentTask.setListener(deleteHandler);
        commentTask.executeTask();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        commentLoader = new ReplyTextFormatter();
        commentLoader.setListener(this);
    }

    @Override
    protected RecyclerView.ViewHolder createItemHolder(ViewGroup parent) {
        UserCenterCommentView convertView = new UserCenterCommentView(getActivity(), null);

        return new CommentViewHolder(convertView);
    }

    @Override
    protected void setItemOffsets(Rect outRect, int position) {
        // Every comment row gets the top offset, unlike the series lists, where only row 0 does.
        outRect.set(0, decorationHeight, 0, 0);
    }

    @Override
    protected void bindItemHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof CommentViewHolder) {
            final CommentViewHolder commentHolder = (CommentViewHolder) holder;

            final ChatMessage comment = comments.get(position);
            commentHolder.commentView.setModel(comment);

            // The click listeners capture the position given at bind time and look up the comment
            // from it when clicked.
            commentHolder.commentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openCommentDetail(position);
                }
            });

            commentHolder.commentView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    showCommentMenu(position);
                    // Returning true consumes the long press, so no normal click follows it.
                    return true;
                }
            });
        }
    }

    /**
     * Comment rows have nothing deferred to load when scrolling stops.
     */
    @Override
    protected void onScrollIdle() {
    }

    @Override
    public void onSpanClick(View view, int mangaId, String mangaName) {
        MangaLauncher.startWithRefer(getContext(), mangaId, mangaName);
    }

    @Override
    protected void onDataLoaded(Result result, boolean clearData) {
        // process result
        if (result != null && result.code == 0) {
            if (clearData) {
                comments.clear();
            }
            // A page with null contents adds nothing; on refresh the list is still cleared.
            if (commentData.contents != null) {
                for (ChatMessage item : commentData.contents) {
                    if (!containsComment(item)) {
                        comments.add(item);
                    }
                    // Parsing runs for every item in the page with a positive versionCode,
                    // including repeats that were not added, and writes the result into
                    // item.content.
                    if (item.versionCode > 0) {
                        item.content = commentLoader.parse(item.text);
                    }
                }
            }
        }

        super.onDataLoaded(result, clearData);
    }

    @Override
    protected int getLoadMoreThreshold() {
        return layoutManager.findLastVisibleItemPosition();
    }

    @Override
    protected Result requestData(boolean refresh) {
        Result result;

        if (isShow) {
            result = new Result();
            ApiClient logic = new ApiClient();

            // The offset is 0 on refresh, otherwise getDataCount, which here equals
            // comments.size(), e.g. 100 after two full pages.
            commentData = logic.queryDiscussByUser(userId, refresh?0:getDataCount(), 50);
            if (commentData != null) {
                result.code = 0;
                result.hasMore = commentData.hasNext;
            } else {
                result.code = -1;
            }
        } else {
            result = new Result();
            result.code = -1;
        }

        return result;
    }

    @Override
    protected String getEmptyText() {
        if (isShow) {
            return getResources().getString(R.string.user_center_empty);
        } else {
            UserSession session = UserSession.getInstance();
            // The profile's own user sees the current-user hidden text; everyone else sees the
            // general one.
            if (session.isLoggedIn() && session.getUserInfo().getUserId() == userId) {
                return getResources().getString(R.string.current_user_hide_comment);
            } else {
                return getResources().getString(R.string.user_center_hide_comment);
            }
        }
    }

    @Override
    protected int getDataCount() {
        return comments.size();
    }
}
