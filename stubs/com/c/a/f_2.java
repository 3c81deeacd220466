// Stand-in for the logger's entry point, under the shortened name the code uses (a startup hook not
// wanted here): adding an adapter does nothing.
package com.c.a;

public final class f_2 {
    /** addLogAdapter */
    public static void a(a_2 adapter) {
    }
}
