/*
 * Holds an OAuth error type and description, built from a redirect URI's query, a map, or a
 * Parcel. writeToParcel and CREATOR both use a map keyed "error_type" and "error_description", so
 * those keys must match the map constructor. Absent keys or parameters leave the fields null.
 */
package sdk.meizu.auth;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.LinkedHashMap;

public class OAuthError implements Parcelable {

	private String errorType;
	private String errorDescription;

	protected OAuthError(String errorType, String errorDescription) {
		this.errorType = errorType;
		this.errorDescription = errorDescription;
	}

	protected OAuthError(HashMap<String,String> params) {
	       this(params.get("error_type"),params.get("error_description"));
	}

	public static OAuthError fromUri(Uri uri) {
		String errorType = uri.getQueryParameter("error_type");
		String errorDescription = uri.getQueryParameter("error_description");
		return new OAuthError(errorType, errorDescription);
	}

	public String getErrorType() {
		return errorType;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Written as one map rather than two strings, so CREATOR can read it back with readMap.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		HashMap<String, String> map = new LinkedHashMap<String, String>();
		map.put("error_type", errorType);
		map.put("error_description", errorDescription);
		dest.writeMap(map);
	}

	public static final Creator<OAuthError> CREATOR = new Creator<OAuthError>() {
		@Override
		public OAuthError createFromParcel(Parcel source) {
			HashMap<String, String> map = new LinkedHashMap<String, String>();
			source.readMap(map, OAuthError.class.getClassLoader());
			return new OAuthError(map);
		}

		@Override
		public OAuthError[] newArray(int size) {
			return new OAuthError[size];
		}
	};

}
