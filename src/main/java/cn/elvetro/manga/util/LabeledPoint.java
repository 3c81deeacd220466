package cn.elvetro.manga.util;

/**
 * An IntPoint that also carries an index and a text label.
 */
public class LabeledPoint extends IntPoint {
	public int index;
	public String label;
}
