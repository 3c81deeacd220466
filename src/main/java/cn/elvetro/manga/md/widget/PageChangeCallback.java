/*
 * Maps a pager position to an index and receives selected indexes.
 */
package cn.elvetro.manga.md.widget;

public interface PageChangeCallback {
    public int resolveIndex(int currentPosition);
    public void onPageSelected(int index);
}
