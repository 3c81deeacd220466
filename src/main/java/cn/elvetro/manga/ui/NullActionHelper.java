/*
 * Offers a run method whose body is empty, so calling it does nothing.
 */
package cn.elvetro.manga.ui;

public class NullActionHelper {
	public void run() {
	}
}
