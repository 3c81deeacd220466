// Stand-in for the desugar runtime that the Android build tools add to an app: its printStackTrace.
package com.google.devtools.build.android.desugar.runtime;

public final class ThrowableExtension {
    public static void printStackTrace(Throwable throwable) {
        throwable.printStackTrace();
    }
}
