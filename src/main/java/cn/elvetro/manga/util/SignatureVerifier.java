/*
 * Checks a SHA1-with-RSA signature over the UTF-8 bytes of sourceData against an X.509-encoded RSA
 * public key, both given as default-flag Base64. Any failure, such as bad Base64, a malformed key
 * or a null argument, returns false instead of throwing.
 */
package cn.elvetro.manga.util;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

public class SignatureVerifier {
	public static boolean verifySignature(String sourceData, String signatureBase64,
			String publicKeyBase64){
		boolean verified;
		try{
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			byte[] publicKeyBytes =Base64
					.decode(publicKeyBase64, 0);
			PublicKey publicKey = keyFactory
					.generatePublic(new X509EncodedKeySpec(publicKeyBytes));
			Signature signature = Signature.getInstance("SHA1WithRSA");
			signature.initVerify(publicKey);
			signature.update(sourceData.getBytes("utf-8"));
			verified = signature.verify(Base64.decode(signatureBase64, 0));
		}catch(Exception e){
			verified = false;
		}
		return verified;
	}
}
