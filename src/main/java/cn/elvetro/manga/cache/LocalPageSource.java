package cn.elvetro.manga.cache;

/**
 * The pages of one local chapter: a folder of pictures, a zip or rar, a .buka pack or a downloaded
 * folder. readPage opens path and returns 0 on success or an error status.
 */
interface LocalPageSource {
	/** Lowercase endings of the files taken as pictures. */
	String[] IMAGE_EXTENSIONS = { ".jpg", ".jpeg", ".png", ".bmp", ".gif", ".webp" };

	int findPage(String name);

	int readPage(String path, int readMode, int splitMode);

	PageResult getPage(int index);

	void close();

	String getPath();

	int getCount();
}
