/*
 * Declares an empty public class with no fields or methods.
 */
package cn.elvetro.manga.ui;

public class PlaceholderView {
}
