/* Stand-in for the POS framework's class of the same name (the host program is not here): only the members the connector calls. */
package com.norvimex.vtol.direct.adapter;

public class POSSerialAdapter {
	/** Printable characters as they are, others as <XX> hex. */
	public static String logByte(String prefix, byte[] data) {
		StringBuilder text = new StringBuilder(prefix);
		for (int i = 0; i < data.length; i++) {
			int b = data[i] & 0xFF;
			if (b >= 0x20 && b < 0x7F)
				text.append((char) b);
			else
				text.append('<').append(Character.toUpperCase(Character.forDigit(b >> 4, 16)))
						.append(Character.toUpperCase(Character.forDigit(b & 0xF, 16))).append('>');
		}
		return text.toString();
	}
}
