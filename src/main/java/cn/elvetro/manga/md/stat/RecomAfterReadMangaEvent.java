/*
 * Reports a "recom_after_read_manga" stat event; class_id is sent under "mid" and mid under
 * "item_mid".
 */
package cn.elvetro.manga.md.stat;

public class RecomAfterReadMangaEvent extends BaseEvent {
    public RecomAfterReadMangaEvent(int class_id, int mid) {
        putString("mid", String.valueOf(class_id));
        putString("item_mid", String.valueOf(mid));
    }

    @Override
    public String getName() {
        return "recom_after_read_manga";
    }
}
