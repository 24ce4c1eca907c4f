/* Stand-in for the POS framework's class of the same name (the host program is not here): only the members the connector calls. */
package com.norvimex.vtol.direct.entities;

/** Packed BCD: "240131" gives 0x24 0x01 0x31; an odd count of digits gets a leading 0. */
public class Pack {
	private final String digits;

	public Pack(String digits) {
		this.digits = digits.length() % 2 == 0 ? digits : "0" + digits;
	}

	public Pack(int value) {
		this(String.valueOf(value));
	}

	public byte[] writeValue() {
		byte[] packed = new byte[digits.length() / 2];
		for (int i = 0; i < packed.length; i++)
			packed[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
		return packed;
	}
}
