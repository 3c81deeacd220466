/*
 * Pairs a sort value with its display label, as parsed from search replies.
 */
package cn.elvetro.manga.logic;

public class SortOption {
	public int value;
	public String label;

	public SortOption(int value, String label) {
		this.value = value;
		this.label = label;
	}
}
