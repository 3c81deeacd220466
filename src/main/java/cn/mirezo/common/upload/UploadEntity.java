/*
 * Base for one upload job. It holds the target URL, form parameters, the file, per-file parameter
 * lists, a retry count, a busy flag and a status string starting at WAIT. Subclasses define how it
 * prepares, transmits and starts, and notifyCallback hands the entity to its callback.
 */
package cn.mirezo.common.upload;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class UploadEntity {

	private UploadCallback callback;
	public String uploadUrl;
	public Map<String, String> params;
	public String filePath;
	public String fileName;
	public Map<String, List<String>> fileParams;
	public int retries;
	public AtomicBoolean busy;
	public String status; // 当前状态

	public UploadEntity(UploadCallback callback) {
		status = "WAIT";
		busy = new AtomicBoolean();
		this.callback = callback;
		System.out.println("alex startUPload File Aentity construtor");
		// prepare() runs before params and fileParams are created, so it sees both as null, and
		// any maps it assigns are replaced.
		prepare();
		params = new HashMap<String, String>();
		fileParams = new HashMap<String, List<String>>();
	}

	public final void notifyCallback() {
		if (callback != null) {
			callback.onStateChanged(this);
		}
	}

	public abstract String getType();

	protected abstract void prepare();

	protected abstract void transmit();

	public abstract void start();

}
