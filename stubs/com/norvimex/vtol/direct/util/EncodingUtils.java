/* Stand-in for the POS framework's class of the same name (the host program is not here): only the members the connector calls. */
package com.norvimex.vtol.direct.util;

import java.nio.charset.StandardCharsets;

/** One byte to one char and back (ISO-8859-1). */
public class EncodingUtils {
	public static byte[] getBytesIso8859(String text) {
		return text.getBytes(StandardCharsets.ISO_8859_1);
	}

	public static String getStringIso8859(byte[] bytes) {
		return new String(bytes, StandardCharsets.ISO_8859_1);
	}

	public static String getStringIso8859(byte[] bytes, int offset, int length) {
		return new String(bytes, offset, length, StandardCharsets.ISO_8859_1);
	}
}
