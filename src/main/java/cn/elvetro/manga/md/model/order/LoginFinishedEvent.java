/*
 * Declares no state, so instances differ only by identity.
 */
package cn.elvetro.manga.md.model.order;

public class LoginFinishedEvent {
	public LoginFinishedEvent() {
	}
}
