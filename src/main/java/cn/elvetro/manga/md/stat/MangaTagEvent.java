/*
 * Reports a "manga_tag" stat event with the manga id and the tag.
 */
package cn.elvetro.manga.md.stat;

public class MangaTagEvent extends BaseEvent {
    public MangaTagEvent(int mid, String tag) {
        putString("mid", Integer.toString(mid));
        putString("tag", tag);
    }

    @Override
    public String getName() {
        return "manga_tag";
    }
}
