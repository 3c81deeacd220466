/*
 * Wraps a single SystemMessage, which stays null when the no-argument constructor is used.
 */
package cn.elvetro.manga.md.model.order;

import cn.elvetro.manga.md.db.sys_msg.SystemMessage;

public class MessageHolder {
	public SystemMessage message;

	public MessageHolder() {
	}
	
	public MessageHolder(SystemMessage message) {
		this.message = message;
	}
}
