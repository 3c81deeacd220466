package cn.elvetro.manga.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Exact decimal arithmetic for prices: fen and milli-coin amounts turned into yuan and coins
 * without binary floating point errors.
 */
public class MathUtils {
	private static final int DEFAULT_SCALE = 10;

	public static double divide(double value, double divisor) {
		return divide(value, divisor, DEFAULT_SCALE);
	}

	public static double divide(double value, double divisor, int scale) {
		return BigDecimal.valueOf(value).divide(BigDecimal.valueOf(divisor), scale, RoundingMode.HALF_UP).doubleValue();
	}

	public static double multiply(double value, double factor) {
		return BigDecimal.valueOf(value).multiply(BigDecimal.valueOf(factor)).doubleValue();
	}
}
