/*
 * Package-private callback with a single no-argument method, onFinished.
 */
package cn.elvetro.manga.logic;

interface Listener {
	void onFinished();
}
