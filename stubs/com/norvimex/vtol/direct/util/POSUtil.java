/* Stand-in for the POS framework's class of the same name (the host program is not here): only the members the connector calls. */
package com.norvimex.vtol.direct.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class POSUtil {
	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	/** Uppercase hex, two digits a byte; null for null. */
	public static String getAscToHex(byte[] data) {
		if (data == null)
			return null;
		StringBuilder hex = new StringBuilder(data.length * 2);
		for (int i = 0; i < data.length; i++)
			hex.append(HEX[(data[i] >> 4) & 0xF]).append(HEX[data[i] & 0xF]);
		return hex.toString();
	}

	/** The value after the first occurrence of the tag: one length char, then that many chars; "" when absent. */
	public static String getTLV(byte[] tag, String data) {
		int start = data.indexOf(EncodingUtils.getStringIso8859(tag));
		if (start < 0 || start + tag.length >= data.length())
			return "";
		int from = start + tag.length + 1;
		int to = Math.min(data.length(), from + data.charAt(start + tag.length));
		return data.substring(from, to);
	}

	/** The chars after the first startTag up to the next endTag (its first char is the length); "" when absent. */
	public static String getTLVEncryption(byte[] startTag, byte[] endTag, String data) {
		int start = data.indexOf(EncodingUtils.getStringIso8859(startTag));
		if (start < 0)
			return "";
		start += startTag.length;
		int end = data.indexOf(EncodingUtils.getStringIso8859(endTag), start);
		return end < 0 ? data.substring(start) : data.substring(start, end);
	}

	/** Unsigned big-endian binary value. */
	public static int getAscToInt(byte[] data) {
		return (int) getAscToLong(data);
	}

	public static long getAscToLong(byte[] data) {
		long value = 0;
		for (int i = 0; i < data.length; i++)
			value = (value << 8) | (data[i] & 0xFF);
		return value;
	}

	/** Keeps the first six and last four digits of a card number for logs. */
	public static String enmascaraAccount(String account) {
		if (account == null || account.length() <= 10)
			return account;
		StringBuilder masked = new StringBuilder(account.substring(0, 6));
		for (int i = 10; i < account.length(); i++)
			masked.append('*');
		return masked.append(account.substring(account.length() - 4)).toString();
	}

	public static String GetDateFormat(String pattern) {
		return new SimpleDateFormat(pattern).format(new Date());
	}
}
