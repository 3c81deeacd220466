// Stand-in for the desugar runtime's printStackTrace under the shortened name the code calls it by.
package com.google.a.a.a.a.a;

public final class a_2 {
    public static void a(Throwable throwable) {
        throwable.printStackTrace();
    }
}
