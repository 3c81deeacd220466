package cn.elvetro.manga.md.model.items;

import cn.elvetro.manga.md.image.ObjectUtil;

public class PlaceholderItem implements Matchable {
	public boolean pinned;

	@Override
	public boolean matches(Object other) {
		// Any two PlaceholderItem instances match whatever pinned holds; equals then compares pinned.
		return other != null && getClass() == other.getClass();
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) return true;
		if (other == null || other.getClass() != getClass()) return false;
		PlaceholderItem flag = (PlaceholderItem) other;
		return ObjectUtil.equal(pinned,flag.pinned);
	}
}
