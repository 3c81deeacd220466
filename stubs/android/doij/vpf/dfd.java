// Stand-in for an outside SDK's hooks that the start screen calls (android.doij.vpf.dfd, not served
// by any registry); they do nothing here.
package android.doij.vpf;

import android.app.Activity;

public final class dfd {
    public static void coeq(Activity activity) {
    }

    public static void c(Activity activity, int code) {
    }
}
