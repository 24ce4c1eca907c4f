/*
 * Converts pinpad bytes to and from hex text and parses pinpad and authorizer responses into tag
 * tables. parsePinPadResponseC53Fields strips a marker and status, reads six C1 fields and then E1
 * and E2 blocks. It passes those blocks to parseParameterE1 and parseParameterE2, which walk fixed
 * tag lists through addTagToTable; parseParameterCAResponse accepts tags in any order. The shared
 * Hashtable keeps each EMV tag as tag plus length plus value, and getTagValue and
 * replaceE2TagValue read that layout back. getToken and evaluateVtolResponse read length-prefixed
 * tokens to set flags on a PinpadDTO.
 */
package com.norvimex.pinpadConnector.util;

import com.norvimex.pinpadConnector.PinpadConstant;
import com.norvimex.pinpadConnector.dto.PinpadDTO;
import com.norvimex.vtol.direct.util.EncodingUtils;
import com.norvimex.vtol.direct.util.POSUtil;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class PinpadUtil {

	private static Logger logger = Logger.getLogger(PinpadUtil.class);

	/**
	 * Writes two uppercase hex characters per byte; the masking maps negative bytes into 0..255.
	 * The a / 10 * 7 term adds 7 only for nibbles 10 to 15, lifting them from '9'+1 to 'A'. For
	 * example, byte -1 becomes 255, so a = b = 15 and 15 + 48 + 7 = 70, giving "FF".
	 */
	public static String getAscToHex(byte[] data) {
		byte[] retorno = new byte[data.length * 2];
		for (int i = 0; i < data.length; i++) {
			int valor = data[i];
			valor = valor < 0 ? valor & 0xff : valor;
			int a = valor / 16;
			int b = valor % 16;
			int x = a + 48 + a / 10 * 7;
			int y = b + 48 + b / 10 * 7;

			retorno[i * 2] = (byte) x;
			retorno[i * 2 + 1] = (byte) y;
		}// end for
		return new String(retorno);
	}

	public static String getInputType(Integer input, int autorizacion) {

		String result = "";

		if (input.equals(PinpadConstant.SMART_CHIP))
			result += "I";
		else if (input.equals(PinpadConstant.CONTACTLESS)
				|| input.equals(PinpadConstant.MSR_CONTACTLESS))
			result += "C";
		else if (input.equals(PinpadConstant.PINPAD_MANUAL))
			result += "T";
		else if (input.equals(PinpadConstant.PINPAD_BAND)
				|| input.equals(PinpadConstant.FALLBACK_BAND))
			result += "D";

		result += "@" + autorizacion;

		return result;
	}

	/**
	 * Integer.toHexString sign-extends negative bytes, so -128 yields "ffffff80" and only the last
	 * two digits are kept. Single digits are zero-padded, so 10 gives "0A".
	 */
	public static String logByte(byte[] data) {
		String result = "";
		for (int i = 0; i < data.length; i++) {
			String sData = Integer.toHexString(data[i]);
			if (sData.length() > 2)
				sData = sData.substring(sData.length() - 2);
			if (sData.length() == 1)
				sData = "0".concat(sData);
			result = result.concat(sData.toUpperCase());
		}
		return result;
	}

	/**
	 * Drops the key and the two characters after it from the stored token; null or empty entries
	 * are returned unchanged.
	 */
	public static String getWithOutHeader(Hashtable tokens, String key) {
		String result = (String) tokens.get(key);

		if ((result == null) || (result.equals(""))) {
			return result;
		} else {
			return result.substring(key.length() + 2);
		}

	}

	/**
	 * Reads pairs of hex digits into bytes and builds an ISO-8859-1 string. An odd trailing digit
	 * is ignored because the length is halved. Non-hex input is logged and gives "", as does input
	 * shorter than two characters.
	 */
	public static String decodeString(String data) {
		if (data == null) {
			return "";
		}
		if (data.length() < 2)
			return "";
		try {
			byte[] result = new byte[data.length() / 2];
			for (int i = 0; i < data.length() / 2; i++) {
				String auxi = data.substring(i * 2, (i * 2) + 2);
				result[i] = (byte) Integer.parseInt(auxi, 16);
			}

			return EncodingUtils.getStringIso8859(result);
		} catch (Exception e) {
			logger.error("Error decodeString:" + data + " error:" + e, e);
			return "";
		}
	}

	/**
	 * The token is the tag, a five-digit length starting four characters after the tag, and then
	 * the data. The returned span is longitud + 10 characters from the tag start. A non-numeric
	 * length throws NumberFormatException, and a missing tag gives "".
	 */
	public static String getToken(String response, String tag) {

		if (tag == null) {
			return "";
		}

		int index = response.indexOf(tag);

		if (index >= 0) {

			final int longitud = Integer.valueOf(response.substring(
					index + 4, index + 4 + 5));

			return response.substring(index, index + longitud + 10);
		} else {
			return "";
		}
	}

	/**
	 * When an ER token exists, the passed dto is replaced by a new PinpadDTO. The flags come from
	 * the token's last two characters, so data "21" sets forced key injection and bin update. The
	 * first character is ignored while injecting.
	 */
	public static PinpadDTO evaluateVtolResponse(String tokens, PinpadDTO dto,
			boolean injecting) {

		if ((tokens == null) || (tokens.equals(""))) {
			return dto;
		}

		String tokenER = getToken(tokens, "! ER");

		logger.debug("Obtenemos TokenER:" + tokenER);

		if ((tokenER == null) || (tokenER.equals(""))) {
			return dto;
		}

		dto = new PinpadDTO();

		final String data = StringUtils.right(tokenER, 2);

		if (!injecting) {
			if (data.startsWith("1")) {
				dto.setOptionalKeys(true);
				logger
						.debug("Se deberan inyectar llaves Opcionales (cargar terminal)");

			} else if (data.startsWith("2")) {
				dto.setForceKeysInjection(true);
				logger
						.debug("Se deberan inyectar llaves al finalizar la transaccion");

			}
		}

		// A second character of '1' marks bins for update, but only if an ET token can be found to
		// store with the flag.
		if (data.substring(1).startsWith("1")) {

			String tokenET = getToken(tokens, "! ET");

			if ((tokenET == null) || (tokenET.equals(""))) {
				logger.error("Error obteniendo bines ET");
			} else {
				logger
						.debug("Se deberan actualizar bines al finalizar la transaccion. bines:"
								+ tokenET);
				dto.setUpdateBins(true);
				dto.setTokenET(tokenET);
			}

		}

		return dto;
	}

	public static String pinPadResponseToHexa(byte[] data) {
		String result = "";
		for (int i = 0; i < data.length; i++) {
			String sData = Integer.toHexString(data[i]);
			if (sData.length() > 2)
				sData = sData.substring(sData.length() - 2);
			if (sData.length() == 1)
				sData = "0".concat(sData);
			result = result.concat(sData.toUpperCase());
		}
		return result;
	}

	/**
	 * Expects hex text. The marker is removed only when it starts the string, and the four hex
	 * digits of status become two characters. The four-digit length is read but used only in the
	 * log. Each C1 field is "C1", a one-byte hex length and twice that many hex digits; only the
	 * value is stored under C1x1 to C1x6. A missing header throws Exception, and a short string
	 * rethrows StringIndexOutOfBoundsException.
	 */
	public static Hashtable parsePinPadResponseC53Fields(
			String pinPadResponseString) throws Exception {
		Hashtable c53FieldsTable = new Hashtable();
		String status = "";
		String parameterE1 = "";
		String parameterE2 = "";
		String length = "";
		int c1Length = -1;
		int e1Length = -1;
		int e2Length = -1;
		try {
			int c53Index = pinPadResponseString.indexOf("433533");
			logger.debug("Parseando la respuesta del PinPad");

			if (c53Index == 0) {
				pinPadResponseString = pinPadResponseString.substring(6);
			}

			status = pinPadResponseString.substring(0, 4);

			pinPadResponseString = pinPadResponseString.substring(4);

			status = hexToChar(status);
			logger.debug("Status: " + status);

			length = pinPadResponseString.substring(0, 4);
			pinPadResponseString = pinPadResponseString.substring(4);
			logger.debug("Long:" + length);

			for (int i = 0; i < 6; i++) {
				if (pinPadResponseString.startsWith("C1")) {
					pinPadResponseString = pinPadResponseString
							.substring(2);

					c1Length = Integer.parseInt(pinPadResponseString.substring(
							0, 2), 16);

					// Fifth field may come as three blanks with a zero length
					if (((c1Length == 0) && (i == 4))
							&& "202020".equals(pinPadResponseString.substring(
									2, 8))) {
						// Forcing the length to 3 makes the three blanks get consumed as the value
						// instead of being left ahead of E1.
						c1Length = 3;
					}

					String data = pinPadResponseString.substring(
							2,
							(c1Length * 2)
									+ 2);

					c53FieldsTable.put("C1x" + (i + 1), data);

					// The first field is masked with POSUtil.enmascaraAccount before logging; the
					// others are logged as received.
					if (((i + 1) == 1)) {
						logger.debug("C1x" + (i + 1) + " Longitud: "
								+ c1Length + " Valor: "
								+ POSUtil.enmascaraAccount(data));
					} else {
						logger.debug("C1x" + (i + 1) + " Longitud: "
								+ c1Length + " Valor: " + data);
					}

					pinPadResponseString = pinPadResponseString
							.substring((c1Length * 2)
									+ 2);
				} else {
					throw new Exception("Parámetro TLV C1x" + (i + 1)
							+ " no se encontro en posicion esperada");
				}
			}

			// E1 and E2 are stored as bare bodies without tag or length, unlike the EMV tags
			// parsed from them.
			if (pinPadResponseString.startsWith("E1")) {
				e1Length = Integer.parseInt(pinPadResponseString.substring(
						2,
						4),
						16);
				parameterE1 = pinPadResponseString.substring(
						4, 4
								+ (e1Length * 2));
				c53FieldsTable.put("E1", parameterE1);
				logger.debug("Parameter TLV E1 Found: " + parameterE1
						+ " Length: " + e1Length);
				pinPadResponseString = pinPadResponseString
						.substring(4 + (e1Length * 2));
			} else {
				throw new Exception(
						"Parametro TLV E1 no se encontro en posicion esperada");
			}

			if (pinPadResponseString.startsWith("E2")) {
				e2Length = Integer.parseInt(pinPadResponseString.substring(
						2,
						4),
						16);
				parameterE2 = pinPadResponseString.substring(
						4, 4
								+ (e2Length * 2));
				logger.debug("Parameter TLV E2 Found: " + parameterE2
						+ "Length: " + e2Length);
				c53FieldsTable.put("E2", parameterE2);
				pinPadResponseString = pinPadResponseString
						.substring(4 + (e2Length * 2));
			} else {
				throw new Exception(
						"Parametro TLV E2 no se encontro en posicion esperada");
			}

			// A zero-length block is skipped, because the strict parsers would throw on its first
			// expected tag.
			if (e1Length > 0) {
				parseParameterE1(parameterE1, c53FieldsTable);
			}

			if (e2Length > 0) {
				parseParameterE2(parameterE2, c53FieldsTable);
			}

		} catch (StringIndexOutOfBoundsException e) {
			logger
					.error("Hubo un error parseando la respuesta del PinPad, la cadena es de una longitud inesperada");
			throw e;
		}
		return c53FieldsTable;
	}

	/**
	 * Tags must appear in exactly this order; each is mandatory and consumes the tag, two length
	 * digits and twice the length. The 9F10 length is stored unpadded as hex, so 18 gives "12" and
	 * 7 gives "7".
	 */
	private static void parseParameterE2(String parameterE2, Hashtable emvTagsValues)
			throws Exception {
		String[] e2Tags = { "5F2A", "82", "84", "95", "9A", "9C", "9F02",
				"9F03", "9F09", "9F10", "9F1A", "9F1E", "9F26", "9F27", "9F33",
				"9F34", "9F35", "9F36", "9F37", "9F41", "9F53" };
		for (int i = 0; i < e2Tags.length; i++) {
			int tagLength = addTagToTable(e2Tags[i], parameterE2,
					emvTagsValues, false);
			parameterE2 = parameterE2.substring(e2Tags[i].length()
					+ (tagLength * 2) + 2);
			if (e2Tags[i].equals("9F10")) {
				emvTagsValues.put("iadLength", Integer.toHexString(tagLength));
			}
		}
	}

	/**
	 * Same walk as parseParameterE2 over the E1 list: any missing or out-of-order tag throws.
	 */
	private static void parseParameterE1(String parameterE1, Hashtable emvTagsValues)
			throws Exception {
		String[] e1Tags = { "4F", "9F12", "50", "5F30", "5F34", "9F34", "C2",
				"95", "9F27", "9F26", "9B", "9F39", "8A", "99" };
		for (int i = 0; i < e1Tags.length; i++) {
			int tagLength = addTagToTable(e1Tags[i], parameterE1, emvTagsValues,
					false);
			parameterE1 = parameterE1.substring(e1Tags[i].length()
					+ (tagLength * 2) + 2);
		}
	}

	/**
	 * Tags may come in any order and may repeat. A tag is two characters, or four when it starts
	 * with 5F or 9F; anything not in the list throws. Uppercasing first lets lowercase input match
	 * the list.
	 */
	public static void parseParameterCAResponse(String campos,
			Hashtable emvTagsValues) throws Exception {
		campos = campos.toUpperCase();

		String[] tags = { "5F2A", "71", "72", "82", "84", "91", "95", "9A",
				"9C", "9F02", "9F03", "9F09", "9F10", "9F1A", "9F1E", "9F26",
				"9F27", "9F33", "9F34", "9F35", "9F36", "9F37", "9F41", "9F53",
				"9F5B" };
		List tagsList = Arrays.asList(tags);

		while (campos.length() > 0) {
			String tag = campos.substring(0,
					2);

			if (tag.equals("5F") || tag.equals("9F")) {
				tag = campos.substring(0,
						4);
			}

			if (!tagsList.contains(tag)) {
				throw new Exception("TAG " + tag + " no esperado en este mensaje");
			} else {
				int tagLength = addTagToTable(tag, campos, emvTagsValues, true);
				if (tagLength > 0) {
					campos = campos.substring(tag.length()
							+ (tagLength * 2)
							+ 2);
				} else {
					campos = campos.substring(tag.length()
							+ 2);
				}
			}
		}
	}

	/**
	 * Returns the value length in bytes, or -1 when an optional tag is absent. The stored entry
	 * keeps the tag and the original two length digits, so "9C0100" stores "9C0100" with length 1
	 * and value "00". The first occurrence wins, and later duplicates are only logged.
	 */
	private static int addTagToTable(String prefix, String parameterTLV,
			Hashtable emvTagsValues, boolean optional) throws Exception {
		int length = -1;
		String lhexa = "00";
		String value = "";
		String valueTLV = "";

		if (parameterTLV.startsWith(prefix)) {
			parameterTLV = parameterTLV.substring(prefix.length());
			lhexa = parameterTLV.substring(0,
					2);
			length = Integer.parseInt(lhexa, 16);
			value = parameterTLV.substring(2,
					(length * 2)
							+ 2);

			if (!emvTagsValues.containsKey(prefix)) {
				valueTLV = prefix + lhexa + value;
				emvTagsValues.put(prefix, valueTLV);
			} else {
				logger.debug("Tag " + prefix
						+ " already in tag Table value: "
						+ emvTagsValues.get(prefix) + " ignoring " + value);
			}
			logger.debug("Tag " + prefix + " Value: " + value + " Length: "
					+ length);
		} else {
			if (optional) {
				logger.debug("TAG " + prefix + " no se encontro");
			} else {
				logger.error("TAG " + prefix
						+ " no se encontro en posicion esperada");
				throw new Exception("TAG " + prefix
						+ " no se encontro en posicion esperada");
			}
		}
		return length;
	}

	/**
	 * Turns each hex pair into one char code. An odd-length input throws
	 * StringIndexOutOfBoundsException at the second charAt.
	 */
	public static String hexToChar(String hexString) {
		StringBuffer sb = new StringBuffer(hexString.length() / 2);
		for (int i = 0; i < hexString.length(); i += 2) {
			String hex = "" + hexString.charAt(i) + hexString.charAt(i + 1);
			int ival = Integer.parseInt(hex, 16);
			sb.append((char) ival);
		}
		return sb.toString();
	}

	/**
	 * Sample run: decodes a hex string and prints the result re-encoded with the platform default
	 * charset as hex.
	 */
	public static void main(String[] args) {
		String data = "910a37fdc7b1b09136df3030";
		System.out.println("Antes: " + data);
		String result = PinpadUtil.decodeString(data);
		System.out.println("Despu: " + logByte(result.getBytes()));

	}

	/**
	 * Rebuilds the E2 body by joining each stored E2 tag entry in list order. The entry for
	 * oldValueTag keeps its own tag name but takes the length and value from newValueTag's entry.
	 * newValueTag must be in the table, or a NullPointerException follows. Other absent tags add
	 * the text "null".
	 */
	public static String replaceE2TagValue(String oldValueTag,
			String newValueTag, Hashtable c53FieldsTable) {
		String[] e2Tags = { "5F2A", "82", "84", "95", "9A", "9C", "9F02",
				"9F03", "9F09", "9F10", "9F1A", "9F1E", "9F26", "9F27", "9F33",
				"9F34", "9F35", "9F36", "9F37", "9F41", "9F53" };
		String e2NewValue = "";
		for (int i = 0; i < e2Tags.length; i++) {

			if (e2Tags[i].equals(oldValueTag)) {
				e2NewValue += oldValueTag
						+ ((String) c53FieldsTable.get(newValueTag))
								.substring(newValueTag.length());
			} else {
				e2NewValue += c53FieldsTable.get(e2Tags[i]);
			}
		}

		logger.debug("Replacing tag values for E2 " + newValueTag + "->"
				+ oldValueTag + " Original:" + c53FieldsTable.get("E2")
				+ " New: " + e2NewValue);

		return e2NewValue;

	}

	/**
	 * Strips the tag and its two length digits, so "9C0100" gives "00". A missing entry or one
	 * with no value gives "".
	 */
	public static String getTagValue(Hashtable tags, String tagName) {
		String valueAndLen = (String) tags.get(tagName);
		if (valueAndLen == null
				|| valueAndLen.length() <= tagName.length() + 2) {
			return "";
		} else {
			return valueAndLen.substring(tagName.length() + 2);
		}
	}

	/**
	 * Horner evaluation: "1F" gives 16 * 1 + 15 = 31. A character outside 0-9A-F adds -1, since
	 * indexOf fails. More than seven digits can overflow, so "FFFFFFFF" gives -1.
	 */
	public static int getHextoDecimal(String s) {
		String digits = "0123456789ABCDEF";
		s = s.toUpperCase();
		int val = 0;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			int d = digits.indexOf(c);
			val = 16 * val + d;
		}
		return val;
	}
}
