package cn.elvetro.manga.md.model.items;

/**
 * The single row shown when the favourites page has neither recent reads nor favourites.
 */
public class EmptyItem implements Matchable {

	@Override
	public boolean matches(Object other) {
		return other != null && getClass() == other.getClass();
	}

	@Override
	public boolean equals(Object other) {
		return other != null && other.getClass() == getClass();
	}

	@Override
	public int hashCode() {
		return EmptyItem.class.hashCode();
	}
}
