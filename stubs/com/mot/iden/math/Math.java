package com.mot.iden.math;

import java.math.BigDecimal;
import java.math.MathContext;

/**
 * Stand-in for the handset's decimal arithmetic: a working replacement that hands the sums to
 * java.math.BigDecimal and the functions to java.lang.Math.
 */
public final class Math {

	public static Float add(Float a, Float b) {
		return new Float(a.value.add(b.value));
	}

	public static Float subtract(Float a, Float b) {
		return new Float(a.value.subtract(b.value));
	}

	public static Float multiply(Float a, Float b) {
		return new Float(a.value.multiply(b.value));
	}

	public static Float divide(Float a, Float b) {
		return new Float(a.value.divide(b.value, MathContext.DECIMAL128));
	}

	public static Float abs(Float a) {
		return new Float(a.value.abs());
	}

	public static Float round(Float a) {
		return new Float(a.value.setScale(0, BigDecimal.ROUND_HALF_UP));
	}

	public static Float sin(Float a) {
		return of(java.lang.Math.sin(a.value.doubleValue()));
	}

	public static Float cos(Float a) {
		return of(java.lang.Math.cos(a.value.doubleValue()));
	}

	public static Float tan(Float a) {
		return of(java.lang.Math.tan(a.value.doubleValue()));
	}

	public static Float acos(Float a) {
		return of(java.lang.Math.acos(a.value.doubleValue()));
	}

	public static Float log(Float a) {
		return of(java.lang.Math.log(a.value.doubleValue()));
	}

	// NaN and infinity have no decimal form, so they throw NumberFormatException here
	private static Float of(double d) {
		return new Float(new BigDecimal(d));
	}
}
