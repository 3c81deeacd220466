package cn.elvetro.manga.logic;

/**
 * One entry of the reader's grid menu: the command id it reports, its label and its icon.
 */
public class ReaderMenuItem {
	public int id;
	public int name;
	public int icon;

	public ReaderMenuItem(int id, int name, int icon) {
		this.id = id;
		this.name = name;
		this.icon = icon;
	}
}
