/* Stand-in for the POS framework's class of the same name (the host program is not here): only the members the connector calls. */
package com.norvimex.bridge.bcore.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class DecimalNumber {
	public static final DecimalNumber HUNDRED = new DecimalNumber("100", 0);

	private final BigDecimal value;

	public DecimalNumber(String value, int scale) {
		this(new BigDecimal(value).setScale(scale, RoundingMode.HALF_UP));
	}

	private DecimalNumber(BigDecimal value) {
		this.value = value;
	}

	/** Keeps this number's scale: "12345" (scale 2) / 100 gives "123.45". */
	public DecimalNumber div(DecimalNumber divisor) {
		return new DecimalNumber(value.divide(divisor.value, value.scale(), RoundingMode.HALF_UP));
	}

	public String toString() {
		return value.toPlainString();
	}
}
