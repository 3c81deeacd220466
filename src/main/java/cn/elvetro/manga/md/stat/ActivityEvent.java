/*
 * Reports an "activity" stat event with the activity name and its duration as a decimal string.
 */
package cn.elvetro.manga.md.stat;

public class ActivityEvent extends BaseEvent {
    public ActivityEvent(String name, long duration) {
        putString("name", name);
        putString("duration", Long.toString(duration));
    }

    @Override
    public String getName() {
        return "activity";
    }
}
