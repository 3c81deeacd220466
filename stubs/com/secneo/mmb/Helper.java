// Stand-in for the SecNeo packer's start hook of the China Mobile MM channel (not served by any
// registry). The app is not packed here, so there is nothing to install.
package com.secneo.mmb;

import android.app.Application;

public final class Helper {
    public static void install(Application application) {
    }
}
