/*
 * A row of four chapter cells, each a FrameLayout holding a chapter button and a flag image.
 * bindItems fills chapterButtons and flagImages so that index i comes from the i-th grid item id;
 * until it runs after inflation, both arrays hold only nulls.
 */
package cn.elvetro.manga.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class ViewChapterRow extends LinearLayout {
    public Button[] chapterButtons = new Button[4];
    public ImageView[] flagImages = new ImageView[4];
    private int[] gridItemIds = new int[]{R.id.chapterGridItem0, R.id.chapterGridItem1,
            R.id.chapterGridItem2, R.id.chapterGridItem3};

    public ViewChapterRow(Context context) {
        super(context);
    }

    public ViewChapterRow(Context context, AttributeSet attributeset) {
        super(context, attributeset);
    }

    public void bindItems() {
        FrameLayout row;

        // The arrays are sized 4 to match gridItemIds, so the two must change together.
        for (int i = 0; i < gridItemIds.length; i++) {
            row = (FrameLayout) findViewById(gridItemIds[i]);
            chapterButtons[i] = (Button) row.findViewById(R.id.grid_chapter_btn);
            flagImages[i] = (ImageView) row.findViewById(R.id.grid_chapter_flag);
        }
    }
}
