/*
 * Groups two listener interfaces: PageListener adds a selection callback to BaseListener's
 * page-change callback.
 */
package cn.elvetro.manga.logic;

public class ReaderListeners {

    public interface BaseListener {
        void onPageChanged(int index);
    }

    public interface PageListener extends BaseListener {
        void onPageSelected(int index);
    }
}
