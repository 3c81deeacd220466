/*
 * Reports a "main_schedule" stat event with the weekday and manga id as decimal strings.
 */
package cn.elvetro.manga.md.stat;

public class MainScheduleEvent extends BaseEvent {
    /**
     * @param day 周几
     * @param mid 漫画id
     */
    public MainScheduleEvent(int day, int mid) {
        putInt("day", day);
        putInt("mid", mid);
    }

    @Override
    public String getName() {
        return "main_schedule";
    }
}
