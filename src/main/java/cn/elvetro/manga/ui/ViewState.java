/*
 * Keeps reader view flags in public static fields shared by the whole process; its single instance
 * adds synchronized access to shownNext only.
 */
package cn.elvetro.manga.ui;

public class ViewState
{
	public static boolean shownPrev = false;
	public static boolean shownNext = false;
	public static boolean dualPage = false;
	public static boolean rotated = false;
	static ViewState instance = new ViewState();
	
	private ViewState() {
		
	}
	
	public static ViewState getInstance() {
		return instance;
	}
	
	public synchronized void setShownNext(boolean shown) {
		shownNext = shown;
	}
	
	public synchronized boolean isShownNext() {
		return shownNext;
	}
}
