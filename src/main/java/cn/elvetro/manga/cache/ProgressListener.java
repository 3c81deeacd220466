package cn.elvetro.manga.cache;

/**
 * Told how a chapter index was obtained: source 1 loaded, 2 failed, with the time it took in ms.
 */
public interface ProgressListener {
	void onProgress(int source, long ms);
}
