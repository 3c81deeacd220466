package cn.elvetro.manga.md.model.items;

import cn.elvetro.manga.md.image.ObjectUtil;

public class TitleItem implements Matchable {
	public int itemId;
	public String label;
	public boolean checked;
	public int level;
	public int rank;
	public boolean hidden;
	public boolean expanded;
	public boolean selectable;

	@Override
	public boolean matches(Object other) {
		if (this == other) return true;
		// Uses instanceof, so a subclass instance can match while equals, which needs the exact
		// class, still fails.
		if (other == null || !(other instanceof TitleItem)) return false;
		return ((TitleItem)other).itemId == this.itemId;
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) return true;
		if (other == null || other.getClass() != getClass()) return false;
		final TitleItem itemState = (TitleItem)other;
		return ObjectUtil.equal(itemId,itemState.itemId)
				&& ObjectUtil.equal(checked,itemState.checked)
				&& ObjectUtil.equal(level,itemState.level)
				&& ObjectUtil.equal(rank,itemState.rank)
				&& ObjectUtil.equal(label,itemState.label)
				&& ObjectUtil.equal(hidden,itemState.hidden)
				&& ObjectUtil.equal(expanded,itemState.expanded)
				&& ObjectUtil.equal(selectable,itemState.selectable);
	}
}
