/*
 * Callbacks that a reader view sends about page switches, visible range, downloads, flings,
 * display and failures.
 */
package cn.elvetro.manga.logic;

public interface ReaderEvents {

    void onSwitchPage(int index);
    void onPageRangeChanged(int begin, int end);
    void onPageDownloaded(int index);
    boolean onFlingRequest(int index, int offset);
    void onPageShown(int index);
    void onPageFailed(int index);
}
