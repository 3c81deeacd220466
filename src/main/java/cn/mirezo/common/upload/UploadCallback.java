package cn.mirezo.common.upload;

/** Told each time an upload changes state (UploadEntity.notifyCallback). */
public interface UploadCallback {
	void onStateChanged(UploadEntity entity);
}
