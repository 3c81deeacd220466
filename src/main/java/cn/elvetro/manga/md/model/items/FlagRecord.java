package cn.elvetro.manga.md.model.items;

import cn.elvetro.manga.md.image.ObjectUtil;

public class FlagRecord implements Matchable {
	public boolean pinned;

	@Override
	public boolean matches(Object other) {
		// Any two FlagRecord instances match whatever pinned holds; equals then compares pinned.
		return other != null && getClass() == other.getClass();
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) return true;
		if (other == null || other.getClass() != getClass()) return false;
		FlagRecord flag = (FlagRecord) other;
		return ObjectUtil.equal(pinned,flag.pinned);
	}
}
