/*
 * Reports a "click_notification" stat event with the title under "description"; a null title
 * becomes the text "null".
 */
package cn.elvetro.manga.md.stat;

public class ClickNotificationEvent extends BaseEvent {
    public ClickNotificationEvent(String title) {
        putString("description", String.valueOf(title));
    }

    @Override
    public String getName() {
        return "click_notification";
    }
}
