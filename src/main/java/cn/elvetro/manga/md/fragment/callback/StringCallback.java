/*
 * Callback interface that hands a single String to accept.
 */
package cn.elvetro.manga.md.fragment.callback;

public interface StringCallback {
    void accept(String value);
}
