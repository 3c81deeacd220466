/*
 * Gives each stat event the name it is reported under.
 */
package cn.elvetro.manga.md.stat;

public interface Event {
    String getName();
}
