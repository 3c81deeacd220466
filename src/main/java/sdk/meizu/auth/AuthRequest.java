/*
 * Holds an OAuth client's id and redirect URI, passes the request between Android components as
 * Intent extras, and builds the authorize and auto-login URLs. fillIntent and
 * fillIntentWithAutoLogin write the extras that fromIntent reads back, so the key strings must
 * match on both sides. authorizeUrl and autoLoginUrl are each built once and then cached. Fields
 * changed after the first build, such as a scope set by fillIntent, do not reach a URL already
 * cached.
 */
package sdk.meizu.auth;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

public class AuthRequest {
	
	private String clientId;
	private String redirectUri;

	// cache
	private String cachedAuthorizeUrl;
	private String cachedAutoLoginUrl;

	private AuthType authType;
	private String scope;
	private String autoLoginCode;
	
    public AuthRequest(String clientId, String redirectUri) {
		// The public form starts with no auth type and an empty scope and auto-login code, so
		// hasAutoLoginCode returns false.
		this(clientId, redirectUri, null, "","");
	}
    
    private AuthRequest(String clientId, String redirectUri, AuthType authType, String scope,String autoLoginCode) {
        this.clientId = clientId;
        this.redirectUri = redirectUri;
        this.authType = authType;
        this.scope = scope;
        this.autoLoginCode = autoLoginCode;
    }

    /**
     * Any missing extra becomes null; the auth type is also null when its extra is absent or names
     * no AuthType constant.
     */
    public static AuthRequest fromIntent(Intent intent) {
        String clientId = intent.getStringExtra("client_id");
        String redirectUri = intent.getStringExtra("redirect_uri");
        String scope = intent.getStringExtra("scope");
        String autoLoginCode = intent.getStringExtra("autoLoginCode");
        AuthType authType = AuthType.fromIntent(intent);
        return new AuthRequest(clientId, redirectUri, authType, scope,autoLoginCode);
    }

    public String getClientId() {
        return clientId;
    }

    /**
     * Stores the scope on this object as well; the auth type only goes into the intent, by
     * constant name.
     */
    public void fillIntent(Intent intent, AuthType authType, String scope) {
    	this.scope = scope;
        intent.putExtra("client_id", clientId);
        intent.putExtra("redirect_uri", redirectUri);
        intent.putExtra("scope", this.scope);
        authType.writeToIntent(intent);
    }

    public void fillIntentWithAutoLogin(Intent intent, AuthType authType, String scope,String autoLoginCode) {
       fillIntent(intent,authType,scope);
       intent.putExtra("autoLoginCode", autoLoginCode);
    }


    public String getRedirectUri() {
        return redirectUri;
    }
    
    public AuthType getAuthType() {
        return authType;
    }
    
    /**
     * Both null and "" count as absent.
     */
    public boolean hasAutoLoginCode(){
    	return !TextUtils.isEmpty(autoLoginCode);
    }

    /**
     * response_type comes from the enum's value, so AUTH_CODE gives "code" and IMPLICT gives
     * "token".
     */
    public String authorizeUrl() {
        if (cachedAuthorizeUrl == null) {
            cachedAuthorizeUrl = Uri.parse("https://open-api.flyme.cn/oauth/authorize").buildUpon()
                    .appendQueryParameter("response_type", authType.getValue())
                    .appendQueryParameter("redirect_uri", redirectUri)
                    .appendQueryParameter("scope", scope)
                    .appendQueryParameter("client_id", clientId)
                    .build().toString();
        }
        return cachedAuthorizeUrl;
    }
    
    /**
     * The whole authorize URL is nested as the redirect_url query value; appendQueryParameter
     * percent-encodes it, so its own '?' and '&' do not split the outer query.
     */
    public String autoLoginUrl(){
    	if (cachedAutoLoginUrl == null) {
            cachedAutoLoginUrl = Uri.parse("https://open-api.flyme.cn/oauth/autoLoginByCode.do").buildUpon()
                    .appendQueryParameter("autoLoginCode", autoLoginCode)
                    .appendQueryParameter("redirect_url", authorizeUrl())
                    .build().toString();
        }
        return cachedAutoLoginUrl;
    }



}
