/*
 * Pairs a public boolean flag with a public int count.
 */
package cn.elvetro.manga.md.model.order;

public class FlagCount {
	public boolean flag;
	public int count;

	public FlagCount(boolean flag, int count) {
		this.flag = flag;
		this.count = count;
	}
}
