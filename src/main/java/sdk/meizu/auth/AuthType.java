/*
 * Lists the two OAuth response types, each with the value sent as response_type. Intents carry the
 * constant's name under "auth_type", not that value.
 */
package sdk.meizu.auth;

import android.content.Intent;
import android.util.Log;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

public enum  AuthType {

	AUTH_CODE("code"),IMPLICT("token");
	
	String value;
	private AuthType(String value){
		this.value = value;
	}
	
	private static final String TAG = AuthType.class.getSimpleName();

	/**
	 * Returns null when the extra is missing, and also when it names no constant, which is logged.
	 */
	public static AuthType fromIntent(Intent intent) {
        String authType = intent.getStringExtra("auth_type");
        AuthType type = null;
        try {
        	if (authType != null) {
        		type = AuthType.valueOf(authType);
        	}
		} catch (IllegalArgumentException e) {
			 Log.e(TAG, e.getMessage());
			 ThrowableExtension.printStackTrace(e);
		}
        
        return type;
    }

    public String getValue() {
        return value;
    }

    public void writeToIntent(Intent intent) {
        intent.putExtra("auth_type", name());
    }
    
}
