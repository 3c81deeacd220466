/*
 * Declares matches, a looser test than equals that implementers define.
 */
package cn.elvetro.manga.md.model.items;

public interface Matchable {
	public boolean matches(Object other);
}
