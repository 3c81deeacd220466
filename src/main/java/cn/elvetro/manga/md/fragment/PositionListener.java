/*
 * Callback reporting the scroll offset of the item at an index.
 */
package cn.elvetro.manga.md.fragment;

public interface PositionListener {
    void onScrollChanged(int index, int scrollY);
}
