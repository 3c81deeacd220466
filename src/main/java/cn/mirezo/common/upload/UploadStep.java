/*
 * Wraps one upload action: run() transmits the entity, then calls execute(), and passes any
 * IOException to onError.
 */
package cn.mirezo.common.upload;

import java.io.IOException;

public abstract class UploadStep {

	protected UploadEntity entity;

	public UploadStep(UploadEntity entity) {
		this.entity = entity;
	}

	public final void run() {
		try {
			// keeps the IOException handler valid for the compiler
			if (false) {
				throw (IOException) null;
			}
			// execute() runs only if transmit() returns without throwing.
			entity.transmit();
			execute();
		} catch (IOException e) {
			onError(e);
		}
	}

	protected abstract void execute();

	protected abstract void onError(IOException io);

}
