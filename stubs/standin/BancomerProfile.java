/*
 * Stand-in for the command set of the Bancomer EMV pinpad (the device is not here): the profile
 * "bancomer" of SimulatedPinpad. It reads the requests that POSPinpadEMVBancomerAdapter writes and
 * answers from its simulated card (PAN, holder, expiry, chip or swipe) and its own key state.
 *
 * Requests: code + two-byte payload length + payload of 0xc1 (one-byte length) fields and 0xe1
 * blocks (C51, C54, C25, C12, C14, C50, Z10, Z11, Z12, C30, C31); Q8, Z1, Z4, Z6-Z9 and CC1 carry
 * their fields right after the code; 72 and Z2 are only acknowledged.
 *
 * Options (key=value after the card): c53=NN answers C51 with that error status; c50=NN answers
 * C50 with that status and no card; decline=true
 * makes the card decline (AAC) at C54; version=N (Q8 version, default 310); serial=TEXT;
 * pin=NNNN (default 1234); cvv=NNN; keys=loaded (keys already injected).
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class BancomerProfile implements SimulatedPinpad.Profile {
	private static final String AID = "A0000000031010";
	private static final String LABEL = "VISA";
	/** The requests with a two-byte payload length after their code. */
	private static final List<String> WITH_LENGTH = Arrays.asList("C51", "C54", "C25", "C12", "C14", "C50", "Z10", "Z11",
			"Z12", "C30", "C31", "C34");

	private byte[] workingKey = hex("0123456789ABCDEFFEDCBA9876543210").getBytes(StandardCharsets.ISO_8859_1);
	private byte[] masterKey;
	private Boolean keysLoaded;
	private int atc = 0;
	private long amount;
	private String script;
	private String lastCryptogram;

	public boolean hasLength(String code) {
		return WITH_LENGTH.contains(code);
	}

	public void answer(SimulatedPinpad pinpad, String body) {
		if (keysLoaded == null)
			keysLoaded = "loaded".equals(pinpad.option("keys", ""));
		String code3 = body.length() >= 3 ? body.substring(0, 3) : body;
		String code2 = body.length() >= 2 ? body.substring(0, 2) : body;
		if (body.equals("72") || code2.equals("Z2"))
			pinpad.ack();
		else if (code3.equals("C51"))
			pinpad.reply(c53(pinpad, new Fields(body, 5)));
		else if (code3.equals("C54"))
			pinpad.reply(c54(pinpad, new Fields(body, 5)));
		else if (code3.equals("C25")) {
			Fields f = new Fields(body, 5);
			f.next(0xc1);
			String part = f.next(0xc1);
			String text = f.next(0xc1);
			script = part.equals("91") && script != null ? script + text : text;
			pinpad.reply("C2500");
		} else if (code3.equals("C12"))
			pinpad.reply("C1200" + withLength(script == null ? "" : tlv(0x9f5b, hex("2000000000"))));
		else if (code3.equals("C14"))
			pinpad.reply("C14" + (body.substring(5).startsWith("! ET") ? "00" : "01"));
		else if (code3.equals("C50"))
			pinpad.reply("C50" + pinpad.option("c50", "00") + withLength(pinpad.options.containsKey("c50") ? "" : tlv(0xc1, bcd(pinpad.pan))));
		else if (code3.equals("Z10")) {
			String tokens = token("EW", pinpad.option("serial", "SIM00000000000000001") + hexText(random(16)));
			pinpad.reply("Z1000" + length(tokens) + tokens);
		} else if (code3.equals("Z11")) {
			String token = body.substring(5);
			boolean ok = token.startsWith("! EX") && token.length() >= 10
					&& token.length() - 10 == Integer.parseInt(token.substring(4, 9));
			if (ok)
				keysLoaded = true;
			pinpad.reply("Z11" + (ok ? "00" : "01"));
		} else if (code3.equals("Z12")) {
			Fields f = new Fields(body, 5);
			f.next(0xc1);
			int at = f.at + 1;
			int n = ((body.charAt(at) & 0xff) << 8) | (body.charAt(at + 1) & 0xff);
			pinpad.reply("Z12" + (n > 0 ? "00" : "01"));
		} else if (code3.equals("CC1"))
			pinpad.reply("CC100");
		else if (code2.equals("Q8"))
			pinpad.reply("Q800" + "SIMPAD01" + "APPVER:" + pad(pinpad.option("version", "310"), 13, '0')
					+ pad(pinpad.option("serial", "SIM00000000000000001"), 20, ' '));
		else if (code2.equals("Z4"))
			pinpad.reply("Z400" + tlv(0xc1, bcd(pinpad.pan)));
		else if (code2.equals("Z1"))
			pinpad.reply("Z100" + tlv(0xc1, pinBlock(pinpad)));
		else if (code2.equals("Z9")) {
			Fields f = new Fields(body, 2);
			String key = f.next(0xc1), crc = f.next(0xc1);
			String status = key.length() != 16 && key.length() != 24 ? "01" : crc.length() > 0 && !crc.equals(crc32(key)) ? "02" : "00";
			if (status.equals("00"))
				workingKey = key.getBytes(StandardCharsets.ISO_8859_1);
			pinpad.reply("Z9" + status);
		} else if (code2.equals("Z8")) {
			Fields f = new Fields(body, 2);
			String key = f.next(0xc1);
			boolean ok = key.length() == 16 || key.length() == 24;
			if (ok)
				masterKey = key.getBytes(StandardCharsets.ISO_8859_1);
			pinpad.reply("Z8" + (ok ? "00" : "01"));
		} else if (code2.equals("Z6"))
			pinpad.reply("Z6" + (keysLoaded || masterKey != null ? "00" : "01"));
		else if (code2.equals("Z7"))
			pinpad.reply("Z700");
		else if (code3.equals("C30"))
			pinpad.reply(c30(pinpad));
		else if (code3.equals("C31"))
			pinpad.reply(c33(pinpad, new Fields(body, 5)));
		else if (code3.equals("C34"))
			pinpad.reply(c34(pinpad, new Fields(body, 5)));
		else if (code3.equals("C20"))
			pinpad.reply(c20(pinpad));
		else if (code3.equals("I02") || code3.equals("C23"))
			pinpad.reply(code3 + "00");
		else
			pinpad.write(new byte[] { SimulatedPinpad.EOT });
	}

	/** The card read of C51: chip (entry 05, E1 and E2 tags) or swipe (entry 90), or an error status. */
	private String c53(SimulatedPinpad pinpad, Fields request) {
		request.next(0xc1);
		request.next(0xc1);
		boolean inject = request.next(0xc1).charAt(0) == 1;
		amount = number(request.next(0xc1));
		if (inject)
			return "C53" + (keysLoaded ? "06" : "62") + withLength("");
		if (pinpad.options.containsKey("c53"))
			return "C53" + pinpad.option("c53", "99") + withLength("");
		String service = pinpad.chip ? "201" : "101";
		String payload = tlv(0xc1, bcd(pinpad.pan)) + tlv(0xc1, pinpad.holder) + tlv(0xc1, pinpad.pan + "=" + pinpad.expiry + service + "0000000000")
				+ tlv(0xc1, "B" + pinpad.pan + "^" + pinpad.holder + "^" + pinpad.expiry + service + "0000000000000")
				+ tlv(0xc1, pinpad.option("cvv", "")) + tlv(0xc1, pinpad.chip ? "05" : "90");
		if (!pinpad.chip)
			return "C53" + "21" + withLength(payload + tlv(0xe1, "") + tlv(0xe2, ""));
		atc++;
		String date = new SimpleDateFormat("yyMMdd").format(new Date());
		String arqc = cryptogram(pinpad.pan + amount + atc);
		String e2 = tlv(0x5f2a, hex("0484")) + tlv(0x82, hex("1800")) + tlv(0x84, hex(AID)) + tlv(0x95, hex("0000008000"))
				+ tlv(0x9a, hex(date)) + tlv(0x9c, hex("00")) + tlv(0x9f02, hex(pad(String.valueOf(amount), 12, '0')))
				+ tlv(0x9f03, hex("000000000000")) + tlv(0x9f09, hex("0002")) + tlv(0x9f10, hex("06010A03A00000"))
				+ tlv(0x9f1a, hex("0484")) + tlv(0x9f1e, "SIM00001") + tlv(0x9f26, arqc) + tlv(0x9f27, hex("80"))
				+ tlv(0x9f33, hex("E0F0C8")) + tlv(0x9f34, hex("420302")) + tlv(0x9f35, hex("22"))
				+ tlv(0x9f36, hex(pad(Integer.toHexString(atc), 4, '0'))) + tlv(0x9f37, random(4))
				+ tlv(0x9f41, hex(pad(String.valueOf(atc), 8, '0'))) + tlv(0x9f53, "R");
		String e1 = tlv(0x4f, hex(AID)) + tlv(0x9f12, "VISA CREDITO") + tlv(0x50, LABEL) + tlv(0x5f30, hex("0" + service))
				+ tlv(0x5f34, hex("01")) + tlv(0x9f34, hex("420302")) + tlv(0xc2, hex("00")) + tlv(0x95, hex("0000008000"))
				+ tlv(0x9f27, hex("80")) + tlv(0x9f26, arqc) + tlv(0x9b, hex("E800")) + tlv(0x9f39, hex("05"))
				+ tlv(0x8a, "") + tlv(0x99, "");
		String tokens = token("ES", pinpad.option("serial", "SIM00000000000000001") + hexText(encrypt(workingKey,
				pad(pinpad.pan + "=" + pinpad.expiry + service, 32, ' ', true).getBytes(StandardCharsets.ISO_8859_1))));
		String data = payload + tlv(0xe1, e1) + tlv(0xe2, e2);
		// the low byte of the length must not read as a field tag
		while ("\u00c1\u00c2\u00e1".indexOf((data.length() + tokens.length()) & 0xff) >= 0)
			tokens = token("ES", tokens.substring(10) + "0");
		return "C53" + "00" + withLength(data + tokens);
	}

	/** The card's answer to the host's answer: TC (9F27 40) for 00/01 with an authorization, else AAC. */
	private String c54(SimulatedPinpad pinpad, Fields request) {
		request.next(0xc1);
		String block = request.next(0xe1);
		if (block.length() == 0)
			return "C5400" + withLength("");
		Fields tags = new Fields(block, 0);
		String authorization = tags.next(0x89), code = tags.next(0x8a);
		boolean approve = (code.equals("00") || code.equals("01")) && authorization.trim().length() > 0
				&& !"true".equals(pinpad.option("decline", "false"));
		String tc = cryptogram(pinpad.pan + code + atc + authorization);
		script = null;
		return "C5400" + withLength(tlv(0xe2, tlv(0x9f27, hex(approve ? "40" : "00")) + tlv(0x9f26, tc)
				+ tlv(0x8a, code)));
	}

	/** Not encrypted: C30 finds a chip (AID) or a swiped stripe (0xc2 block with both tracks). */
	private String c30(SimulatedPinpad pinpad) {
		if (pinpad.chip)
			return "C3000" + withLength(tlv(0x4f, hex(AID)) + tlv(0x50, LABEL));
		String track2 = ";" + pinpad.pan + "=" + pinpad.expiry + "1010000000000?";
		String track1 = "%B" + pinpad.pan + "^" + pinpad.holder + "^" + pinpad.expiry + "1010000000000000?";
		return "C3021" + withLength("\u00c2" + (char) track2.length() + track2 + "\u0000" + (char) track1.length() + track1);
	}

	/** Not encrypted: C33 answers C31 with the chip data (ARQC, name, track 2 equivalent, E2 tags). */
	private String c33(SimulatedPinpad pinpad, Fields request) {
		request.next(0xc1);
		amount = number(request.next(0xc1));
		atc++;
		String arqc = cryptogram(pinpad.pan + amount + atc);
		String e2 = tlv(0x9f02, hex(pad(String.valueOf(amount), 12, '0'))) + tlv(0x9f36, hex(pad(Integer.toHexString(atc), 4, '0')))
				+ tlv(0x9f26, arqc) + tlv(0x9f27, hex("80"));
		String track2 = pinpad.pan + "D" + pinpad.expiry + "2010000000000";
		return "C3300" + withLength(tlv(0xe2, e2) + tlv(0x9f27, hex("80")) + tlv(0x9f26, arqc) + tlv(0x5f34, hex("01"))
				+ tlv(0x9f34, hex("420302")) + tlv(0x5f20, pinpad.holder) + tlv(0x57, hex(track2.length() % 2 == 0 ? track2 : track2 + "F")));
	}

	/** Not encrypted: the card's answer to C34, TC (9F27 40) or AAC as for C54, echoing the host code in 8A. */
	private String c34(SimulatedPinpad pinpad, Fields request) {
		request.next(0xc1);
		Fields tags = new Fields(request.next(0xe1), 0);
		String authorization = tags.next(0x89), code = tags.next(0x8a);
		boolean approve = (code.equals("00") || code.equals("01")) && authorization.trim().length() > 0
				&& !"true".equals(pinpad.option("decline", "false"));
		lastCryptogram = cryptogram(pinpad.pan + code + atc + authorization);
		return "C3400" + withLength(tlv(0x9f27, hex(approve ? "40" : "00")) + tlv(0x9f26, lastCryptogram) + tlv(0x8a, code));
	}

	/** Not encrypted: C20 gives six values as a three-digit byte count and hex (9F26, 9F27, 9F36, 95, 9F34, 9F10). */
	private String c20(SimulatedPinpad pinpad) {
		String[] values = { hexText(lastCryptogram == null ? "" : lastCryptogram), "40", pad(Integer.toHexString(atc), 4, '0'),
				"0000008000", "420302", "06010A03A00000" };
		StringBuilder sb = new StringBuilder("C2000");
		for (String value : values)
			sb.append(pad(String.valueOf(value.length() / 2), 3, '0')).append(value);
		return sb.toString();
	}

	/** ISO 9564 format 0 PIN block of the simulated PIN and PAN, under the working key. */
	private String pinBlock(SimulatedPinpad pinpad) {
		String pin = pinpad.option("pin", "1234");
		String pinField = pad("0" + pin.length() + pin, 16, 'F', true);
		String pan12 = pinpad.pan.substring(pinpad.pan.length() - 13, pinpad.pan.length() - 1);
		byte[] a = hex(pinField).getBytes(StandardCharsets.ISO_8859_1);
		byte[] b = hex("0000" + pan12).getBytes(StandardCharsets.ISO_8859_1);
		for (int i = 0; i < 8; i++)
			a[i] ^= b[i];
		return new String(encrypt(workingKey, a), StandardCharsets.ISO_8859_1);
	}

	private static byte[] encrypt(byte[] key, byte[] data) {
		try {
			byte[] k = new byte[24];
			for (int i = 0; i < 24; i++)
				k[i] = key[i % key.length];
			Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "DESede"));
			return cipher.doFinal(data);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String cryptogram(String data) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(data.getBytes(StandardCharsets.ISO_8859_1));
			return new String(digest, 0, 8, StandardCharsets.ISO_8859_1);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String crc32(String data) {
		CRC32 crc = new CRC32();
		crc.update(data.getBytes(StandardCharsets.ISO_8859_1));
		return hex(pad(Long.toHexString(crc.getValue()), 8, '0'));
	}

	private static String random(int n) {
		byte[] bytes = new byte[n];
		new java.util.Random().nextBytes(bytes);
		return new String(bytes, StandardCharsets.ISO_8859_1);
	}

	/** "! " + id + five-digit length + a blank + data. */
	private static String token(String id, String data) {
		return "! " + id + pad(String.valueOf(data.length()), 5, '0') + " " + data;
	}

	/** Packed BCD, padded with F to a whole byte. */
	private static String bcd(String digits) {
		return hex(digits.length() % 2 == 0 ? digits : digits + "F");
	}

	private static long number(String bigEndian) {
		long value = 0;
		for (int i = 0; i < bigEndian.length(); i++)
			value = (value << 8) | (bigEndian.charAt(i) & 0xff);
		return value;
	}

	/** Tag (one or two bytes), one-byte length, value. */
	private static String tlv(int tag, String value) {
		String t = tag > 0xff ? "" + (char) (tag >> 8) + (char) (tag & 0xff) : "" + (char) tag;
		return t + (char) value.length() + value;
	}

	private static String length(String data) {
		return "" + (char) (data.length() >> 8) + (char) (data.length() & 0xff);
	}

	private static String withLength(String data) {
		return length(data) + data;
	}

	private static String pad(String text, int n, char c) {
		return pad(text, n, c, false);
	}

	private static String pad(String text, int n, char c, boolean right) {
		StringBuilder sb = new StringBuilder(text);
		while (sb.length() < n)
			if (right)
				sb.append(c);
			else
				sb.insert(0, c);
		return sb.toString();
	}

	/** Hex text to a string of bytes, one char a byte. */
	static String hex(String hex) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i + 1 < hex.length(); i += 2)
			out.write(Integer.parseInt(hex.substring(i, i + 2), 16));
		return new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
	}

	private static String hexText(String bytes) {
		return hexText(bytes.getBytes(StandardCharsets.ISO_8859_1));
	}

	private static String hexText(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes)
			sb.append(String.format("%02X", b & 0xff));
		return sb.toString();
	}

	/** Walks tag + one-byte length fields of a request from a position. */
	private static class Fields {
		final String data;
		int at;

		Fields(String data, int at) {
			this.data = data;
			this.at = at;
		}

		/** The value of the next field with this one-byte tag; "" when there is none. */
		String next(int tag) {
			int i = at < data.length() && data.charAt(at) == tag ? at : data.indexOf(tag, at);
			if (i < 0 || i + 1 >= data.length())
				return "";
			int n = data.charAt(i + 1) & 0xff;
			at = Math.min(data.length(), i + 2 + n);
			return data.substring(i + 2, at);
		}
	}
}
