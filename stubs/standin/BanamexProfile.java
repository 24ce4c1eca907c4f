/*
 * Stand-in for the Banamex command set of the serial pinpad device (not here), used by SimulatedPinpad:
 * CA0 contactless state, CC0 BIN read, CC1 card read (Q8, Q9, chip B2/B3/B4, swipe C0 tokens), CC4 confirm,
 * CA1/CA2 key injection, CA5 BIN table, S30/S31 signature. Replies are built from the simulated card and
 * from the request; the token layouts are the positions that the connector reads.
 *
 * Options (key=value): contactless=0|1 (pinpad state, default 1 = off); cc0, cc1, cc4, ca1, ca2, ca5, s30,
 * s31 = the status code to answer with instead of the normal one; cc4.cryptogram=TYPE (default 001 when
 * the POS approves, 000 otherwise); cc4.reply=chip|always|never (when CC4 gets a data reply, default
 * after a chip read and not a cancel); entry=MODE (Q8 entry mode instead of 05 chip / 90 swipe);
 * signature=0|1|2 (Q8 signature flag, default 0); cvm=HEX6 (B3 CVM results, default 420300, online PIN);
 * chip.tokens=B2,B3,B4 (the chip tokens sent); cvv=NNN (swipe: send a C0 token with it); bin.length=N
 * (default 6); serial=ID and id=8 digits (pinpad serial and id in the ES token); sign.size=N and
 * sign.chunk=N (signature bytes and bytes a S31 reply, default 300 and 128); sign.crc=bad; eot=CMD
 * (refuse that command with an EOT).
 */
package standin;

import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

public class BanamexProfile implements SimulatedPinpad.Profile {
	private String contactless;
	private boolean chipRead;
	private String amount = "000000000000", currency = "0000";
	private int atc;
	private byte[] signature;
	private int signOffset;

	public void answer(SimulatedPinpad pinpad, String body) {
		String command = body.length() < 3 ? body : body.substring(0, 3);
		String reply;
		if (command.equals(pinpad.option("eot", ""))) {
			System.out.println("pinpad: " + command + " -> EOT");
			pinpad.write(new byte[] { SimulatedPinpad.EOT });
			return;
		}
		if (command.equals("CA0"))
			reply = ca0(pinpad, body);
		else if (command.equals("CC0"))
			reply = cc0(pinpad);
		else if (command.equals("CC1"))
			reply = cc1(pinpad, body);
		else if (command.equals("CC4"))
			reply = cc4(pinpad, body);
		else if (command.equals("CA1"))
			reply = ca1(pinpad);
		else if (command.equals("CA2"))
			reply = "CA2" + pinpad.option("ca2", validToken(body.substring(3), "EX") ? "00" : "01");
		else if (command.equals("CA5"))
			reply = "CA5" + pinpad.option("ca5", validToken(body.substring(3), "ET") ? "00" : "01");
		else if (command.equals("S30"))
			reply = s30(pinpad);
		else if (command.equals("S31"))
			reply = s31(pinpad, body);
		else
			reply = null;
		System.out.println("pinpad: " + command + (reply == null ? " -> ACK" : " -> " + reply.substring(0, Math.min(5, reply.length()))));
		if (reply == null)
			pinpad.ack();
		else
			pinpad.reply(reply);
	}

	/** "2" asks for the contactless state, "0"/"1" sets it. */
	private String ca0(SimulatedPinpad pinpad, String body) {
		if (contactless == null)
			contactless = pinpad.option("contactless", "1");
		String value = body.length() > 3 ? body.substring(3, 4) : "2";
		if (value.equals("0") || value.equals("1"))
			contactless = value;
		return "CA0" + contactless + "00";
	}

	private String cc0(SimulatedPinpad pinpad) {
		chipRead = false;
		String code = pinpad.option("cc0", "00");
		if (!code.equals("00"))
			return "CC0" + code;
		int length = Integer.parseInt(pinpad.option("bin.length", "6"));
		return "CC000" + pinpad.pan.substring(0, Math.min(length, pinpad.pan.length()));
	}

	/** CC1 ttt yyMMddHHmmss trancode(2) amount(12) cashback(12) currency(4) decision cvv expiry. */
	private String cc1(SimulatedPinpad pinpad, String body) {
		chipRead = false;
		String code = pinpad.option("cc1", "00");
		if (!code.equals("00"))
			return "CC1" + code;
		String date = body.substring(6, 18), trancode = body.substring(18, 20);
		amount = body.substring(20, 32);
		currency = body.substring(44, 48);
		atc++;
		String service = pinpad.chip ? "201" : "101";
		String discretionary = String.format("%08d", crc(pinpad.pan + pinpad.expiry) % 100000000L);
		String track2 = pinpad.pan + "D" + pinpad.expiry + service + discretionary;
		String name = pinpad.holder.length() > 26 ? pinpad.holder.substring(0, 26) : pinpad.holder;
		String track1 = "B" + pinpad.pan + "^" + name + "^" + pinpad.expiry + service + discretionary;
		String label = scheme(pinpad.pan);
		String entry = pinpad.option("entry", pinpad.chip ? "05" : "90");

		String q8 = date + trancode + currency + "0000" + pinpad.option("signature", "0") + entry;
		String q9 = pad(pinpad.chip ? label : "", 16) + pad(pinpad.chip ? label + " CREDITO" : "", 16) + pad("", 34)
				+ String.format("%03d", track2.length()) + pad(track2, 40)
				+ String.format("%03d", track1.length()) + pad(track1, 78) + pad("", 18) + pad(pinpad.holder, 30);
		String reply = "CC100" + token("Q8", q8) + token("Q9", q9);
		if (pinpad.chip) {
			chipRead = true;
			String cryptogram = String.format("%08X%08X", crc(pinpad.pan + amount + atc), crc(amount + atc + date));
			String unpredictable = String.format("%08X", crc(date + atc));
			String sent = pinpad.option("chip.tokens", "B2,B3,B4");
			if (sent.contains("B2")) // bitmap, user field, CID 80 (ARQC), AIP, ATC, 00, ARQC, amount, currency, UN
				reply += token("B2", "0000" + "0000" + "80" + "3C00" + String.format("%04X", atc) + "00" + cryptogram
						+ amount + currency + unpredictable);
			if (sent.contains("B3")) // TVR, TSI, country, currency, date, type, UN, CVM results, PAN sequence, AID
				reply += token("B3", "0000008000" + "E800" + "0484" + currency + date.substring(0, 6) + trancode
						+ unpredictable + pinpad.option("cvm", "420300") + "0001" + aid(pinpad.pan));
			if (sent.contains("B4")) // application version, IFD serial
				reply += token("B4", "0096" + pad(pinpad.option("serial", "SIM00001"), 8));
		} else if (pinpad.options.containsKey("cvv")) {
			reply += token("C0", pad(pinpad.option("cvv", ""), 4) + "0000000000");
		}
		return reply;
	}

	/** CC4 code(0 approved, 1 declined, 2 cancelled) + B5/B6 tokens of the host. */
	private String cc4(SimulatedPinpad pinpad, String body) {
		String approval = body.length() > 3 ? body.substring(3, 4) : "1";
		String when = pinpad.option("cc4.reply", "chip");
		boolean data = when.equals("always") || (when.equals("chip") && chipRead && !approval.equals("2"));
		chipRead = false;
		if (!data)
			return null;
		String code = pinpad.option("cc4", "00");
		if (!code.equals("00"))
			return "CC4" + code;
		String type = pinpad.option("cc4.cryptogram", approval.equals("0") ? "001" : "000");
		String cryptogram = String.format("%08X%08X", crc(pinpad.pan + type + atc), crc(amount + body));
		// type, cryptogram(16), ATC(4), authorization response code(1), script count(2)
		return "CC400" + type + cryptogram + String.format("%04X", atc) + approval + "00"
				+ token("B2", "0000" + "0000" + (type.equals("001") ? "40" : "00") + "3C00" + String.format("%04X", atc)
						+ "00" + cryptogram + amount + currency);
	}

	private String ca1(SimulatedPinpad pinpad) {
		String code = pinpad.option("ca1", "00");
		if (!code.equals("00"))
			return "CA1" + code;
		String serial = pad(pinpad.option("serial", "SIM00001"), 20);
		String id = pinpad.option("id", "00000001");
		StringBuilder key = new StringBuilder();
		for (int i = 0; key.length() < 256; i++)
			key.append(String.format("%08X", crc(serial + i)));
		String check = String.format("%06X", crc(key.toString()) & 0xFFFFFF);
		// version, serial, key check value, CRC32 of the key, key status, pinpad id, key slot
		String es = "01" + serial + check + String.format("%08X", crc(key.toString())) + "00000" + id + "01";
		return "CA100" + token("EW", key.toString()) + token("ES", es);
	}

	private String s30(SimulatedPinpad pinpad) {
		String code = pinpad.option("s30", "00");
		if (code.equals("00")) {
			// the points of a simulated stroke, kept clear of the control bytes
			int size = Integer.parseInt(pinpad.option("sign.size", "300"));
			signature = new byte[size];
			long seed = crc(pinpad.holder);
			for (int i = 0; i < size; i++)
				signature[i] = (byte) (i % 2 == 0 ? 16 + (i / 2) % 224 : 128 + (int) (80 * Math.sin(i / 9.0 + seed)));
			signOffset = 0;
		}
		return "S30" + code;
	}

	/** S31 + request (0 first part, 1 next part) + type: a part "S3100" len(2) data "N", the end "S3100" 0 0 "Y" CRC32. */
	private String s31(SimulatedPinpad pinpad, String body) {
		String code = pinpad.option("s31", "00");
		if (!code.equals("00") || signature == null)
			return "S31" + (code.equals("00") ? "01" : code);
		if (body.length() > 3 && body.charAt(3) == 0)
			signOffset = 0;
		int length = Math.min(Integer.parseInt(pinpad.option("sign.chunk", "128")), signature.length - signOffset);
		if (length > 0) {
			String part = new String(signature, signOffset, length, StandardCharsets.ISO_8859_1);
			signOffset += length;
			return "S3100" + (char) (length >> 8) + (char) (length & 0xFF) + part + "N";
		}
		CRC32 crc = new CRC32();
		crc.update(signature, 0, signature.length);
		long value = crc.getValue() ^ (pinpad.option("sign.crc", "").equals("bad") ? 1 : 0);
		return "S3100" + (char) 0 + (char) 0 + "Y" + (char) (value >> 24 & 0xFF) + (char) (value >> 16 & 0xFF)
				+ (char) (value >> 8 & 0xFF) + (char) (value & 0xFF);
	}

	/** "! " + id + 5-digit length + filler + data. */
	static String token(String id, String data) {
		return "! " + id + String.format("%05d", data.length()) + " " + data;
	}

	/** A token of this id, its length matching its data, starts the text. */
	private static boolean validToken(String text, String id) {
		if (!text.startsWith("! " + id) || text.length() < 10)
			return false;
		try {
			return text.length() >= 10 + Integer.parseInt(text.substring(4, 9));
		} catch (NumberFormatException e) {
			return false;
		}
	}

	private static String scheme(String pan) {
		return pan.startsWith("4") ? "VISA" : pan.startsWith("5") || pan.startsWith("2") ? "MASTERCARD"
				: pan.startsWith("3") ? "AMERICAN EXPRESS" : "DEBITO";
	}

	private static String aid(String pan) {
		return pan.startsWith("4") ? "A0000000031010" : pan.startsWith("5") || pan.startsWith("2") ? "A0000000041010"
				: pan.startsWith("3") ? "A00000002501  " : "A0000000000000";
	}

	private static String pad(String text, int length) {
		StringBuilder padded = new StringBuilder(text.length() > length ? text.substring(0, length) : text);
		while (padded.length() < length)
			padded.append(' ');
		return padded.toString();
	}

	private static long crc(String text) {
		CRC32 crc = new CRC32();
		crc.update(text.getBytes(StandardCharsets.ISO_8859_1));
		return crc.getValue();
	}
}
