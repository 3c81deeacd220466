/*
 * Displays one comment row: avatar, name, time, text, reply count, badges, like control, thumbnail
 * grid and pendant image. setUpUid must be called before bind, because bind compares the stored
 * uid with the comment's author to show the uploader sign. bind replaces every view's state and
 * listeners, so a reused view shows only the latest comment. Avatar taps open the author's user
 * centre, and row taps open the sub-comment screen only when bind was told the row can be clicked.
 * Manga links in the text report back through onSpanClick.
 */
package cn.elvetro.manga.md.widget;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.elvetro.manga.logic.ChatMessage;
import cn.elvetro.manga.md.activity.ActivityUserCenter;
import cn.elvetro.manga.md.image.FrescoLoader;
import cn.elvetro.manga.ui.ActivitySubComment;
import cn.elvetro.manga.util.MangaLauncher;
import cn.elvetro.manga.util.ReplyTextFormatter;
import cn.elvetro.manga.util.SpanTouchMovement;
import cn.elvetro.wbk.ui.R;

import com.facebook.drawee.view.SimpleDraweeView;

public class CommentUniversalItemView extends RelativeLayout implements ReplyTextFormatter.OnSpanClickListener {

    private Context context;
    private SimpleDraweeView avatarIv;
    private TextView nameTv;
    private TextView timeTv;
    private TextView contentTv;
    private TextView commentTv;
    private View upSignView;
    private View topView;
    private View dividerLine;
    private View verifiedView;
    private TextView vipTitleTv;
    private CommentLikeLayout likeLayout;
    private CommentThumbGridLayout picsLayout;
    private SimpleDraweeView pendantIv;

    private ChatMessage comment;

    /**
     * The parser calls back into this view when a span in the parsed text is clicked.
     */
    private ReplyTextFormatter helper;
    private int currentUid;

    public CommentUniversalItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.item_comment, this, true);
        bindViews();
        helper = new ReplyTextFormatter();
        helper.setListener(this);

    }

    private void bindViews() {
        avatarIv = (SimpleDraweeView) findViewById(R.id.proimg);
        nameTv = (TextView) findViewById(R.id.name);
        timeTv = (TextView) findViewById(R.id.time);
        contentTv = (TextView) findViewById(R.id.content);
        SpanTouchMovement.install(contentTv);
        commentTv = (TextView) findViewById(R.id.comment);
        topView = findViewById(R.id.top);
        upSignView = findViewById(R.id.up_sign);
        dividerLine = findViewById(R.id.divider_line);
        verifiedView = findViewById(R.id.verified);
        vipTitleTv = (TextView) findViewById(R.id.vip_title);
        likeLayout = (CommentLikeLayout) findViewById(R.id.like_layout);
        picsLayout = (CommentThumbGridLayout) findViewById(R.id.pics_layout);
        pendantIv = (SimpleDraweeView) findViewById(R.id.pendant);
    }

    /**
     * Launches the manga with the id and refer value supplied by the clicked span.
     */
    @Override
    public void onSpanClick(View view, int mangaId, String refer) {
            MangaLauncher.startWithRefer(getContext(),mangaId,refer);
    }

    public void bind(ChatMessage comment, boolean canClick) {
        this.comment = comment;
        avatarIv.setImageURI(Uri.parse(comment.headUrl));
        // The listener reads the comment field when clicked, so it always opens the most recently
        // bound author.
        avatarIv.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = ActivityUserCenter.newIntent(getContext(),
                        CommentUniversalItemView.this.comment.userId);
                getContext().startActivity(intent);
            }
        });
        nameTv.setText(comment.name);
        timeTv.setText(comment.timeInText);
        // Only comments with a positive versionCode are parsed into spans. Older ones are shown as
        // raw text.
        if (comment.versionCode > 0 ) {
            contentTv.setText(helper.parse(comment.text));
        } else {
            contentTv.setText(comment.text);
        }
        commentTv.setText(String.valueOf(comment.replyCount));
        // Clearing the listener when canClick is false stops a reused view from still opening the
        // previous comment.
        if(canClick){
            setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    ActivitySubComment.start(context, CommentUniversalItemView.this.comment.disId,
                            CommentUniversalItemView.this.comment.mangaId, CommentUniversalItemView.this.comment.userId,
                            currentUid, CommentUniversalItemView.this.comment.mangaName);
                }
            });
        } else {
            setOnClickListener(null);
        }
        // currentUid is 0 until setUpUid is called.
        if (currentUid == CommentUniversalItemView.this.comment.userId) {
            upSignView.setVisibility(VISIBLE);
        } else {
            // The uploader sign keeps its space when hidden, while the top marker below collapses
            // with GONE.
            upSignView.setVisibility(INVISIBLE);
        }
        if (comment.isTop) {
            topView.setVisibility(VISIBLE);
        } else {
            topView.setVisibility(GONE);
        }
        verifiedView.setVisibility(TextUtils.isEmpty(comment.versionTag) ? GONE : VISIBLE);
        // The VIP title appears only when actor is non-empty and vipStatus is exactly 1.
        if (!TextUtils.isEmpty(comment.actor) && comment.vipStatus == 1) {
            vipTitleTv.setVisibility(VISIBLE);
            vipTitleTv.setText(comment.actor);
        } else {
            vipTitleTv.setVisibility(GONE);
        }

        likeLayout.setComment(comment);

        // When there are no thumbnails the grid is hidden, but its previous pictures are not
        // cleared.
        if (comment.thumbnails == null || comment.thumbnails.length == 0) {
            picsLayout.setVisibility(GONE);
        } else {
            picsLayout.setVisibility(VISIBLE);
            picsLayout.setPics(comment.thumbnails);
        }

        if (TextUtils.isEmpty(comment.vipPendant)) {
            pendantIv.setVisibility(INVISIBLE);
        } else {
            pendantIv.setVisibility(VISIBLE);
            FrescoLoader.display(pendantIv, comment.vipPendant);
        }
    }

    /**
     * INVISIBLE keeps the divider's height, so row heights stay the same either way.
     */
    public void setDividerVisible(boolean visible) {
        if (visible) {
            dividerLine.setVisibility(View.VISIBLE);
        } else {
            dividerLine.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Only stores the uid. The uploader sign changes on the next bind.
     */
    public void setUpUid(int currentUid) {
        this.currentUid = currentUid;
    }
}
