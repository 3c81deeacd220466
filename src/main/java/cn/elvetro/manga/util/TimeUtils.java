package cn.elvetro.manga.util;

import android.content.Context;
import android.text.format.DateUtils;

import java.util.Calendar;
import java.util.Date;

/**
 * Day arithmetic and relative times for lists.
 */
public class TimeUtils {

    /**
     * Calendar days from the day of {@code second} to the day of {@code first} in the local zone:
     * 0 on the same day, 1 when {@code first} falls on the next day, negative when earlier.
     */
    public static int compareDays(long first, long second) {
        return (int) (dayNumber(first) - dayNumber(second));
    }

    private static long dayNumber(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        long local = millis + calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET);
        return Math.floorDiv(local, DateUtils.DAY_IN_MILLIS);
    }

    /**
     * "3分钟前", "昨天" and the like, relative to now; null gives an empty string.
     */
    public static String formatRelativeTime(Context context, Date date) {
        if (date == null) {
            return "";
        }
        return DateUtils.getRelativeTimeSpanString(date.getTime(), System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS).toString();
    }
}
