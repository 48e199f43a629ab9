package com.mot.iden.math;

import java.math.BigDecimal;

/**
 * Stand-in for the handset's decimal number class: a working replacement that keeps the value
 * as a java.math.BigDecimal. Only the members that the project calls are here.
 */
public final class Float {
	// decimals that toString prints at the most
	static int precision = 12;

	BigDecimal value;

	public Float(String text) {
		this.value = new BigDecimal(text.trim());
	}

	Float(BigDecimal value) {
		this.value = value;
	}

	public static void setPrecision(int decimals) {
		precision = decimals;
	}

	public static Float multiply(Float a, Float b) {
		return Math.multiply(a, b);
	}

	public static Float divide(Float a, Float b) {
		return Math.divide(a, b);
	}

	/**
	 * Plain decimal digits with no exponent, rounded to the set precision, without trailing
	 * zeros or a bare point: 25.000 prints as "25".
	 */
	public String toString() {
		return this.value.setScale(precision, BigDecimal.ROUND_HALF_UP).stripTrailingZeros().toPlainString();
	}
}
