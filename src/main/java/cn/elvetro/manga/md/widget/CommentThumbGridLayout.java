/*
 * Shows comment thumbnails in a three-column GridLayout that is inflated into this FrameLayout.
 * rebuildViews pads the last row with invisible cells so every row has three equal-width columns.
 * Holders are cached by index, and each holder's row, column and margins are computed once, when
 * it is created. setPics copies the URLs and rebuilds the grid right away.
 */
package cn.elvetro.manga.md.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.support.v7.widget.GridLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import cn.elvetro.manga.md.image.FrescoLoader;
import cn.elvetro.manga.util.DisplayUtil;
import cn.elvetro.wbk.ui.R;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CommentThumbGridLayout extends FrameLayout {

    // 统一按3列排
    private static final int COL_COUNT = 3;

    /**
     * bind ignores position and only loads the URL into the picture view.
     */
    private static final class PictureHolder {
        SimpleDraweeView picIv;
        View itemView;

        public PictureHolder(View itemView) {
            this.itemView = itemView;
            picIv = (SimpleDraweeView) itemView.findViewById(R.id.comment_pic);
        }

        public void bind(String pic, int position) {
            FrescoLoader.display(picIv, pic);
        }
    }

    private GridLayout gridLayout;

    private int rowSpacing;
    private int columnSpacing;

    private List<PictureHolder> holders = new ArrayList<>();

    private List<String> pics = new ArrayList<>();

    public CommentThumbGridLayout(Context context) {
        super(context);
        init(context);
    }

    public CommentThumbGridLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CommentThumbGridLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @TargetApi(21)
    public CommentThumbGridLayout(Context context, AttributeSet attrs, int defStyleAttr,
            int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private PictureHolder createHolder(GridLayout parent, int index) {

        View itemView = LayoutInflater.from(
                getContext()).inflate(R.layout.item_comment_picture_grid, parent, false);
        PictureHolder holder = new PictureHolder(itemView);
        // Index 4 gives row 1 and column 1.
        int row = index / COL_COUNT;
        int col = index % COL_COUNT;
        // A width of 0 with column weight 1.0 makes the three columns share the grid's width
        // equally.
        GridLayout.LayoutParams lp = new GridLayout.LayoutParams(GridLayout.spec(row), GridLayout.spec(col, 1.0f));
        lp.width = 0;
        // Margins are added only between cells, never on the outer edges.
        if (row != 0) {
            lp.topMargin = rowSpacing;
        }
        if (col != 0) {
            lp.leftMargin = columnSpacing;
        }
        holder.itemView.setLayoutParams(lp);
        return holder;
    }

    private void rebuildViews() {

        gridLayout.removeAllViews();

        int picNum = pics.size();
        int holderSize = holders.size();
        // Rounds up to whole rows: 4 pictures give 2 rows and 6 cells, so cells 4 and 5 are
        // hidden. With 0 pictures the grid stays empty.
        int rows = (picNum + COL_COUNT - 1) / COL_COUNT;
        int count = rows * COL_COUNT;
        for (int i = 0; i < count; i++) {
            PictureHolder h;
            if (i < holderSize) {
                h = holders.get(i);
            } else {
                h = createHolder(gridLayout, i);
                holders.add(h);
            }
            gridLayout.addView(h.itemView);
            if (i < picNum) {
                h.itemView.setVisibility(VISIBLE);
                h.bind(pics.get(i), i);
            } else {
                // INVISIBLE rather than GONE keeps the empty cells' column widths, so the visible
                // cells do not stretch.
                h.itemView.setVisibility(INVISIBLE);
            }
        }
    }


    /**
     * The layout is inflated into this view, so the grid can be found afterwards. Row and column
     * spacing are both 5dp.
     */
    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.layout_comment_picture_grid, this);
        gridLayout = (GridLayout) findViewById(R.id.grid_layout);
        rowSpacing = DisplayUtil.dipToPx(5, context);
        columnSpacing = DisplayUtil.dipToPx(5, context);
    }

    public void setPics(String[] pics) {
        this.pics.clear();
        if (pics != null) {
            Collections.addAll(this.pics, pics);
        }
        rebuildViews();
    }
}
