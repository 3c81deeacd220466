/*
 * Tags an object as a Comment or Article target; the type is fixed at construction.
 */
package cn.elvetro.manga.md.model.order;

public class Target {
	public enum TargetType {
		Comment,
		Article
	}

	private TargetType type;

	public Target(TargetType type) {
		this.type = type;
	}

	public TargetType getType() {
		return this.type;
	}
}
