/*
 * Carries one recommended manga and can be passed between Android components in a Parcel.
 */
package cn.elvetro.manga.logic;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A manga recommended with an article (RecommendResponse "mangas").
 */
public class RecomManga implements Parcelable {
	public int mid;
	public String name = "";
	public String author = "";
	public String logo = "";

	/**
	 * Used by CREATOR, which sets the fields after construction.
	 */
	public RecomManga() {
	}

	public RecomManga(int mid, String name, String author, String logo) {
		this.mid = mid;
		this.name = name;
		this.author = author;
		this.logo = logo;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order (mid, name, author, logo) must match the read order in createFromParcel,
		// or the fields are read back wrongly.
		dest.writeInt(mid);
		dest.writeString(name);
		dest.writeString(author);
		dest.writeString(logo);
	}

	public static final Parcelable.Creator<RecomManga> CREATOR = new Parcelable.Creator<RecomManga>() {
		@Override
		public RecomManga createFromParcel(Parcel source) {
			RecomManga manga = new RecomManga();
			manga.mid = source.readInt();
			// readString returns null where null was written, so these fields can be null after
			// unparceling despite their "" defaults.
			manga.name = source.readString();
			manga.author = source.readString();
			manga.logo = source.readString();
			return manga;
		}

		@Override
		public RecomManga[] newArray(int size) {
			return new RecomManga[size];
		}
	};
}
