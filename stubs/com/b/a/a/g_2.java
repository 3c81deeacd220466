// Stand-in for the APK channel reader, under the shortened name the code uses (not served by any
// registry). The package carries no channel block here, so it returns the default it is given and
// the caller falls back to the manifest's meta-data.
package com.b.a.a;

import android.content.Context;

public final class g_2 {
    /** getChannel(context, defaultChannel) */
    public static String a(Context context, String defaultChannel) {
        return defaultChannel;
    }
}
