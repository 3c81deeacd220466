/*
 * Parcelable summary of one manga entry. fromJson builds it from an API object, using defaults for
 * missing keys. writeToParcel and CREATOR move it between components. Both must handle the same
 * fields in the same order, or values land in the wrong fields.
 */
package cn.elvetro.manga.logic;

import android.os.Parcel;
import android.os.Parcelable;

import cn.elvetro.manga.util.ImagePathUtil;
import cn.elvetro.manga.util.JsonUtil;

import org.json.JSONObject;

public class MangaInfo implements Parcelable {
	public String logoPath;
	public String name;
	public String author;
	public String lastUp;
	public int finish;
	public int rate;
	public int mid;
	public int type;
	public int origin; // 0 for own items, 1 for outside items
	/**
	 * Starts as an empty string rather than null, so even an unfilled instance has a usable url.
	 */
	public String url = "";
	public int recentRead;

	public MangaInfo() {
	}

	public static MangaInfo fromJson(JSONObject obj) {
		MangaInfo manga = new MangaInfo();

		String logoName = JsonUtil.optString(obj, "logo", "");
		// The logodir value goes through ImagePathUtil.ensureTrailingSlash before the logo name is
		// joined to it.
		String logoDir = ImagePathUtil.ensureTrailingSlash(JsonUtil.optString(obj, "logodir", ""));
		manga.logoPath = ImagePathUtil.appendImageNameLowMemory(logoDir, logoName);

		manga.name = JsonUtil.optString(obj, "name", "");
		manga.author = JsonUtil.optString(obj, "author", "");
		manga.lastUp = JsonUtil.optString(obj, "lastup", "");
		// Missing keys yield 0 or "" instead of throwing, so a sparse object still gives a
		// complete item.
		manga.finish = JsonUtil.optInt(obj, "finish", 0);
		manga.rate = JsonUtil.optInt(obj, "rate", 0);
		manga.mid = JsonUtil.optInt(obj, "mid", 0);
		// origin is never read from JSON, so it keeps the int default 0.
		manga.type = JsonUtil.optInt(obj, "type", 0);
		manga.url = JsonUtil.optString(obj, "url", "");
		manga.recentRead = JsonUtil.optInt(obj, "recentread", 0);

		return manga;
	}

	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags apply.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(logoPath);
		dest.writeString(name);
		dest.writeString(author);
		dest.writeString(lastUp);
		dest.writeInt(finish);
		dest.writeInt(rate);
		dest.writeInt(mid);
		// origin is written before type; createFromParcel must read them in this same order.
		dest.writeInt(origin);
		dest.writeInt(type);
		dest.writeString(url);
		dest.writeInt(recentRead);
	}

	public static final Parcelable.Creator<MangaInfo> CREATOR = new Parcelable.Creator<MangaInfo>() {
		@Override
		public MangaInfo createFromParcel(Parcel source) {
			MangaInfo mangaInfo = new MangaInfo();
			mangaInfo.logoPath = source.readString();
			mangaInfo.name = source.readString();
			mangaInfo.author = source.readString();
			mangaInfo.lastUp = source.readString();
			mangaInfo.finish = source.readInt();
			mangaInfo.rate = source.readInt();
			mangaInfo.mid = source.readInt();
			// Mirrors the write order exactly; reading type before origin would swap the two
			// values without any error.
			mangaInfo.origin = source.readInt();
			mangaInfo.type = source.readInt();
			mangaInfo.url = source.readString();
			mangaInfo.recentRead = source.readInt();
			return mangaInfo;
		}

		@Override
		public MangaInfo[] newArray(int size) {
			return new MangaInfo[size];
		}
	};
}
