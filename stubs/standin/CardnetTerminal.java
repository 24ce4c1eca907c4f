/*
 * Stand-in for the Cardnet payment terminal (not here): it listens on a loopback TCP port and plays
 * the terminal's side of a sale with the POS: ACK to an ENQ; after a SYN it connects back to the
 * POS's server port (pinpad.tcpip.server.port) and answers EOM; on that callback it sends ENQ, reads
 * the request (CN00 sale or CH00 folio authorization), answers ACK and the FS-separated response of
 * 224 bytes (chip) or 207 (swipe) built from the request and the simulated card, then EOT and EOM
 * after the POS's ACK.
 *
 * java standin.CardnetTerminal PORT CALLBACK_HOST CALLBACK_PORT PAN HOLDER chip|swipe [key=value ...]
 *   keys: approval (6 digits, else generated), rate and symbol (the card is foreign: DCC accepted),
 *   merchant, terminal, batch, fields=N (send only the first N fields: a malformed response)
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class CardnetTerminal implements Runnable {
	public static final byte EOT = 4, ENQ = 5, ACK = 6, SYN = 22, EOM = 25, FS = 28;

	/** The simulated card. */
	public final String pan, holder;
	public final boolean chip;
	/** key=value settings (see the top of the file). */
	public final Map<String, String> options = new HashMap<String, String>();
	/** The fields of the last request read, and of the last response sent (by name, as sent). */
	public volatile String[] lastRequest;
	public volatile Map<String, String> lastFields;

	private final ServerSocket server;
	private final String callbackHost;
	private final int callbackPort;
	private int sequence;

	public CardnetTerminal(int port, String callbackHost, int callbackPort, String pan, String holder, boolean chip)
			throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		this.callbackHost = callbackHost;
		this.callbackPort = callbackPort;
		this.pan = pan;
		this.holder = holder;
		this.chip = chip;
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public void run() {
		while (!server.isClosed()) {
			try (Socket pos = server.accept()) {
				pos.setSoTimeout(30000);
				int b = pos.getInputStream().read();
				if (b == ENQ)
					pos.getOutputStream().write(ACK);
				else if (b == SYN)
					sale(pos);
			} catch (IOException e) {
				if (!server.isClosed())
					System.out.println("CardnetTerminal: " + e);
			}
		}
	}

	public void stop() throws IOException {
		server.close();
	}

	/** After the SYN: the callback to the POS, and the sale on it. */
	private void sale(Socket syn) throws IOException {
		try (Socket pos = callback()) {
			pos.setSoTimeout(30000);
			syn.getOutputStream().write(EOM);
			InputStream in = pos.getInputStream();
			OutputStream out = pos.getOutputStream();
			out.write(ENQ);
			String type = read(in, 4);
			if (!type.equals("CN00") && !type.equals("CH00")) {
				System.out.println("CardnetTerminal: unknown request " + type);
				return;
			}
			String[] request = (type + read(in, type.equals("CH00") ? 69 : 46)).split(String.valueOf((char) FS));
			lastRequest = request;
			byte[] response = response(request);
			out.write(ACK);
			out.write(response);
			if (in.read() != ACK) {
				System.out.println("CardnetTerminal: no ACK for the response");
				return;
			}
			out.write(new byte[] { EOT, EOM });
			System.out.println("CardnetTerminal: " + String.join(" ", request) + " -> "
					+ lastFields.get("Aprobacion") + " RRN " + lastFields.get("RRN"));
		}
	}

	/** Connects to the POS's server port, retrying for a few seconds while the POS has not opened it yet. */
	private Socket callback() throws IOException {
		for (int i = 0;; i++) {
			try {
				return new Socket(callbackHost, callbackPort);
			} catch (ConnectException e) {
				if (i == 50)
					throw e;
				try {
					Thread.sleep(100);
				} catch (InterruptedException e2) {
					throw e;
				}
			}
		}
	}

	/** The response fields, from the request (amount, ticket) and the card, padded to the length of the read mode. */
	private byte[] response(String[] request) {
		boolean folio = request[0].equals("CH00");
		String amount = request[folio ? 4 : 1];
		String ticket = request[request.length - 1];
		Date now = new Date();
		sequence++;
		String brand = pan.startsWith("4") ? "VISA" : pan.startsWith("5") ? "MASTERCARD" : pan.startsWith("3") ? "AMEX" : "LOCAL";
		Map<String, String> fields = new LinkedHashMap<String, String>();
		fields.put("Host", pad("CARDNET", 8));
		fields.put("TipoTarjeta", pad(brand, 15));
		fields.put("ModoTrx", pad(chip ? "CHIP" : "BANDA", 5));
		if (folio)
			fields.put("IdComercio", pad(option("merchant", "349000001"), 15));
		fields.put("Tarjeta", pad(pan.replaceAll(".(?=.{4})", "*"), 19));
		fields.put("LoteAbierto", pad(option("batch", "001"), 3));
		fields.put("Fecha", new SimpleDateFormat("ddMMyy").format(now));
		fields.put("Hora", new SimpleDateFormat("HHmmss").format(now));
		fields.put("NombreTH", pad(holder, 26));
		fields.put("Aprobacion", pad(option("approval", String.format("%06d", (now.getTime() / 7 + sequence) % 1000000)), 6));
		fields.put("NumTermPos", pad(option("terminal", "00000001"), 8));
		fields.put("NumRef", pad(ticket, 6));
		fields.put("RRN", new SimpleDateFormat("yyMMdd").format(now) + String.format("%06d", sequence));
		fields.put("TIDMarca", pad(option("terminal", "00000001"), 8));
		fields.put("AID", pad(!chip ? "" : brand.equals("VISA") ? "A0000000031010" : "A0000000041010", 16));
		if (!folio) {
			String rate = options.get("rate");
			long cents = Long.parseLong(amount);
			fields.put("DCCAceptado", rate == null ? "N" : "S");
			fields.put("PercenMargen", pad(rate == null ? "0.00" : option("margin", "3.50"), 5));
			fields.put("DCCTrxAmount", pad(String.format(Locale.ROOT, "%.2f", rate == null ? cents / 100.0 : cents / 100.0 / Double.parseDouble(rate)), 12));
			fields.put("DisplayRate", pad(rate == null ? "1" : rate, 14));
			fields.put("SimboloMoneda", pad(rate == null ? "DOP" : option("symbol", "USD"), 3));
		}
		int count = Math.min(fields.size(), Integer.parseInt(option("fields", "" + fields.size())));
		fields.keySet().retainAll(new ArrayList<String>(fields.keySet()).subList(0, count));
		lastFields = fields;
		StringBuilder text = new StringBuilder(String.join(String.valueOf((char) FS), fields.values())).append((char) FS);
		int length = chip ? 224 : 207;
		while (text.length() < length)
			text.append(' ');
		return text.toString().getBytes(StandardCharsets.ISO_8859_1);
	}

	private String option(String key, String defaultValue) {
		String value = options.get(key);
		return value == null ? defaultValue : value;
	}

	private static String pad(String text, int width) {
		return String.format("%-" + width + "." + width + "s", text);
	}

	private static String read(InputStream in, int length) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		while (bytes.size() < length) {
			int b = in.read();
			if (b < 0)
				throw new IOException("the POS closed the callback");
			bytes.write(b);
		}
		return new String(bytes.toByteArray(), StandardCharsets.ISO_8859_1);
	}

	/** Starts a terminal on PORT (0: a free one) with the card PAN HOLDER chip|swipe [key=value ...]. */
	public static CardnetTerminal start(int port, String callbackHost, int callbackPort, String... card) throws IOException {
		CardnetTerminal terminal = new CardnetTerminal(port, callbackHost, callbackPort, card[0], card[1],
				"chip".equalsIgnoreCase(card[2]));
		for (int i = 3; i < card.length; i++) {
			int eq = card[i].indexOf('=');
			terminal.options.put(card[i].substring(0, eq), card[i].substring(eq + 1));
		}
		Thread thread = new Thread(terminal, "CardnetTerminal");
		thread.start();
		return terminal;
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 6) {
			System.out.println("usage: CardnetTerminal PORT CALLBACK_HOST CALLBACK_PORT PAN HOLDER chip|swipe [key=value ...]");
			return;
		}
		String[] card = new String[args.length - 3];
		System.arraycopy(args, 3, card, 0, card.length);
		CardnetTerminal terminal = start(Integer.parseInt(args[0]), args[1], Integer.parseInt(args[2]), card);
		System.out.println("Cardnet terminal on 127.0.0.1:" + terminal.getPort() + ", calls back " + args[1] + ":" + args[2]);
	}
}
