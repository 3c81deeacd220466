/*
 * Shows a comment's pictures as a vertical list. Each image is sized from its width scaled by
 * screen density, or stretched to full width if that would be wider than this layout, and keeps
 * its aspect ratio. Item holders are cached by index and reused across setPics calls. setPics
 * defers the rebuild with post so that bind reads this layout's width after the call that queued
 * it. Tapping a picture opens the gallery at that index with the URLs of all current pictures.
 */
package cn.elvetro.manga.md.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import cn.elvetro.manga.md.activity.ActivityGallery;
import cn.elvetro.manga.md.image.FrescoLoader;
import cn.elvetro.manga.md.model.ImageInfo;
import cn.elvetro.manga.util.DisplayUtil;
import cn.elvetro.wbk.ui.R;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CommentPictureListLayout extends LinearLayout {


    /**
     * This is an inner class because bind uses the outer view's resources and width, and each
     * picture view shares the outer click listener.
     */
    private class PictureHolder {
        SimpleDraweeView picIv;
        View itemView;

        public PictureHolder(View itemView) {
            this.itemView = itemView;
            this.picIv = (SimpleDraweeView) itemView.findViewById(R.id.comment_pic);
            this.picIv.setOnClickListener(itemClickListener);
        }

        public void bind(ImageInfo pic, int position) {
            Resources res = getResources();
            float density = res.getDisplayMetrics().density;
            // Example: width 200 at density 2 gives 400px. On a 600px-wide layout the picture is
            // 400px wide; on a 300px-wide layout it falls back to MATCH_PARENT.
            if (pic.width * density < getWidth()) {
                picIv.getLayoutParams().width = (int) (pic.width * density);
            } else {
                // 宽度超过评论内容宽度，则不换成计算宽度
                picIv.getLayoutParams().width = LayoutParams.MATCH_PARENT;
            }
            picIv.requestLayout();
            // The ratio is width divided by height, for example 2.0 for a 300x150 picture.
            picIv.setAspectRatio(pic.width * 1.0f / pic.height);
            // The click listener reads this tag back as the gallery's start index.
            picIv.setTag(position);
            FrescoLoader.display(picIv, pic.url);
        }
    }

    private final View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is unboxed as an int, and the URL list is built from the pictures current at
            // click time.
            int position = (int) v.getTag();
            ArrayList<String> pics = new ArrayList<>();
            for (ImageInfo pic : CommentPictureListLayout.this.pics) {
                pics.add(pic.url);
            }
            ActivityGallery.start(getContext(), position, pics, "");
        }
    };

    /**
     * Set in init to 8dp and used as the top margin of every item after the first.
     */
    private int spacing;

    private List<PictureHolder> holders = new ArrayList<>();

    private List<ImageInfo> pics = new ArrayList<>();

    public CommentPictureListLayout(Context context) {
        super(context);
        init(context);
    }

    public CommentPictureListLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CommentPictureListLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @TargetApi(21)
    public CommentPictureListLayout(Context context, AttributeSet attrs, int defStyleAttr,
            int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private PictureHolder createHolder(int index) {

        // Inflating with this as parent but not attached gives LinearLayout margin params, which
        // the cast below relies on.
        View itemView = LayoutInflater.from(
                getContext()).inflate(R.layout.item_comment_picture_list, this, false);
        PictureHolder holder = new PictureHolder(itemView);
        MarginLayoutParams lp = (MarginLayoutParams) holder.itemView.getLayoutParams();
        // The margin is set only when the holder is created. A holder is always reused at the same
        // index, so its margin stays correct.
        if (index > 0) {
            lp.topMargin = spacing;
        } else {
            lp.topMargin = 0;
        }
        return holder;
    }

    /**
     * Holders beyond the current picture count stay cached but are not added back.
     */
    private void rebuildViews() {
        removeAllViews();

        int holderSize = holders.size();
        for (int i = 0; i < pics.size(); i++) {
            PictureHolder h;
            if (i < holderSize) {
                h = holders.get(i);
            } else {
                h = createHolder(i);
                holders.add(h);
            }
            h.bind(pics.get(i), i);
            addView(h.itemView);
        }
    }


    public void init(Context context) {
        setOrientation(LinearLayout.VERTICAL);
        spacing = DisplayUtil.dipToPx(8, context);
    }

    /**
     * The array is copied, and null clears the list. Several calls before the posted rebuild runs
     * each queue a rebuild, and all of them use the latest pictures.
     */
    public void setPics(ImageInfo[] pics) {
        this.pics.clear();
        if (pics != null) {
            Collections.addAll(this.pics, pics);
        }
        post(() -> rebuildViews());
    }
}
