// Stand-in for the logger's Android log adapter, under the shortened name the code uses (a startup
// hook not wanted here).
package com.c.a;

public class a_2 {
}
