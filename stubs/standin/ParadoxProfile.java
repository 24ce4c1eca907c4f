/*
 * Stand-in for the command set of the Paradox serial pinpad (the device is not here): answers the
 * commands of adapter/paradox (05, 72, Z2, C30, C31, C34, C20, I02, C23, Z20) with the card given to
 * the SimulatedPinpad (PAN, holder, expiry YYMM, chip or swipe) and with values taken from each
 * request (amount, currency, requested EMV tags, confirm code).
 *
 * java standin.SimulatedPinpad PORT paradox PAN HOLDER EXPIRY chip|swipe [key=value ...]
 * Options (a list is answered one status per command, then the card's own answer):
 *   c30=S,S..  status of the next C30 replies (10/22/42 fallback, 23 removed, 99 or other error)
 *   c33=S,S..  status of the next C33 replies (answers to C31)
 *   c34=S,S..  c20=S,S..  z20=S,S..  status of the next C34, C20 and Z20 replies (z20: 06 timeout, 08 cancel)
 *   cid=HH     9F27 of the card's C33 reply (80 online, 40 offline, 00 declined by the card)
 *   tvr=HEX10  95 of the card (default 0000008000)
 */
package standin;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

public class ParadoxProfile implements SimulatedPinpad.Profile {
	private static final String AID = "A0000000041010";

	/** Names of the commands received, in order (72, Z2, C30, C31, C34, C20, I02, C23, Z20). */
	public final BlockingQueue<String> commands = new LinkedBlockingQueue<String>();
	private int atc = 0;
	private int amount = 0;

	public void answer(SimulatedPinpad pinpad, String body) {
		String command = body.startsWith("Z20") ? "Z20" : body.startsWith("Z2") || body.startsWith("72") ? body.substring(0, 2)
				: body.substring(0, Math.min(3, body.length()));
		commands.add(command);
		if (command.equals("72") || command.equals("Z2")) {
			pinpad.ack();
		} else if (command.equals("I02") || command.equals("C23")) {
			pinpad.reply(command);
		} else if (command.equals("C30")) {
			String status = next(pinpad, "c30");
			if (status != null)
				pinpad.reply("C30" + status);
			else if (pinpad.chip)
				pinpad.reply("C3000");
			else
				pinpad.reply("C3021" + band(pinpad));
		} else if (command.equals("C31")) {
			amount = amountOf(body);
			String status = next(pinpad, "c33");
			pinpad.reply(status != null ? "C33" + status : chipRead(pinpad, body));
		} else if (command.equals("C34")) {
			pinpad.reply(confirm(pinpad, body));
		} else if (command.equals("C20")) {
			pinpad.reply(issuer(pinpad, body));
		} else if (command.equals("Z20")) {
			String status = next(pinpad, "z20");
			pinpad.reply(status != null ? "Z20" + status : "Z2000" + chars(0, 0) + text(signature(pinpad.holder)));
		} else {
			pinpad.write(new byte[] { SimulatedPinpad.NAK });
		}
	}

	/** Waits for the command: the names received through it ("72 I02 C23"), or null after millis. */
	public String await(String command, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		StringBuilder seen = new StringBuilder();
		for (String c = ""; !c.equals(command);) {
			c = commands.poll(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
			if (c == null)
				return null;
			seen.append(seen.length() == 0 ? "" : " ").append(c);
		}
		return seen.toString();
	}

	/** The pen points (x, y) that the holder draws on the screen. */
	public static byte[] signature(String holder) {
		byte[] points = new byte[holder.length() * 2];
		for (int i = 0; i < holder.length(); i++) {
			points[2 * i] = (byte) (0x10 + 4 * i % 0x60);
			points[2 * i + 1] = (byte) (0x20 + (holder.charAt(i) & 0x3F));
		}
		return points;
	}

	/** The next status of a list option, which keeps the rest; null when none is left. */
	private static String next(SimulatedPinpad pinpad, String key) {
		synchronized (pinpad.options) {
			String list = pinpad.option(key, "");
			if (list.length() == 0)
				return null;
			int comma = list.indexOf(',');
			pinpad.options.put(key, comma < 0 ? "" : list.substring(comma + 1));
			return comma < 0 ? list : list.substring(0, comma);
		}
	}

	/** 00 + length + track 2 + 01 + track 1, as swiped. */
	private static String band(SimulatedPinpad pinpad) {
		String service = pinpad.chip ? "201" : "101";
		String track2 = pinpad.pan + "=" + pinpad.expiry + service + "00000";
		String track1 = "B" + pinpad.pan + "^" + pinpad.holder + "^" + pinpad.expiry + service + "0000000000";
		return chars(0, track2.length() + 1 + track1.length()) + track2 + chars(1) + track1;
	}

	/** C33 00 with the card's chip data and, in E2, the tags that the C31 asks for in E1. */
	private String chipRead(SimulatedPinpad pinpad, String body) {
		atc++;
		String cid = pinpad.option("cid", "80"), tvr = pinpad.option("tvr", "0000008000");
		String digits = pinpad.pan + "D" + pinpad.expiry + "20100000";
		String track = text(hex(digits.length() % 2 == 0 ? digits : digits + "F"));
		String reply = null;
		String arqc = cryptogram(pinpad, "ARQC");
		for (int nonce = 0; reply == null || ambiguous(reply); nonce++) { // 9F37 is free: pick one that frames well
			StringBuilder tokens = new StringBuilder();
			int e1 = body.indexOf("\u00C1\u0001\u0000\u00E1") + 3;
			String tags = body.substring(e1 + 2, e1 + 2 + body.charAt(e1 + 1));
			for (int i = 0; i < tags.length(); i++) {
				int length = (tags.charAt(i) & 0x1F) == 0x1F ? 2 : 1;
				String tag = tags.substring(i, i + length);
				i += length - 1;
				String value = card(pinpad, hexOf(tag), body, arqc, cid, tvr, nonce);
				if (value != null)
					tokens.append(tag).append(chars(value.length())).append(value);
			}
			reply = "C3300" + tlv("9F27", text(cid)) + tlv("9F26", arqc) + tlv("95", text(tvr)) + tlv("4F", text(AID))
					+ tlv("5F20", pinpad.holder) + tlv("57", track) + tlv("9F34", text("010002"))
					+ tlv("E2", chars(tokens.length() / 256, tokens.length() % 256) + tokens);
		}
		return reply;
	}

	/** The value of an EMV tag of the card in this transaction, or null when the card has none. */
	private String card(SimulatedPinpad pinpad, String tag, String body, String arqc, String cid, String tvr, int nonce) {
		String date = new SimpleDateFormat("yyMMdd").format(new Date());
		String[] values = { "9F39", "05", "5F34", "01", "82", "5800", "84", AID, "95", tvr, "9A", date, "9C", "00",
				"9F02", String.format("%012d", amount), "9F03", "000000000000", "9F09", "0002", "9F10", "0110A000002200",
				"9F1A", "0484", "9F27", cid, "9F33", "E0F0C8", "9F34", "010002", "9F35", "22",
				"9F36", String.format("%04d", atc), "9F41", String.format("%08d", atc), "9F53", "52" };
		for (int i = 0; i < values.length; i += 2)
			if (values[i].equals(tag))
				return text(values[i + 1]);
		if (tag.equals("5F2A")) { // the currency that the C31 carries (C1 02 cccc)
			int c1 = body.indexOf("\u00C1\u0002");
			return c1 < 0 ? text("0484") : body.substring(c1 + 2, c1 + 4);
		}
		if (tag.equals("9F1E"))
			return "SIMPAD01";
		if (tag.equals("9F26"))
			return arqc;
		if (tag.equals("9F37"))
			return cryptogram(pinpad, "UN" + nonce).substring(0, 4);
		return null;
	}

	/** C34 with the card's answer to the confirm: 9F27 40 approved (status 0) or 00, 8A the code sent. */
	private static String confirm(SimulatedPinpad pinpad, String body) {
		String status = next(pinpad, "c34");
		if (status != null)
			return "C34" + status;
		int c1 = body.indexOf("\u00C1\u0001");
		boolean approved = c1 >= 0 && body.charAt(c1 + 2) == 0;
		int authAt = body.indexOf(0x89, c1);
		int responseAt = authAt + 2 + body.charAt(authAt + 1);
		String responseCode = body.substring(responseAt + 2, responseAt + 2 + body.charAt(responseAt + 1));
		return "C3400" + tlv("9F27", chars(approved ? 0x40 : 0x00)) + tlv("8A", responseCode);
	}

	/** C20 00 with each tag asked for: 3 digits of length in bytes, then the value in hex. */
	private String issuer(SimulatedPinpad pinpad, String body) {
		String status = next(pinpad, "c20");
		if (status != null)
			return "C20" + status;
		StringBuilder reply = new StringBuilder("C2000");
		int count = Integer.parseInt(body.substring(3, 5));
		for (int i = 0; i < count; i++) {
			String tag = body.substring(5 + 4 * i, 9 + 4 * i);
			String value = tag.equals("9F26") ? hexOf(cryptogram(pinpad, "TC")) : tag.equals("9F27") ? "40"
					: tag.equals("9F36") ? String.format("%04d", atc) : tag.equals("9500") ? pinpad.option("tvr", "0000008000")
					: tag.equals("9F34") ? "010002" : tag.equals("9F10") ? "0110A000002200" : "";
			reply.append(String.format("%03d", value.length() / 2)).append(value);
		}
		return reply.toString();
	}

	/** 8 bytes from the card, the amount and the counter, kept clear of the control and tag bytes. */
	private String cryptogram(SimulatedPinpad pinpad, String kind) {
		CRC32 crc = new CRC32();
		crc.update((pinpad.pan + pinpad.expiry + amount + "/" + atc + kind).getBytes(StandardCharsets.ISO_8859_1));
		long value = crc.getValue() * 0x9E3779B1L;
		StringBuilder bytes = new StringBuilder();
		for (int i = 0; i < 8; i++)
			bytes.append((char) (0x10 + (int) ((value >>> (5 * i)) & 0xFF) % 0x30));
		return bytes.toString();
	}

	/** True when an ETX inside the body would pass for the end of the frame (its LRC equals the frame's). */
	private static boolean ambiguous(String body) {
		int whole = SimulatedPinpad.ETX;
		for (int i = 0; i < body.length(); i++)
			whole ^= body.charAt(i);
		for (int i = 0, prefix = 0; i < body.length(); i++) {
			prefix ^= body.charAt(i);
			if (body.charAt(i) == SimulatedPinpad.ETX && (prefix & 0xFF) == (whole & 0xFF))
				return true;
		}
		return false;
	}

	/** The amount (C1 04 + 4 bytes) of a C31. */
	private static int amountOf(String body) {
		int c1 = body.indexOf("\u00C1\u0004");
		int value = 0;
		for (int i = 0; c1 >= 0 && i < 4; i++)
			value = value * 256 + body.charAt(c1 + 2 + i);
		return value;
	}

	private static String tlv(String tag, String value) {
		return text(tag) + chars(value.length()) + value;
	}

	private static String chars(int... values) {
		StringBuilder text = new StringBuilder();
		for (int value : values)
			text.append((char) value);
		return text.toString();
	}

	private static String text(String hex) {
		return new String(hex(hex), StandardCharsets.ISO_8859_1);
	}

	private static String text(byte[] bytes) {
		return new String(bytes, StandardCharsets.ISO_8859_1);
	}

	private static byte[] hex(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		return bytes;
	}

	private static String hexOf(String text) {
		StringBuilder hex = new StringBuilder();
		for (int i = 0; i < text.length(); i++)
			hex.append(String.format("%02X", (int) text.charAt(i)));
		return hex.toString();
	}
}
