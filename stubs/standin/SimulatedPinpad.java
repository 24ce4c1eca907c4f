/*
 * Stand-in for the serial bank pinpad device (not here): it opens the pinpad end of a serial line
 * through jSerialComm, speaks the framing (STX body ETX LRC, ACK, NAK, EOT, ENQ) and answers each
 * command with a simulated card through the profile of a bank.
 *
 * java standin.SimulatedPinpad PORT PROFILE PAN HOLDER EXPIRY(YYMM) chip|swipe [key=value ...]
 */
package standin;

import com.fazecast.jSerialComm.SerialPort;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class SimulatedPinpad implements Runnable {
	public static final byte STX = 2, ETX = 3, EOT = 4, ENQ = 5, ACK = 6, NAK = 0x15;

	/** A bank's command set: answers one framed command (the body between STX and ETX). */
	public interface Profile {
		void answer(SimulatedPinpad pinpad, String body);

		/** Whether a command with this three-char code carries a two-byte payload length after it. */
		default boolean hasLength(String code) {
			return false;
		}
	}

	/** The simulated card. */
	public final String pan, holder, expiry;
	public final boolean chip;
	/** key=value settings of a profile (status codes to answer with, and the like). */
	public final Map<String, String> options = new HashMap<String, String>();

	private final SerialPort port;
	private final Profile profile;
	private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
	private volatile boolean running = true;

	public SimulatedPinpad(String portPath, Profile profile, String pan, String holder, String expiry, boolean chip) {
		this.profile = profile;
		this.pan = pan;
		this.holder = holder;
		this.expiry = expiry;
		this.chip = chip;
		port = SerialPort.getCommPort(portPath);
		port.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 200, 0);
		if (!port.openPort())
			throw new IllegalStateException("Cannot open " + portPath);
	}

	public String option(String key, String defaultValue) {
		String value = options.get(key);
		return value == null ? defaultValue : value;
	}

	public void run() {
		byte[] buffer = new byte[4096];
		while (running) {
			int read = port.readBytes(buffer, buffer.length);
			if (read < 0)
				break;
			for (int i = 0; i < read; i++)
				receive(buffer[i]);
		}
		port.closePort();
	}

	public void stop() {
		running = false;
	}

	private void receive(byte b) {
		if (pending.size() == 0) {
			if (b == EOT)
				ack();
			if (b == STX)
				pending.write(b);
			return; // a bare ENQ awaits nothing; the POS's ACK is swallowed
		}
		pending.write(b);
		byte[] frame = pending.toByteArray();
		// a frame ends at an ETX followed by the LRC of everything after STX through that ETX;
		// one with a length header no sooner than that length says
		int n = frame.length;
		if (n > 3 && profile.hasLength(new String(frame, 1, 3, StandardCharsets.ISO_8859_1))
				&& (n < 6 || n != 8 + (((frame[4] & 0xff) << 8) | (frame[5] & 0xff))))
			return;
		if (n < 3 || frame[n - 2] != ETX)
			return;
		byte lrc = 0;
		for (int i = 1; i < n - 1; i++)
			lrc ^= frame[i];
		if (lrc == frame[n - 1]) {
			pending.reset();
			profile.answer(this, new String(frame, 1, n - 3, StandardCharsets.ISO_8859_1));
		}
	}

	public void write(byte[] data) {
		port.writeBytes(data, data.length);
	}

	public void ack() {
		write(new byte[] { ACK });
	}

	/** An ACK for the command, then its reply frame, in one write. */
	public void reply(String body) {
		byte[] frame = frame(body);
		byte[] data = new byte[frame.length + 1];
		data[0] = ACK;
		System.arraycopy(frame, 0, data, 1, frame.length);
		write(data);
	}

	public static byte[] frame(String body) {
		byte[] bytes = body.getBytes(StandardCharsets.ISO_8859_1);
		byte[] frame = new byte[bytes.length + 3];
		frame[0] = STX;
		System.arraycopy(bytes, 0, frame, 1, bytes.length);
		frame[bytes.length + 1] = ETX;
		byte lrc = 0;
		for (int i = 1; i < bytes.length + 2; i++)
			lrc ^= frame[i];
		frame[bytes.length + 2] = lrc;
		return frame;
	}

	public static Profile profile(String name) throws Exception {
		return (Profile) Class.forName("standin." + name.substring(0, 1).toUpperCase() + name.substring(1).toLowerCase()
				+ "Profile").newInstance();
	}

	public static SimulatedPinpad start(String portPath, String profile, String[] args) throws Exception {
		SimulatedPinpad pinpad = new SimulatedPinpad(portPath, profile(profile), args[0], args[1], args[2],
				"chip".equalsIgnoreCase(args[3]));
		for (int i = 4; i < args.length; i++) {
			int eq = args[i].indexOf('=');
			pinpad.options.put(args[i].substring(0, eq), args[i].substring(eq + 1));
		}
		Thread thread = new Thread(pinpad, "SimulatedPinpad");
		thread.start();
		return pinpad;
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 6) {
			System.out.println("usage: SimulatedPinpad PORT banamex|paradox|bancomer PAN HOLDER EXPIRY(YYMM) chip|swipe [key=value ...]");
			return;
		}
		String[] card = new String[args.length - 2];
		System.arraycopy(args, 2, card, 0, card.length);
		start(args[0], args[1], card);
		System.out.println("Simulated " + args[1] + " pinpad on " + args[0]);
	}
}
