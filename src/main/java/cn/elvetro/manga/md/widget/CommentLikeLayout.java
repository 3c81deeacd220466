/*
 * Shows a like button with an icon and count for one comment. Whether the comment is liked comes
 * from CommentLikeStore, keyed by the comment's disId, not from the comment object. A click on a
 * comment that is not yet liked does five things in order: it raises the comment's likeCount,
 * records the like in the store, redraws, submits a background task with the comment and user ids,
 * and plays an animation. The layout disables itself once the comment is liked.
 */
package cn.elvetro.manga.md.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.elvetro.manga.logic.ChatMessage;
import cn.elvetro.manga.md.background.BackgroundTaskRunner;
import cn.elvetro.manga.md.store.CommentLikeStore;
import cn.elvetro.wbk.ui.R;

public class CommentLikeLayout extends LinearLayout {

    @BindView(R.id.like_icon)
    ImageView likeIconIv;

    @BindView(R.id.like_num)
    TextView likeNumTv;

    private ChatMessage comment;

    public CommentLikeLayout(Context context) {
        super(context);
        init(context);
    }

    public CommentLikeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CommentLikeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @TargetApi(21)
    public CommentLikeLayout(Context context, AttributeSet attrs, int defStyleAttr,
            int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    /**
     * Does nothing while no comment is set. The shown count is at least 1 when liked: if the store
     * says liked but likeCount is 0, "1" is shown.
     */
    private void refreshState() {
        if (comment != null) {
            boolean liked = CommentLikeStore.getInstance().isLiked(comment.disId);
            setEnabled(!liked);
            likeIconIv.setImageResource(liked ? R.drawable.ic_liked : R.drawable.ic_unlike);
            likeNumTv.setText(String.valueOf(Math.max(liked ? 1 : 0, comment.likeCount)));
        }
    }


    /**
     * The layout is inflated into this view before ButterKnife.bind, so the annotated views exist
     * when the binding looks them up.
     */
    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.layout_comment_like, this);
        ButterKnife.bind(this);
        setGravity(Gravity.CENTER_VERTICAL);
        setOrientation(HORIZONTAL);
    }

    @OnClick(R.id.like_layout)
    void onClickLayout(View view) {
        // Checking the store again means repeated clicks cannot add more than one like.
        if (comment != null && !CommentLikeStore.getInstance().isLiked(comment.disId)) {
            comment.likeCount += 1;
            // The store is updated before refreshState so that the redraw already sees the liked
            // state.
            CommentLikeStore.getInstance().setLiked(comment.disId);
            refreshState();
            BackgroundTaskRunner.getInstance().submitTask(comment.disId, comment.userId);
            likeIconIv.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.comment_like));
        }
    }

    /**
     * Accepts null. In that case refreshState does nothing and the views keep what they showed
     * before.
     */
    public void setComment(ChatMessage m) {
        comment = m;
        refreshState();
    }
}
