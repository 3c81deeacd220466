package cn.elvetro.manga.util;

import android.content.Context;

import cn.elvetro.wbk.ui.R;

public class DurationFormatter {

    /**
     * duration is in seconds. Values up to 60 are shown as seconds only, e.g. 45 gives 45 seconds.
     * For exact minutes, e.g. 120, the arguments are 2 and 0. For 125 they are 2 and 5.
     */
    public static String formatDuration(Context context, int duration) {
        int min = duration / 60;
        int sec = duration % 60;

        String s;
        if (duration <= 60) {
            s = context.getString(R.string.n_second, duration);
        } else {
            if (sec == 0) {
                s = context.getString(R.string.m_minute_n_second, min, 0);
            } else {
                s = context.getString(R.string.m_minute_n_second, min, sec);
            }
        }

        return s;
    }

}
