// Stand-in for the leak watcher's entry point (LeakCanary's LeakCanary class), under the shortened
// name the code uses; the startup hook is not wanted here. This process is never the analyzer's,
// and the watcher it hands back watches nothing.
package com.d.a;

import android.app.Application;
import android.content.Context;

public final class a_2 {
    /** isInAnalyzerProcess */
    public static boolean a(Context context) {
        return false;
    }

    /** install */
    public static b_2 a(Application application) {
        return new b_2();
    }
}
