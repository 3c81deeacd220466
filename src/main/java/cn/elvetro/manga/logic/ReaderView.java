/*
 * Contract for the reader's page display. The caller sets a PageProvider through setTransition and
 * a ReaderEvents callback, then controls the page range, the current page and cleanup.
 */
package cn.elvetro.manga.logic;

import android.graphics.Bitmap;
import android.view.View;

public interface ReaderView {

    void reload();
    void showPage(int index);
    void setPageRange(int begin, int end);
    void setTransition(ReaderTypes.PageProvider provider);
    Bitmap getCurrentImage();
    int getCurrentIndex();
    void recycle();
    void clearPages();
    void setDoubleTapToEnlarge(boolean enable);
    void setEventCallback(ReaderEvents events);
    void setFooterView(View view);
    void setHeaderView(View view);
}
