/*
 * Reports a "page" stat event with the page name and its duration as a decimal string.
 */
package cn.elvetro.manga.md.stat;

public class PageEvent extends BaseEvent {
    public PageEvent(String name, long duration) {
        putString("name", name);
        putString("duration", Long.toString(duration));
    }

    @Override
    public String getName() {
        return "page";
    }
}
