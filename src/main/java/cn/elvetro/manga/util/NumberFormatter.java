/*
 * Formats a double to a fixed number of decimals with DecimalFormat, then trims trailing zeros;
 * formatOneDecimal(3.04) gives 3.
 */
package cn.elvetro.manga.util;

import java.text.DecimalFormat;

public class NumberFormatter {
	public static String formatOneDecimal(double f) {
		return formatNumber(f, "0.0");
	}

	public static String formatTwoDecimals(double f) {
		return formatNumber(f, "0.00");
	}
	
	public static String formatNumber(double f, String fmt) {
		// The number stays unformatted if DecimalFormat throws ArithmeticException.
		String num = String.valueOf(f);
		DecimalFormat df = new DecimalFormat(fmt);
		try {
		 num = df.format(f);
		} catch(ArithmeticException e) {
		}

		// drop trailing zeros
		// eg
		// 9.50 = 9.5
		// 9.00 = 9
		num = num.replaceAll("(\\.\\d)0$", "$1").replaceAll("\\.0$", "");
		return num;
	}	
}
