/*
 * Describes one picture by id, file path, thumbnail path, name and modification time, and can be
 * passed on either as Serializable or as Parcelable.
 */
package cn.elvetro.manga.md.model.album;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * A picture of the media store, as AlbumLoader reads it.
 */
public class ImageItem implements Serializable, Parcelable {
	public String id;
	public String path;
	public String thumbnailPath;
	public String name;
	public long dateModified;

	public ImageItem() {
	}

	/**
	 * Reads the fields in exactly the order writeToParcel writes them, so a new field must be
	 * added to both in step or the values shift.
	 */
	protected ImageItem(Parcel in) {
		id = in.readString();
		path = in.readString();
		thumbnailPath = in.readString();
		name = in.readString();
		dateModified = in.readLong();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(path);
		dest.writeString(thumbnailPath);
		dest.writeString(name);
		dest.writeLong(dateModified);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<ImageItem> CREATOR = new Creator<ImageItem>() {
		@Override
		public ImageItem createFromParcel(Parcel in) {
			return new ImageItem(in);
		}

		@Override
		public ImageItem[] newArray(int size) {
			return new ImageItem[size];
		}
	};
}
