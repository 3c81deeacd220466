/*
 * A white vertical bar, inflated from a layout, with share, like, comment and edit areas plus like
 * and comment counts. Callers attach a click listener to each area. The like area also plays an
 * animation on its icon before calling its listener. setIsLike swaps the icon and records the
 * state that getIsLiked returns.
 */
package cn.elvetro.manga.md.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.elvetro.wbk.ui.R;

public class ArticleDetailBottomOptionLayout extends LinearLayout {
    private View shareLayout;
    private View likeLayout;
    private View commentLayout;
    private View editLayout;
    private ImageView likeIcon;
    private TextView likeNumText;
    private TextView commentNumText;
    /**
     * Reflects only the last setIsLike call; clicking the like area does not change it.
     */
    private boolean isLiked = false;

    public ArticleDetailBottomOptionLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(LinearLayout.VERTICAL);
        setBackgroundColor(Color.WHITE);

        // Inflating with attach set to true makes the layout's views children of this bar, so the
        // lookups below find them. If an id is missing, its field is null.
        LayoutInflater.from(context).inflate(R.layout.view_article_detail_bottom_option, this, true);
        shareLayout = this.findViewById(R.id.share_ll);
        likeLayout = this.findViewById(R.id.like_ll);
        commentLayout = this.findViewById(R.id.comment_ll);
        editLayout = this.findViewById(R.id.edit_ll);
        likeIcon = (ImageView) this.findViewById(R.id.like_iv);
        likeNumText = (TextView) this.findViewById(R.id.like_num_tv);
        commentNumText = (TextView) this.findViewById(R.id.comment_num_tv);
    }

    public boolean getIsLiked() {
        return this.isLiked;
    }

    public void setCommentListener(OnClickListener listener) {
        commentLayout.setOnClickListener(listener);
    }

    public void setCommentNum(int num) {
        // The count is shown as plain digits, so 1200 displays as "1200".
        commentNumText.setText(String.valueOf(num));
    }

    public void setEditListener(OnClickListener listener) {
        editLayout.setOnClickListener(listener);
    }

    /**
     * Only updates the icon and the flag; no listener is called.
     */
    public void setIsLike(boolean isLiked) {
        if (isLiked) {
            likeIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_liked));
        } else {
            likeIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_unlike));
        }
        this.isLiked = isLiked;
    }

    /**
     * Each call replaces the like area's previous listener. A null listener still gets the
     * animation.
     */
    public void setLikeListener(final OnClickListener listener) {
        likeLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // set animation
                Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.comment_like);
                // The animation is loaded again on every click and restarts on the icon, even if
                // one is still playing.
                likeIcon.startAnimation(animation);
                if (listener != null) {
                    listener.onClick(v);
                }
            }
        });
    }

    public void setLikeNum(int num) {
        likeNumText.setText(String.valueOf(num));
    }

    public void setShareListener(OnClickListener listener) {
        shareLayout.setOnClickListener(listener);
    }
}
