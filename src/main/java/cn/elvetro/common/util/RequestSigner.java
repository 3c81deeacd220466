/*
 * Builds the input string for the native signer from the signature field, fixed character pieces,
 * a string resource and the sum of days and kid, then returns the native signature.
 */
package cn.elvetro.common.util;

import android.content.Context;

import cn.elvetro.wbk.ui.R;

public class RequestSigner {
	public static String buildSignature(Context context, int days, String signField, int kid) {
		StringBuilder signParams;
		char[] sa = { 'e', (char)(((char)'o') + Math.ceil(Math.E)), (char)(((char)'o') + Math.ceil(Math.E)), 'o', (char)(((char)'o') + Math.ceil(Math.E)) };

		signParams = new StringBuilder(signField);
		
		// Taken from BukaUtil's simple name, so renaming that class changes every signature.
		String va = BukaUtil.class.getSimpleName().substring(0, 4).toLowerCase();
		String vb = context.getString(R.string.VforVendetta);
		String va2vb = (char)(vb.charAt(0) + Math.pow(2, 5)) + "ip";
		
		signParams.append(sa);
		signParams.insert(0, va);
		signParams.insert(4, va2vb);
		// This runs after the insert at 4, so the number lands before the earlier inserted text;
		// days and kid are added as ints first, e.g. 3 and 5 insert 8.
		signParams.insert(4, days + kid);
		
		String sign = BukaUtil.sign(signParams.toString());
		
		return sign;
	}
}
