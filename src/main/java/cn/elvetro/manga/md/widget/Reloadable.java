/*
 * Serializable contract for objects that can reload their data or clear it.
 */
package cn.elvetro.manga.md.widget;

import java.io.Serializable;

public interface Reloadable extends Serializable {
    void reload();

    void clearData();
}
