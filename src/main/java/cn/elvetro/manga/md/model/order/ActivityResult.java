/*
 * Carries the request code, result code and Intent of an activity result together in one object.
 */
package cn.elvetro.manga.md.model.order;

import android.content.Intent;

public class ActivityResult {
	public int requestCode;
	public int resultCode;
	public Intent data;
	
	public ActivityResult(int requestCode, int resultCode, Intent data) {
		this.requestCode = requestCode;
		this.resultCode = resultCode;
		this.data = data;
	}
}
