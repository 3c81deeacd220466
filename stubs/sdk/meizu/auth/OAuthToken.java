// Stand-in for the Flyme (Meizu) OAuth SDK's OAuthToken, missing from the facade in sdk/meizu/auth
// (the SDK is not served by any registry): the token fields of an implicit-grant reply, kept as a
// map like OAuthError keeps its fields.
package sdk.meizu.auth;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.LinkedHashMap;

public class OAuthToken implements Parcelable {

	private final HashMap<String, String> params;

	private OAuthToken(HashMap<String, String> params) {
		this.params = params;
	}

	/** params holds the reply's fields: access_token, token_type, expires_in, scope... */
	public static OAuthToken fromMap(HashMap<String, String> params) {
		return new OAuthToken(new LinkedHashMap<String, String>(params));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeMap(params);
	}

	public static final Creator<OAuthToken> CREATOR = new Creator<OAuthToken>() {
		@Override
		public OAuthToken createFromParcel(Parcel source) {
			HashMap<String, String> map = new LinkedHashMap<String, String>();
			source.readMap(map, OAuthToken.class.getClassLoader());
			return new OAuthToken(map);
		}

		@Override
		public OAuthToken[] newArray(int size) {
			return new OAuthToken[size];
		}
	};
}
