/*
 * A header row. matches tells whether two rows are the same header by comparing only titleRes,
 * while equals compares all eight fields, so a change in any of them shows up.
 */
package cn.elvetro.manga.md.model.items;

import cn.elvetro.manga.md.image.ObjectUtil;

public class TitleItem implements Matchable {
	public int titleRes;
	public String linkParam;
	public boolean showMore;
	public int moreTextRes;
	public int linkType;
	public boolean hidden;
	public boolean expanded;
	public boolean selectable;

	@Override
	public boolean matches(Object other) {
		if (this == other) return true;
		// Uses instanceof, so a subclass instance can match while equals, which needs the exact
		// class, still fails.
		if (other == null || !(other instanceof TitleItem)) return false;
		// Two headers with the same titleRes but different linkParam match, yet are not equal.
		return ((TitleItem)other).titleRes == this.titleRes;
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) return true;
		if (other == null || other.getClass() != getClass()) return false;
		final TitleItem itemState = (TitleItem)other;
		// ObjectUtil.equal boxes the primitives. linkParam is the only field that can be null, and
		// two nulls count as equal.
		return ObjectUtil.equal(titleRes,itemState.titleRes)
				&& ObjectUtil.equal(showMore,itemState.showMore)
				&& ObjectUtil.equal(moreTextRes,itemState.moreTextRes)
				&& ObjectUtil.equal(linkType,itemState.linkType)
				&& ObjectUtil.equal(linkParam,itemState.linkParam)
				&& ObjectUtil.equal(hidden,itemState.hidden)
				&& ObjectUtil.equal(expanded,itemState.expanded)
				&& ObjectUtil.equal(selectable,itemState.selectable);
	}
}
