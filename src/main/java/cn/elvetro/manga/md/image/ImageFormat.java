package cn.elvetro.manga.md.image;

/**
 * Picture file formats told apart by their first bytes, each with its MIME type.
 */
public enum ImageFormat {
	JPEG("image/jpeg"),
	PNG("image/png"),
	GIF("image/gif"),
	WEBP("image/webp"),
	BMP("image/bmp");

	private final String mimeType;

	ImageFormat(String mimeType) {
		this.mimeType = mimeType;
	}

	public String getMimeType() {
		return mimeType;
	}
}
