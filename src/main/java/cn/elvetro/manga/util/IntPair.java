/*
 * Mutable pair of ints; the no-argument constructor leaves both zero.
 */
package cn.elvetro.manga.util;

public class IntPair {
    public int first;
    public int second;

    public IntPair() {

    }

    public IntPair(int k, int v) {
        first = k;
        second = v;
    }
}
