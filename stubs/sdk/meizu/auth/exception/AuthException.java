// Stand-in for the Flyme (Meizu) OAuth SDK's AuthException (the SDK is not served by any registry).
package sdk.meizu.auth.exception;

public class AuthException extends Exception {
	public AuthException(String message) {
		super(message);
	}
}
