/*
 * Reports an "activity_create" stat event carrying only the given activity name.
 */
package cn.elvetro.manga.md.stat;

public class ActivityCreateEvent extends BaseEvent {
    public ActivityCreateEvent(String name) {
        putString("name", name);
    }

    @Override
    public String getName() {
        return "activity_create";
    }
}
