/*
 * Stand-in for the bank's SDK pinpad class com.banorte.pinpad.Vx820Segura and the device it drives
 * (neither is here): a simulated pinpad in the same process, with only the calls the connector makes.
 * The card in front of it is given by system properties, read at each leerTarjeta:
 *   banorte.card.number     card number; not set: no card is presented and the read fails
 *   banorte.card.holder     holder name
 *   banorte.card.exp        expiry, YYMM
 *   banorte.card.entryMode  CHIP (default) or BANDA
 *   banorte.card.pin        1: the holder enters the PIN (PIN_ENTRY 1); default 0
 *   banorte.card.declines   offline: the chip declines at the read (CHIP_DECLINED 1);
 *                           online: the chip declines the host's approval (EMV_RESULT D)
 *   banorte.card.removed    1: the card leaves the reader before the result, which gets no EMV_RESULT
 *   banorte.pinpad.serial   the device's serial number, read when it is opened (default SIM0000001)
 * The device keeps what it is given: the master key (cargarLlaveMaestra) and the exception BINs
 * (cargarBinesExcepcion, digits separated by any other character). A card whose number starts
 * with an exception BIN gives its track 2 in the clear (PAN=YYMM...); any other card gives it
 * encrypted, as hex of the track 2 XORed with the master key (hex of the plain text when no key
 * has been loaded).
 */
package com.banorte.pinpad;

import com.banorte.BanorteException;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Vx820Segura implements PinPadSegura {
	private String port;
	private String serialNumber;
	private boolean inTransaction;
	private int atc;
	private boolean cardRead, cardPin;
	private String cardDeclines;
	private String selector;
	private String masterKey = "";
	private final List<String> exceptionBins = new ArrayList<String>();

	public void inicializarDispositivo(Map config) throws BanorteException {
		port = (String) config.get("PORT");
		if (port == null)
			throw new BanorteException("Puerto no configurado");
		serialNumber = System.getProperty("banorte.pinpad.serial", "SIM0000001");
	}

	public void iniciarTransaccion() throws BanorteException {
		opened();
		inTransaction = true;
		cardRead = false;
	}

	public void terminarTransaccion() throws BanorteException {
		opened();
		inTransaction = false;
		cardRead = false;
	}

	public void desplegarTexto(String text) throws BanorteException {
		opened();
		System.out.println("[pinpad " + port + "] " + text);
	}

	public void leerTarjeta(Map in, Map out) throws BanorteException {
		opened();
		if (!inTransaction)
			throw new BanorteException("Transaccion no iniciada");
		String amount = (String) in.get("AMOUNT");
		if (amount == null || !amount.matches("\\d+\\.\\d{2}"))
			throw new BanorteException("Monto invalido: " + amount);
		String pan = System.getProperty("banorte.card.number");
		if (pan == null || pan.length() == 0)
			throw new BanorteException("Tiempo de espera agotado: no se presento tarjeta");
		String holder = System.getProperty("banorte.card.holder", "");
		String exp = System.getProperty("banorte.card.exp", "");
		String mode = System.getProperty("banorte.card.entryMode", "CHIP");
		boolean chip = mode.equals("CHIP");
		if (!chip && !mode.equals("BANDA"))
			throw new BanorteException("Modo de entrada no soportado: " + mode);
		boolean pin = "1".equals(System.getProperty("banorte.card.pin"));
		String declines = System.getProperty("banorte.card.declines", "");

		String track2 = pan + "=" + exp + (chip ? "201" : "101") + "0000000000";
		out.put("CARD_NUMBER", pan);
		out.put("CARD_HOLDER", holder);
		out.put("CARD_EXP", exp);
		out.put("ENTRY_MODE", mode);
		out.put("PIN_ENTRY", pin ? "1" : "0");
		out.put("TRACK2", exceptionBin(pan) ? track2 : encrypt(track2));
		if (chip) {
			String[] app = application(pan);
			atc++;
			String arqc = hex(digest(pan + "|" + amount + "|" + atc), 8);
			String tvr = pin ? "0000040000" : "0000000000";
			out.put("ARQC", arqc);
			out.put("AID", app[0]);
			out.put("AL", app[1]);
			out.put("APN", app[2]);
			out.put("CHIP_DECLINED", declines.equals("offline") ? "1" : "0");
			out.put("EMV_TAGS", "9F2608" + arqc + "9F2701" + (declines.equals("offline") ? "00" : "80")
					+ "9F3602" + String.format("%04X", atc) + "9F0206" + String.format("%012d", Long.parseLong(amount.replace(".", "")))
					+ "4F" + String.format("%02X", app[0].length() / 2) + app[0] + "9505" + tvr);
		} else {
			out.put("TRACK1", "B" + pan + "^" + holder + "^" + exp + "1010000000000");
		}
		cardRead = true;
		cardPin = pin;
		cardDeclines = declines;
	}

	public void notificarResultado(Map in, Map out) throws BanorteException {
		opened();
		if (!inTransaction || !cardRead)
			throw new BanorteException("No hay tarjeta leida en la transaccion");
		String result = (String) in.get("RESULT");
		boolean approved;
		if ("APPROVED".equals(result)) {
			String authCode = (String) in.get("AUTH_CODE");
			if (authCode == null || authCode.length() != 6)
				throw new BanorteException("Codigo de autorizacion invalido: " + authCode);
			approved = !cardDeclines.equals("online");
		} else if ("DECLINED".equals(result) || "NO_RESPONSE".equals(result)) {
			approved = false;
		} else {
			throw new BanorteException("Resultado invalido: " + result);
		}
		if (!"1".equals(System.getProperty("banorte.card.removed")))
			out.put("EMV_RESULT", approved ? "A" : "D");
		// TVR: online PIN entered (byte 3), issuer authentication failed when the chip turns down an approval (byte 5)
		out.put("TVR", "0000" + (cardPin ? "04" : "00") + "00" + ("APPROVED".equals(result) && !approved ? "40" : "00"));
		// TSI: offline data authentication, cardholder verification (with PIN), card and terminal risk management
		out.put("TSI", (cardPin ? "E8" : "A8") + "00");
	}

	public void obtenerInformacion(Map out) throws BanorteException {
		opened();
		out.put("SERIAL_NUMBER", serialNumber);
	}

	public void obtenerSelector(Map out) throws BanorteException {
		opened();
		byte[] bytes = new byte[8];
		new SecureRandom().nextBytes(bytes);
		selector = hex(bytes, 8);
		out.put("SELECTOR", selector);
	}

	public void cargarLlaveMaestra(Map in) throws BanorteException {
		ownSerial(in);
		if (selector == null)
			throw new BanorteException("Carga de llave no iniciada");
		String key = (String) in.get("MASTER_KEY");
		if (key == null || key.length() == 0)
			throw new BanorteException("Llave maestra vacia");
		masterKey = key;
		selector = null;
	}

	public void cancelarCargaLlave(Map in) throws BanorteException {
		ownSerial(in);
		selector = null;
	}

	public void cargarBinesExcepcion(Map in) throws BanorteException {
		ownSerial(in);
		String bins = (String) in.get("EXCEP_BINS");
		if (bins == null)
			throw new BanorteException("Sin lista de BINes");
		exceptionBins.clear();
		for (String bin : bins.split("[^0-9]+"))
			if (bin.length() > 0)
				exceptionBins.add(bin);
	}

	private void opened() throws BanorteException {
		if (port == null)
			throw new BanorteException("Dispositivo no inicializado");
	}

	private void ownSerial(Map in) throws BanorteException {
		opened();
		if (!serialNumber.equals(in.get("SERIAL_NUMBER")))
			throw new BanorteException("Numero de serie no corresponde: " + in.get("SERIAL_NUMBER"));
	}

	private boolean exceptionBin(String pan) {
		for (String bin : exceptionBins)
			if (pan.startsWith(bin))
				return true;
		return false;
	}

	private String encrypt(String text) {
		byte[] bytes = text.getBytes();
		byte[] key = masterKey.getBytes();
		for (int i = 0; key.length > 0 && i < bytes.length; i++)
			bytes[i] ^= key[i % key.length];
		return hex(bytes, bytes.length);
	}

	/** AID, application label and preferred name of the card's brand. */
	private static String[] application(String pan) throws BanorteException {
		if (pan.startsWith("4"))
			return new String[] { "A0000000031010", "VISA", "VISA CREDITO" };
		if (pan.startsWith("5") || pan.startsWith("2"))
			return new String[] { "A0000000041010", "MASTERCARD", "MASTERCARD CREDITO" };
		if (pan.startsWith("34") || pan.startsWith("37"))
			return new String[] { "A00000002501", "AMERICAN EXPRESS", "AMEX" };
		throw new BanorteException("Aplicacion no soportada por el chip");
	}

	private static byte[] digest(String text) throws BanorteException {
		try {
			return MessageDigest.getInstance("SHA-256").digest(text.getBytes());
		} catch (Exception e) {
			throw new BanorteException("Error de criptograma: " + e);
		}
	}

	private static String hex(byte[] bytes, int length) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < length; i++)
			text.append(String.format("%02X", bytes[i] & 0xFF));
		return text.toString();
	}
}
