package com.norvimex.pinpadConnector.adapter.bancomer;

import com.norvimex.pinpadConnector.adapter.IPOSPinpadController;
import com.norvimex.pinpadConnector.dto.PinpadConfirmDTO;
import com.norvimex.pinpadConnector.dto.PinpadReadCardDTO;
import com.norvimex.pinpadConnector.dto.PinpadSignDTO;
import com.norvimex.vtol.direct.entities.ControllerResponseEvent;
import com.norvimex.vtol.direct.entities.IListener;
import com.norvimex.vtol.direct.entities.Pack;
import com.norvimex.vtol.direct.util.EncodingUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

/**
 * The Bancomer EMV pinpad adapter that POSPinpadBancomerController creates from
 * pinpad.classNameImpl. Each command is its ASCII code plus a payload of 0xc1 (and 0xe1) tagged
 * fields, framed by agregaExtremos and sent awaiting the reply; every reply and status goes to the
 * controller set by setDeviceEventConnector.
 */
public class POSPinpadEMVBancomerAdapter extends POSPinpadEMVBancomerAdapterSynchronize {

	private static final String EMV_CMD_C12 						= "C12";
	private static final String EMV_CMD_C14 						= "C14";
	private static final String EMV_CMD_C25 						= "C25";
	private static final String EMV_CMD_C50 						= "C50";
	private static final String EMV_CMD_C51 						= "C51";
	private static final String EMV_CMD_C54 						= "C54";
	private static final String EMV_CMD_Q8 							= "Q8";
	private static final String EMV_CMD_Z1 							= "Z1";
	private static final String EMV_CMD_Z4 							= "Z4";
	private static final String EMV_CMD_Z6 							= "Z6";
	private static final String EMV_CMD_Z7 							= "Z7";
	private static final String EMV_CMD_Z8 							= "Z8";
	private static final String EMV_CMD_Z9 							= "Z9";
	private static final String EMV_CMD_Z10 						= "Z10";
	private static final String EMV_CMD_Z11 						= "Z11";
	private static final String EMV_CMD_Z12 						= "Z12";
	private static final String EMV_CMD_CC1 						= "CC1";

	/**
	 * Stays null until setDeviceEventConnector is called, and sendDeviceEvent drops every reply
	 * and status until then.
	 */
	private IPOSPinpadController controller;
	private String pinpadVersionC50;
	private String cleanC54;
	private boolean pinpadVersionC50Enabled;
	private String binesID;

	/**
	 * pinpad.versionC50 is the lowest pinpad version (the number that Q8 reports) that reads a
	 * BIN with C50; empty or missing always uses Z4. pinpad.cleanC54 "true" sends an empty C54
	 * before the Q8 that opens each read.
	 */
	public POSPinpadEMVBancomerAdapter(Map prop) {
		super(prop);

		// Read as a String: any other value type in the map fails here with a ClassCastException.
		this.pinpadVersionC50 = (String) this.properties.get("pinpad.versionC50");
		this.cleanC54 = (String) this.properties.get("pinpad.cleanC54");
	}

	public void sendDeviceEvent(ControllerResponseEvent event) {
		if (controller != null)
			controller.processResponse(event);
	}

	public void setDeviceEventConnector(IPOSPinpadController controller) {
		this.controller = controller;
	}

	/**
	 * Payload: sale, cancellation and key-injection flags as one-byte fields, then the amount and
	 * the cash-back amount as four big-endian bytes each.
	 */
	public void sendMessageC51(boolean venta, boolean cancelacion, boolean inyeccion, int amount, int cashBack) {

		logger.debug("send sendMessageC51 - venta:" + venta + " cancelacion:" + cancelacion
					+ " inyeccion:" + inyeccion + " amount:" + amount + " cashBack:" + cashBack);

		byte[] datos = null;

		// Each flag is a 0xc1 field of length 1 holding 0 or 1. The whole C51 payload is 3 × 3 + 2
		// × (2 + 4) = 21 bytes.
		datos = new byte[]{(byte) 0xc1, 0x01, (byte) (venta ? 1 : 0)};
		datos = concatenarBytes(datos, new byte[]{(byte) 0xc1, 0x01, (byte) (cancelacion ? 1 : 0)});
		datos = concatenarBytes(datos, new byte[]{(byte) 0xc1, 0x01, (byte) (inyeccion ? 1 : 0)});
		datos = concatenarBytes(datos, new byte[]{(byte) 0xc1, 0x04});
		// The 0x04 length byte just before must match the four bytes obtieneImporte gives for the
		// amount.
		datos = concatenarBytes(datos, obtieneImporte(amount));
		datos = concatenarBytes(datos, new byte[]{(byte) 0xc1, 0x04});
		datos = concatenarBytes(datos, obtieneImporte(cashBack));

		sendCommand(EMV_CMD_C51, datos);
	}

	/**
	 * Payload: the iso code in a 0xc1 field, then an 0xe1 block with the authorization (89), the
	 * host response code (8A), the issuer authentication data (91) and the date and time.
	 */
	public void sendMessageC54(String authorization, String code, String tag91, String isoCode) {

		logger.debug("send sendMessageC54 - authorization:" + authorization + " code:" + code
					+ " isoCode:" + isoCode);

		byte[] datos = null;
		byte[] datosE1 = null;

		datosE1 = tlv(new byte[]{(byte) 0x89}, authorization);
		datosE1 = concatenarBytes(datosE1, tlv(new byte[]{(byte) 0x8a}, code));
		datosE1 = concatenarBytes(datosE1, tlv(new byte[]{(byte) 0x91}, tag91));

		// One Date feeds both the 9A date and the 9F21 time, so the two fields agree even when the
		// clock passes midnight between them.
		Date date = new Date();
		datosE1 = concatenarBytes(datosE1, new byte[]{(byte) 0x9a, 0x03});
		// The declared length 0x03 assumes Pack writes the six digits of yyMMdd into three bytes.
		// The same holds for HHmmss below.
		datosE1 = concatenarBytes(datosE1, new Pack(new SimpleDateFormat("yyMMdd").format(date)).writeValue());
		datosE1 = concatenarBytes(datosE1, new byte[]{(byte) 0x9f, 0x21, 0x03});
		datosE1 = concatenarBytes(datosE1, new Pack(new SimpleDateFormat("HHmmss").format(date)).writeValue());

		datos = tlv(new byte[]{(byte) 0xc1}, isoCode);
		// The 0xe1 block length is a single byte, so the 89, 8A, 91, date and time fields together
		// must stay under 256 bytes.
		datos = concatenarBytes(datos, new byte[]{(byte) 0xe1, (byte) datosE1.length});
		datos = concatenarBytes(datos, datosE1);

		sendCommand(EMV_CMD_C54, datos);
	}

	/**
	 * A C54 with no iso code and an empty 0xe1 block: ends any transaction left open on the pinpad.
	 */
	public void sendMessageC54Clean() {

		logger.debug("send sendMessageC54Clean");

		// sendCommand still puts a two-byte length header before these four bytes.
		sendCommand(EMV_CMD_C54, new byte[]{(byte) 0xc1, 0x00, (byte) 0xe1, 0x00});
	}

	public void synchronize5EncriptKey() {
	}

	public void sendMessageZ10() {

		logger.debug("send sendMessageZ10");

		// Z10 goes through sendCommand, so even an empty payload is sent with a zero two-byte
		// length header.
		sendCommand(EMV_CMD_Z10, new byte[0]);
	}

	/**
	 * The EX token of the host goes as it came, after the two-byte length.
	 */
	public void sendMessageZ11(String tokenEX) {

		logger.debug("send sendMessageZ11");

		// ISO-8859-1 gives one byte per character, so the length header equals the token's
		// character count.
		sendCommand(EMV_CMD_Z11, EncodingUtils.getBytesIso8859(tokenEX));
	}

	/**
	 * The ET token (the BIN table) goes as it came, after the two-byte length.
	 */
	public void sendMessageC14(String tokenET) {

		logger.debug("send sendMessageC14");

		sendCommand(EMV_CMD_C14, EncodingUtils.getBytesIso8859(tokenET));
	}

	public void sendMessageZ4() {

		logger.debug("send sendMessageZ4");

		// A short command: no length header, so the frame holds only the code "Z4".
		sendShortCommand(EMV_CMD_Z4, new byte[0]);
	}

	/**
	 * Payload: the script type ("71" or "72"), its part ("01" whole, "81" first, "91" second) and
	 * the script in hex, each as ASCII text in a 0xc1 field; a part holds at most 249 characters.
	 */
	public void sendMessageC25(String type, String script, String numScript) {

		logger.debug("send sendMessageC25 - type:" + type + " part:" + numScript);

		byte[] datos = null;

		datos = tlv(new byte[]{(byte) 0xc1}, type);
		datos = concatenarBytes(datos, tlv(new byte[]{(byte) 0xc1}, numScript));
		datos = concatenarBytes(datos, tlv(new byte[]{(byte) 0xc1}, script));

		sendCommand(EMV_CMD_C25, datos);
	}

	/**
	 * Runs the issuer script of the type ("71" or "72") sent by C25.
	 */
	public void sendMessageC12(String type) {

		logger.debug("send sendMessageC12 - type:" + type);

		sendCommand(EMV_CMD_C12, tlv(new byte[]{(byte) 0xc1}, type));
	}

	public void setBinesID(String value) {
		this.binesID = value;
	}

	public void sendMessageC50(int amount) {

		logger.debug("send sendMessageC50 - amount:" + amount);

		byte[] datos = new byte[]{(byte) 0xc1, 0x04};
		datos = concatenarBytes(datos, obtieneImporte(amount));

		sendCommand(EMV_CMD_C50, datos);
	}

	public void sendMessageQ8() {

		logger.debug("send sendMessageQ8");

		sendShortCommand(EMV_CMD_Q8, new byte[0]);
	}

	public String getPinpadVersionC50() {
		return pinpadVersionC50;
	}

	public String getCleanC54() {
		return cleanC54;
	}

	/**
	 * Asks the customer for the PIN; with confirmNip the pinpad asks for it twice.
	 */
	public void sendMessageZ1(boolean confirmNip) {

		logger.debug("send sendMessageZ1 - confirm:" + confirmNip);

		// Sent short, so the 0xc1 field follows the code directly with no two-byte length ahead of
		// it.
		sendShortCommand(EMV_CMD_Z1, new byte[]{(byte) 0xc1, 0x01, (byte) (confirmNip ? 1 : 0)});
	}

	public void sendMessageZ5(boolean value) {
	}

	public void sendMessageZ9(byte[] workingKey, byte[] crc32) {

		logger.debug("send sendMessageZ9");

		byte[] datos = tlv(new byte[]{(byte) 0xc1}, workingKey);
		datos = concatenarBytes(datos, tlv(new byte[]{(byte) 0xc1}, crc32));

		sendShortCommand(EMV_CMD_Z9, datos);
	}

	public void sendMessageZ6(String keyType) {

		logger.debug("send sendMessageZ6 - keyType:" + keyType);

		sendShortCommand(EMV_CMD_Z6, tlv(new byte[]{(byte) 0xc1}, keyType));
	}

	public void sendMessageZ7() {

		logger.debug("send sendMessageZ7");

		sendShortCommand(EMV_CMD_Z7, new byte[0]);
	}

	public void sendMessageZ8(byte[] masterKey, byte[] checkValue, byte[] crc32) {

		logger.debug("send sendMessageZ8");

		byte[] datos = tlv(new byte[]{(byte) 0xc1}, masterKey);
		datos = concatenarBytes(datos, tlv(new byte[]{(byte) 0xc1}, checkValue));
		datos = concatenarBytes(datos, tlv(new byte[]{(byte) 0xc1}, crc32));

		sendShortCommand(EMV_CMD_Z8, datos);
	}

	/**
	 * The modulus goes in an 0xe1 field with a two-byte length, since a 2048-bit key takes 256
	 * bytes; version, exponent and CRC in 0xc1 fields.
	 */
	public void sendMessageZ12(byte[] versionRsa, byte[] moduloRsa, byte[] exponenteRsa, byte[] crc32Rsa) {

		logger.debug("send sendMessageZ12");

		// A null modulus becomes a zero-length field. tlv gives the same treatment to null
		// version, exponent and CRC.
		byte[] modulo = moduloRsa == null ? new byte[0] : moduloRsa;

		byte[] datos = tlv(new byte[]{(byte) 0xc1}, versionRsa);
		datos = concatenarBytes(datos, new byte[]{(byte) 0xe1});
		// A two-byte length, since one byte cannot hold the 256 bytes of a 2048-bit modulus.
		datos = concatenarBytes(datos, obtieneHeaderLongitud(modulo.length));
		datos = concatenarBytes(datos, modulo);
		datos = concatenarBytes(datos, tlv(new byte[]{(byte) 0xc1}, exponenteRsa));
		datos = concatenarBytes(datos, tlv(new byte[]{(byte) 0xc1}, crc32Rsa));

		// Goes through sendCommand, so the whole payload gets its own two-byte length header as
		// well.
		sendCommand(EMV_CMD_Z12, datos);
	}

	public void setPinpadVersionC50(boolean enabled) {
		this.pinpadVersionC50Enabled = enabled;
	}

	public void sendMessageCC1() {

		logger.debug("send sendMessageCC1");

		sendShortCommand(EMV_CMD_CC1, new byte[0]);
	}

	/**
	 * Code, two-byte payload length and payload, framed and sent awaiting the reply.
	 */
	private void sendCommand(String code, byte[] datos) {

		byte []bytesSend	= null;

		// The header counts only the payload, not the code. For C51 it carries 21.
		datos = concatenarBytes(obtieneHeaderLongitud(datos.length), datos);

		// The command code goes out as its ASCII bytes, e.g. "C51" is three bytes.
		bytesSend = EncodingUtils.getBytesIso8859(code);
		bytesSend = concatenarBytes(bytesSend, datos);
		// Framing comes last, so the code, header and payload all sit inside the frame ends.
		bytesSend = agregaExtremos(bytesSend);

		sendMessageWithThread(bytesSend, true);
	}

	/**
	 * Code and payload with no length header, framed and sent awaiting the reply: the key and
	 * query commands (Q8, Z1, Z4, Z6 to Z9, CC1).
	 */
	private void sendShortCommand(String code, byte[] datos) {

		byte []bytesSend	= null;

		bytesSend = EncodingUtils.getBytesIso8859(code);
		bytesSend = concatenarBytes(bytesSend, datos);
		bytesSend = agregaExtremos(bytesSend);

		sendMessageWithThread(bytesSend, true);
	}

	/** Tag, one-byte length and the text as ISO-8859-1; null is sent as an empty field. */
	private byte[] tlv(byte[] tag, String value) {
		// A null value is sent as a zero-length field instead of failing on the encode.
		return tlv(tag, value == null ? new byte[0] : EncodingUtils.getBytesIso8859(value));
	}

	/** Tag, one-byte length and the bytes; null is sent as an empty field. */
	private byte[] tlv(byte[] tag, byte[] value) {
		if (value == null)
			value = new byte[0];
		// obtieneLongitud writes one length byte, which is why a C25 script part is limited to 249
		// characters.
		return concatenarBytes(concatenarBytes(tag, obtieneLongitud(value.length)), value);
	}

	public void synchronize() {
	}

	public void sendMessageContactless(String firmTrack2) {
	}

	public void sendMessageReadCard() {
	}

	public void sendMessageReadCard(PinpadReadCardDTO pinpadReadCardDTO) {
	}

	public void sendMessageConfirm(PinpadConfirmDTO confirmDTO) {
	}

	public void sendCancelPayment(String code, String isoCode, String token) {
	}

	public void sendMessageStartInject() {
	}

	public void sendMessageInject(String data) {
	}

	public void sendMessageBines(String data) {
	}

	public void cancelMessageInject(String code, String isoCode, String token) {
	}

	public void setListener(IListener iListener) {
	}

	public void sign(PinpadSignDTO pinpadSignDTO) {
	}

	public void startUpdateBins() {
	}
}
