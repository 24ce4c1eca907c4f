/*
 * Interprets response frames from a card pinpad and keeps the card and session data they carry for
 * the caller to read through getters. updateStatus receives controller events and passes data
 * frames to processResponse, which takes the message code from the frame and hands the frame to
 * one handler per code. Each handler checks the status characters and parses TLV and
 * length-prefixed fields into shared fields such as the tracks, tokens, cryptogram, input mode,
 * PAN and pin block. Every failure ends in setearError, which sets requestMessage to MSG_ERROR and
 * fills errorMessage. Chip read failures may instead set MSG_FALLBACK and count a retry in
 * intentosFallback. inicializa clears most per-transaction fields between transactions, and the
 * constructor reads the EMV exception settings that setTagsAttributes uses.
 */
package com.norvimex.pinpadConnector.adapter.bancomer;

import com.norvimex.bridge.bcore.i18n.Messages;
import com.norvimex.pinpadConnector.PinpadConstant;
import com.norvimex.pinpadConnector.adapter.POSPinpadAdapter;
import com.norvimex.pinpadConnector.util.PinpadUtil;
import com.norvimex.vtol.direct.configurator.FileConfiguratorVtolDirect;
import com.norvimex.vtol.direct.entities.ControllerResponseEvent;
import com.norvimex.vtol.direct.util.EncodingUtils;
import com.norvimex.vtol.direct.util.POSUtil;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * The class uses raw Map and Hashtable instances from the configuration and PinpadUtil without
 * type parameters, which is why raw-type warnings are suppressed.
 */
@SuppressWarnings("rawtypes")
public class POSPinpadBancomerDevice {

	private static Logger	logger						= Logger.getLogger(POSPinpadBancomerDevice.class);

	/**
	 * Message codes compared against requestMessage. Three-character codes are taken as they
	 * appear in characters 1 to 3 of a frame. Z4, Q8, Z6, Z7, Z8, Z9 and Z1 are two-character
	 * codes that processResponse narrows the three characters down to.
	 */
	public static final String	MSG_C12	   = "C12";
	public static final String	MSG_C14	   = "C14";
	public static final String	MSG_C20    = "C20";
	public static final String	MSG_C23	= "C23";
	public static final String	MSG_C25	= "C25";
	public static final String	MSG_C30	= "C30";
	public static final String	MSG_C33	= "C33";
	public static final String	MSG_C34	= "C34";
	public static final String	MSG_C53	= "C53";
	public static final String	MSG_C54	= "C54";
	public static final String	MSG_I02 = "I02";
	public static final String	MSG_Z4 	= "Z4";
	public static final String	MSG_Z6 	= "Z6";
	public static final String	MSG_Z7 	= "Z7";
	public static final String	MSG_Z8 	= "Z8";
	
	public static final String	MSG_C50    = "C50";
	
	public static final String	MSG_Q8 = "Q8";
	public static final String	MSG_Z1 = "Z1";

	public static final String	MSG_Z10 = "Z10";

	public static final String	MSG_Z11 = "Z11";
	public static final String	MSG_Z9 = "Z9";
	public static final String	MSG_Z12 = "Z12";
	public static final String	MSG_CC1 = "CC1";
	/**
	 * These three values are outcome markers. They are never read from a frame. Handlers write
	 * MSG_ERROR or MSG_FALLBACK into requestMessage so the caller can tell a failure or a retry
	 * request from a normal reply.
	 */
	public static final String	MSG_ERROR	  = "MSG_ERROR";
	public static final String	MSG_FALLBACK  = "MSG_FALLBACK";
	public static final String	MSG_C54_CLEAN = "C54_CLEAN";

	/**
	 * A placeholder placed between the localized texts in ejPinpadErrorString. This class only
	 * inserts it and never replaces it.
	 */
	public static final String	TRX_KEY = "$#{TRX}";

	/**
	 * The value of communication changes to ENCRYP whenever processResponseC53 accepts encrypted
	 * card data. inicializa does not reset it, so only setCommunication brings it back to NORMAL.
	 */
	public static final String	NORMAL = "NORMAL";
	public static final String	ENCRYP = "ENCRYP";
	public String communication = POSPinpadBancomerDevice.NORMAL;

	/**
	 * Retry limit for chip failures, with intentosFallback starting at 0. The first failure raises
	 * the count to 1 and asks for a retry. The second raises it to 2 and asks for the stripe
	 * reader. The third is an error. Once the count is 2, a chip read is rejected and a stripe
	 * read is tagged FALLBACK_BAND.
	 */
	public static final int MAX_INTENTOS_FALLBACK = 1;

	/**
	 * Holds the code of the last frame handled, or one of the outcome markers MSG_ERROR or
	 * MSG_FALLBACK, or the ACK or CTS text copied from a status event.
	 */
	private String requestMessage;
	private String errorMessage;
	/**
	 * Stays null until a read handler sets it. processResponseC54 treats null as its own error
	 * case, and setTagsAttributes calls equals on it directly.
	 */
	private Integer inputMode;

	private int intentosFallback = 0;

	private boolean nip;
	private boolean reverseForty;
	private boolean autografa;
	private boolean sinFirma;
	private boolean firmaElectronica;
	private boolean initialized = true;
	private boolean actualizarBines;

	private String nombre;
	private String criptograma;
	private String arqc;
	private String cvm;
	private String applicationID;
	private String entryMode;
	private String tokenET;

	private boolean forceKeysInjection;
	private String ejPinpadErrorString;

	private byte[] track1;
	private byte[] track2;
	private byte[] tokens;
	private byte[] track2BinExcepcion;
	private byte[] plainExpDate;
	private byte[] plainCvv2;
	private String responseC54;
	private String pan;
	private String cardSequenceNumber;
	private String emvFullGradeIcc;
	private String chipTokens;
	private String applicationLabel;
	/**
	 * When true, C54 frames only update requestMessage and lastResponse. processResponse returns
	 * before processResponseC54, so responseC54 is not stored and no status is checked.
	 */
	private boolean queryPan;

	/**
	 * The raw text of the last frame that was at least four characters long, stored before that
	 * frame is dispatched.
	 */
	private String lastResponse;

	/**
	 * Supplies the code that processResponseC34 compares with tag 8A, and the points-lookup flag
	 * that processResponseC54 checks. inicializa sets it to null.
	 */
	private ConfirmDTO confirmDTO;
	
	/**
	 * Both values are set once by the constructor. setTagsAttributes uses them only when the
	 * length is positive and the prefix is non-null.
	 */
	private String emvExceptionPrefix;
	private int emvExceptionLength;
	
	private String versionPinpad;
	private String pinBlock;
	
	private boolean NIPExitoso;

	private String serialPinpad;
	
	/**
	 * Set to true by a Z6 or Z7 reply with status 00. Only inicializa or a setter call sets it
	 * back to false.
	 */
	private boolean keyExists;
	
	/**
	 * Set to true by a Z8 or CC1 reply whose status is not 00. inicializa leaves it as it is, so
	 * it stays true until setErrorInject(false) is called.
	 */
	private boolean errorInject;
	
	/**
	 * The host's answer for the confirmation step. It is an inner, non-static class, so creating
	 * one needs a POSPinpadBancomerDevice instance.
	 */
	public class ConfirmDTO {
		private String status;
		private String authorization;
		private String code34;
		private String tokenTlv91;
		private String tokenTlv71;
		private String tokenTlv72;
		private boolean sendSecondMessage;
		private String isoCode;
		private boolean isPointsLookup;
		
		public boolean isPointsLookup() {
			return isPointsLookup;
		}
		
		public void setPointsLookup(boolean isPointsLookup) {
			this.isPointsLookup = isPointsLookup;
		}

		public String getStatus() {
			return status;
		}
		
		public void setStatus(String status) {
			this.status = status;
		}
		
		public String getAuthorization() {
			return authorization;
		}
		
		public void setAuthorization(String authorization) {
			this.authorization = authorization;
		}

		public String getCode34() {
			return code34;
		}

		public void setCode34(String code34) {
			this.code34 = code34;
		}
		
		public String getTokenTlv91() {
			return tokenTlv91;
		}
		
		public void setTokenTlv91(String tokenTlv91) {
			this.tokenTlv91 = tokenTlv91;
		}
		
		public String getTokenTlv71() {
			return tokenTlv71;
		}

		/**
		 * An empty string is stored as null, so callers only need to test for null.
		 */
		public void setTokenTlv71(String tokenTlv71) {
			this.tokenTlv71 = tokenTlv71;
			if (tokenTlv71 == null || tokenTlv71.equals(""))
				this.tokenTlv71 = null;
		}
		
		public String getTokenTlv72() {
			return tokenTlv72;
		}

		
		/**
		 * An empty string is stored as null here too, the same as for tokenTlv71.
		 */
		public void setTokenTlv72(String tokenTlv72) {
			this.tokenTlv72 = tokenTlv72;
			if (tokenTlv72 == null || tokenTlv72.equals(""))
				this.tokenTlv72 = null;
		}
		
		public boolean isSendSecondMessage() {
			return sendSecondMessage;
		}
		
		public void setSendSecondMessage(boolean sendSecondMessage) {
			this.sendSecondMessage = sendSecondMessage;
		}
		
		public String getIsoCode() {
			return isoCode;
		}
		
		public void setIsoCode(String isoCode) {
			this.isoCode = isoCode;
		}
	}

	/**
	 * config must not be null. An empty prefix is stored as null. A missing or empty length leaves
	 * emvExceptionLength at 0, which turns the exception check off. A length that is not numeric
	 * makes new Integer throw NumberFormatException.
	 */
	public POSPinpadBancomerDevice(Map config) {
		
		this.emvExceptionPrefix = (String)config.get("pinpad.emvExceptionPrefix");
		if (this.emvExceptionPrefix != null && this.emvExceptionPrefix.equals(""))
			this.emvExceptionPrefix = null;
		String aux = (String)config.get("pinpad.emvExceptionLength");
		if (aux != null && !aux.equals("")) {
			this.emvExceptionLength = new Integer(aux).intValue();
		}
	}		
	
	/**
	 * Data events are parsed. Status and error events carrying the ACK or CTS command are copied
	 * into requestMessage so the caller can see the handshake. Any other status or error event
	 * becomes an error whose message is the event type itself. Event types other than these three
	 * are ignored.
	 */
	public void updateStatus(ControllerResponseEvent event) {
		if (event.getEventType().equals(ControllerResponseEvent.EVENT_TYPE_DATA)) {
			processResponse(event.getMessage());
		} else if (event.getEventType().equals(ControllerResponseEvent.EVENT_TYPE_STATUS)
					|| event.getEventType().equals(ControllerResponseEvent.EVENT_TYPE_ERROR)) {
			if (event.getMessage().equals(POSPinpadAdapter.EMV_ACK_CMD) ||
					event.getMessage().equals(POSPinpadAdapter.EMV_CTS_CMD)) {
				setRequestMessage(event.getMessage());
			} else {
				setearError(event.getEventType());	
			}
		}
	}

	/**
	 * Frames shorter than four characters are rejected before the substring calls below could
	 * fail.
	 */
	private void processResponse(String response) {
		
		if (response.length() < 4) {
			logger.error("Respuesta incorrecta del pinpad " + response);
			setearError();
			return;
		}

		this.setLastResponse(response);
		// Character 0 is skipped and characters 1 to 3 become the code. For example, a frame
		// starting with any character followed by "Z40" gives "Z40", which the chain below narrows
		// to "Z4".
		this.setRequestMessage(response.substring(1, 4));
		// Z1 is narrowed only when characters 1 to 5 are not Z1000, Z1100 or Z1200. Those three
		// keep the code "Z10", "Z11" or "Z12" and reach their own handlers. "Z1001" becomes Z1.
		// This test reads characters 1 to 5, so it relies on the frame being at least six
		// characters long.
		if (getRequestMessage().substring(0, 2).equals(POSPinpadBancomerDevice.MSG_Z4)) {
			this.setRequestMessage(POSPinpadBancomerDevice.MSG_Z4);
		} else if (getRequestMessage().substring(0, 2).equals(POSPinpadBancomerDevice.MSG_Q8)) {
			this.setRequestMessage(POSPinpadBancomerDevice.MSG_Q8);
		} else if (getRequestMessage().substring(0, 2).equals(POSPinpadBancomerDevice.MSG_Z6)) {
			this.setRequestMessage(POSPinpadBancomerDevice.MSG_Z6);
		} else if (getRequestMessage().substring(0, 2).equals(POSPinpadBancomerDevice.MSG_Z7)) {
			this.setRequestMessage(POSPinpadBancomerDevice.MSG_Z7);
		} else if (getRequestMessage().substring(0, 2).equals(POSPinpadBancomerDevice.MSG_Z8)) {
			this.setRequestMessage(POSPinpadBancomerDevice.MSG_Z8);
		} else if (getRequestMessage().substring(0, 2).equals(POSPinpadBancomerDevice.MSG_Z9)) {
			this.setRequestMessage(POSPinpadBancomerDevice.MSG_Z9);
		} else if (getRequestMessage().substring(0, 2).equals(POSPinpadBancomerDevice.MSG_Z1) &&
				!response.substring(1,6).equals("Z1000") &&
				!response.substring(1,6).equals("Z1100") &&
				!response.substring(1,6).equals("Z1200") ) {
			logger.error("respuesta del z1...");
			logger.error("response1-6: "+response.substring(1,6));
			this.setRequestMessage(POSPinpadBancomerDevice.MSG_Z1);
		}
		
		if (isQueryPan() && getRequestMessage().equals(POSPinpadBancomerDevice.MSG_C54)) {
			return;
		}
		
		// C12, C23, C25 and I02 are accepted with no parsing. requestMessage keeps the code, and
		// no field changes.
		if (getRequestMessage().equals(POSPinpadBancomerDevice.MSG_C12)) {
		} else if (getRequestMessage().equals(POSPinpadBancomerDevice.MSG_C14)) {
			processResponseC14(response);
		} else if (getRequestMessage().equals(POSPinpadBancomerDevice.MSG_C20)) {
			processResponseC20(response);
		} else if (getRequestMessage().equals(POSPinpadBancomerDevice.MSG_C23) ||
				getRequestMessage().equals(POSPinpadBancomerDevice.MSG_C25)) {
		} else if (getRequestMessage().equals(POSPinpadBancomerDevice.MSG_C30)) {
			processResponseC30(response);
		} else if (getRequestMessage().equals(POSPinpadBancomerDevice.MSG_C33)) {
			processResponseC33(response);
		} else if (getRequestMessage().equals(POSPinpadBancomerDevice.MSG_C34)) {
			processResponseC34(response);
		} else if (getRequestMessage().equals(POSPinpadBancomerDevice.MSG_C53)) {
			processResponseC53(response);
		} else if (getRequestMessage().equals(POSPinpadBancomerDevice.MSG_C54)) {
			processResponseC54(response);
		} else if (getRequestMessage().equals(POSPinpadBancomerDevice.MSG_I02) ||
				getRequestMessage().equals(POSPinpadBancomerDevice.MSG_C23)) {
		} else if (getRequestMessage().equals(POSPinpadBancomerDevice.MSG_Z4) || 
				getRequestMessage().equals(POSPinpadBancomerDevice.MSG_C50)) {
			processResponseReadBin(response);
		} else if (getRequestMessage().equals(POSPinpadBancomerDevice.MSG_Z10)) {
			processResponseZ10(response);
		} else if (getRequestMessage().equals(POSPinpadBancomerDevice.MSG_Z11)) {
			processResponseZ11(response);
		} else if (getRequestMessage().equals(POSPinpadBancomerDevice.MSG_Q8)) {
			processResponseQ8(response);
		} else if (getRequestMessage().equals(POSPinpadBancomerDevice.MSG_Z1)) {
			processResponseZ1(response);
		} else if (getRequestMessage().equals(POSPinpadBancomerDevice.MSG_Z9)) {
			processResponseZ9(response);
		} else if (getRequestMessage().equals(POSPinpadBancomerDevice.MSG_Z12)) {
			processResponseZ12(response);
		} else if (getRequestMessage().equals(POSPinpadBancomerDevice.MSG_Z6)) {
			processResponseZ6(response);
		} else if (getRequestMessage().equals(POSPinpadBancomerDevice.MSG_Z7)) {
			processResponseZ7(response);
		} else if (getRequestMessage().equals(POSPinpadBancomerDevice.MSG_Z8)) {
			processResponseZ8(response);
		} else if (getRequestMessage().equals(POSPinpadBancomerDevice.MSG_CC1)) {
			processResponseCC1(response);
		} else if (getRequestMessage().equals(POSPinpadBancomerDevice.MSG_C54_CLEAN)) {
			processResponseC54Clean(response);
		} else {
			logger.error("PinPad Mensaje " + getRequestMessage() + " desconocido");
			setearError();
		}
	}

	/**
	 * Characters 4 and 5 hold the status. "00" means a chip read, "21" a stripe read, "10", "22"
	 * and "42" ask for a chip retry, and every other value is an error.
	 */
	private void processResponseC30(String response) {
		String responseCode = response.substring(4, 6);
		if (responseCode.equals("00")) {
			setInputMode(PinpadConstant.SMART_CHIP);
			// A chip read is refused once the retry limit has been passed, so a transaction that
			// already fell back cannot return to the chip.
			if (intentosFallback > MAX_INTENTOS_FALLBACK) {
				logger.error("intentosFallback:"+
						intentosFallback+" MAX_INTENTOS_FALLBACK:"+MAX_INTENTOS_FALLBACK+" E3 Falla lectura de datos - 1");
				setearError("E3 Falla lectura de datos");
				return;
			}
			byte[] tlv = { (byte) 0x4F };
			String tlvData = POSUtil.getAscToHex(EncodingUtils.getBytesIso8859(POSUtil.getTLV(tlv, response)));
			// The hex of tag 4F must begin with one of the two accepted ten-character prefixes.
			// Anything else is treated as an internal error.
			if (!tlvData.substring(0, 10).equals("A000000003") && !tlvData.substring(0, 10).equals("A000000004")) {
				logger.error("Error datos campo TLV 4F " + tlvData);
				setearError("U1 Error Interno");
				return;
			}
		} else if (responseCode.equals("21")) {
			// A stripe read after the retry limit is recorded as FALLBACK_BAND instead of
			// PINPAD_BAND.
			setInputMode(PinpadConstant.PINPAD_BAND);
			if (intentosFallback > MAX_INTENTOS_FALLBACK)
				setInputMode(PinpadConstant.FALLBACK_BAND);
			
			// bandaDivideTracks leaves track2 null when it finds no C2 marker or no start and end
			// sentinel. That case is checked right after.
			bandaDivideTracks(response);
			if (getTrack2() == null) {
				logger.error("Error obteniendo tracks por banda - longitud response:" + response.length());
				setearError("Error obteniendo track, tarjeta ingresada por banda");
				return;
			} 
			
			if (this.track1 != null) {
				logger.debug("Mensaje C30 - track1:" + describeTrack(getTrack1()));
			}
			if (this.track2 != null) {
				logger.debug("Mensaje C30 - track2:" + describeTrack(getTrack2()));
			}
		} else if (responseCode.equals("10") || responseCode.equals("22") || responseCode.equals("42")) {
			// Shared retry pattern. While the count is within the limit it increments,
			// requestMessage becomes MSG_FALLBACK, and the message depends on whether the new
			// count is still within the limit.
			if (intentosFallback <= MAX_INTENTOS_FALLBACK) {
				intentosFallback++;
				setRequestMessage(POSPinpadBancomerDevice.MSG_FALLBACK);
				if (intentosFallback <= MAX_INTENTOS_FALLBACK)
					setErrorMessage("FALLA EN CHIP REINTENTE");
				else
					setErrorMessage("USE LECTOR DE BANDA");
			} else {
				logger.error("intentosFallback:"+
						intentosFallback+" MAX_INTENTOS_FALLBACK:"+MAX_INTENTOS_FALLBACK+" E3 Falla lectura de datos - 2");
				setearError("E3 Falla lectura de datos");
			}
		} else if (responseCode.equals("23")) {
			logger.info("Mensaje C30 - Code:" + responseCode + " TARJETA REMOVIDA");
			setearError(responseCode + " TARJETA REMOVIDA");
		} else if (responseCode.equals("99")) {
			logger.info("Mensaje C30 - Code:" + responseCode + " RETIRAR TARJETA");
			setearError(responseCode + " RETIRAR TARJETA");
		} else {
			logger.info("Mensaje C30 - Code:" + responseCode + " FALLA TARJETA CHIP");
			setearError(responseCode + " FALLA TARJETA CHIP");
		}
	}

	/**
	 * On status "00", the first hex digit of tag 9F27 decides the result. "8" is accepted. "40"
	 * and any other value that is not "00" are EMV errors. "00" leads to a check of tag 95. Unlike
	 * processResponseC30, status "21" here asks for a retry.
	 */
	private void processResponseC33(String response) {
		String responseCode = response.substring(4, 6);
		if (responseCode.equals("00")) {
			byte[] tlv = { (byte) 0x9F, 0x27 };
			String tlvData = POSUtil.getAscToHex(EncodingUtils.getBytesIso8859(POSUtil.getTLV(tlv, response)));
			if (tlvData.substring(0, 1).equals("8")) {
				setTrack1(null);
				// Track 2 is rebuilt from the chip tags. Track 1 is cleared because a chip reply
				// gives no track 1.
				setTrack2(obtieneTrack2Chip(response));

				setNombre(POSUtil.getTLV(new byte[] { (byte) 0x5F, (byte) 0x20 }, response));
				setTokens(EncodingUtils.getBytesIso8859(POSUtil.getTLV(new byte[] { (byte) 0xE2 }, response)));
				setCardSequenceNumber(
							POSUtil.getAscToHex(EncodingUtils.getBytesIso8859(POSUtil.getTLV(new byte[] { (byte) 0x5F, (byte) 0x34 }, response))));
				setCriptograma(POSUtil.getAscToHex(
							EncodingUtils.getBytesIso8859(POSUtil.getTLV(new byte[] { (byte) 0x9F, (byte) 0x26 }, response))));
				// The NIP flag comes from the third byte of tag 9F34 and a byte following the
				// second C2 marker (see obtieneNip).
				setNip(obtieneNip(response));

				logger.debug("Mensaje C33 procesado correctamente");
				if (this.track1 != null) {
					logger.debug("Mensaje C33 - track1:" + describeTrack(getTrack1()) + " nombre:" + this.nombre);
				}
				if (this.track2 != null) {
					logger.debug("Mensaje C33 - track2:" + describeTrack(getTrack2()));
				}
				logger.debug("Mensaje C33 - tokens:" + new String(getTokens()) + " secuence:" + getCardSequenceNumber()
									+ " criptograma:" + getCriptograma() + " nip:" + isNip());
			} else if (tlvData.substring(0, 2).equals("40")) {
				logger.info("Error datos TLV 9F27 " + tlvData + " Aprobación offline no habilitada");
				setearError("E5 Fallo Resultados EMV, RETIRE TARJETA");
			} else if (tlvData.substring(0, 2).equals("00")) {
				// Tag 95 is read as raw text and is not converted to hex. Its first two
				// characters, then characters 4 and 5, choose the message.
				String tlvData2 = POSUtil.getTLV(new byte[] { (byte) 0x95 }, response);
				if (tlvData2.substring(0, 2).equals("40")) {
					logger.info("Error Datos Campo TLV 95 " + tlvData2 + " FALLA TARJETA CHIP");
					setearError(responseCode + " FALLA TARJETA CHIP");
				} else if (tlvData2.substring(4, 6).equals("A0")) {
					logger.info("Error Datos Campo TLV 95 " + tlvData2 + " TARJETA BLOQUEADA");
					setearError(responseCode + " TARJETA BLOQUEADA");
				} else {
					logger.info("Error Datos Campo TLV 95 " + tlvData2 + " FALLA TARJETA CHIP");
					setearError(responseCode + " RETIRE TARJETA");
				}
			} else {
				logger.info("Error Datos Campo TLV 9F27 " + tlvData + " debe retirar la tarjeta");
				setearError("E5 Fallo Resultados EMV, RETIRE TARJETA");
			}
		} else if (responseCode.equals("10") || responseCode.equals("21") || responseCode.equals("22")
					|| responseCode.equals("42")) {
			if (intentosFallback <= MAX_INTENTOS_FALLBACK) {
				intentosFallback++;
				setRequestMessage(POSPinpadBancomerDevice.MSG_FALLBACK);
				if (intentosFallback <= MAX_INTENTOS_FALLBACK)
					setErrorMessage("FALLA EN CHIP REINTENTE");
				else
					setErrorMessage("USE LECTOR DE BANDA");
			} else {
				setearError("E5 Fallo Resultados EMV");
			}
		} else if (responseCode.equals("23")) {
			logger.info("Error Status Mensaje " + responseCode + " TARJETA REMOVIDA");
			setearError(responseCode + " TARJETA REMOVIDA");
		} else if (responseCode.equals("99")) {
			logger.info("Error Status Mensaje " + responseCode + " RETIRAR TARJETA");
			setearError(responseCode + " RETIRE TARJETA");
		} else {
			logger.info("Error Status Mensaje " + responseCode + " FALLA TARJETA CHIP");
			setearError(responseCode + " FALLA TARJETA CHIP");
		}
	}

	/**
	 * Compares the host code from confirmDTO with tag 8A from the card. A code other than 00 or 01
	 * passes only if it equals tag 8A. For example, code "05" with 8A "05" raises no error. Code
	 * 00 with a 9F27 value whose first hex digit is "0" sets reverseForty. Otherwise tag 8A must
	 * be "00".
	 */
	private void processResponseC34(String response) {
		String responseCode = response.substring(4, 6);
		if (responseCode.equals("00")) {
			String tag9F27 = POSUtil.getAscToHex(EncodingUtils.getBytesIso8859(POSUtil.getTLV(new byte[] { (byte) 0x9F, (byte) 0x27 }, response)));	
			String tag8A = POSUtil.getTLV(new byte[] { (byte) 0x8A }, response);
			
			if (!getCode34().equals("00") && !getCode34().equals("01")) {
				if (!getCode34().equals(tag8A)) {
					logger.info("Mensaje C34 code " + getCode34() + " RETIRE TARJETA");
					// ejPinpadErrorString is set only on failure paths. It joins localized texts,
					// the TRX_KEY placeholder and the value that failed.
					setEjPinpadErrorString(Messages.get("pinpad.error.mensaje.trx") + 
							TRX_KEY + Messages.get("pinpad.error.C34.2") + tag8A);
					this.setearError("RETIRE TARJETA");
				}
			} else if (getCode34().equals("00") && tag9F27.substring(0, 1).equals("0")) {
				logger.info("REVERSO 40, 9F27 " + tag9F27 + " autorizacion:" + getCode34());
				setEjPinpadErrorString(Messages.get("pinpad.error.mensaje.c34.uno") + tag9F27);
				this.setearError("REVERSO 40. RETIRE TARJETA");
				// reverseForty is set after the error, so the caller sees both MSG_ERROR and the
				// flag. inicializa clears the flag.
				this.setReverseForty(true);
			} else if (tag8A.equals("00")) {
				logger.debug("getCode34 es correcto");
			} else {
					logger.info("Mensaje C34 C8AH " + tag8A + " RETIRE TARJETA");
					setEjPinpadErrorString(Messages.get("pinpad.error.mensaje.trx") +
							TRX_KEY + Messages.get("pinpad.error.C34.11.8AH") + tag8A);
					this.setearError("C34-2 RETIRE TARJETA");
			}
		} else if (responseCode.equals("10") || responseCode.equals("21") 
				|| responseCode.equals("22") || responseCode.equals("42")) {
			logger.info("Mensaje C34 Error Status Mensaje: " + responseCode);
			setEjPinpadErrorString(Messages.get("pinpad.error.mensaje.trx") + TRX_KEY + 
					Messages.get("pinpad.error.C34.5") + responseCode);
			this.setearError("Error Status Mensaje C34 - code " + responseCode);
		} else if (responseCode.equals("23")) {
			logger.info("Mensaje C34 Error Status Mensaje: " + responseCode + " TARJETA REMOVIDA");
			logger.debug("TARJETA REMOVIDA POR VENDEDOR ANTES DE ENTREGAR RESPUESTA DE APROBACION DE EMISOR");
			this.setearError(responseCode + " TARJETA REMOVIDA");
			// The journal text depends on whether the host had approved (code 00) when the card
			// was removed.
			if (getCode34().equals("00")) {
				setEjPinpadErrorString(Messages.get("pinpad.error.mensaje.trx") + TRX_KEY + 
							Messages.get("pinpad.error.e5.6.tarjeta.rechazada"));
			} else {
				setEjPinpadErrorString(Messages.get("pinpad.error.mensaje.trx") + TRX_KEY + 
							Messages.get("pinpad.error.e5.7.tarjeta.rechazada"));
			}
		} else if (responseCode.equals("99")) {
			logger.info("Mensaje C34 Error Status Mensaje: " + responseCode + " RETIRAR TARJETA");
			setEjPinpadErrorString(Messages.get("pinpad.error.mensaje.trx") + TRX_KEY + 
								Messages.get("pinpad.error.C34.3") + responseCode);
			this.setearError("E3 Validacion EMV fallo, RETIRE TARJETA");
		} else {
			logger.info("Mensaje C34 Error Status Mensaje: " + responseCode + " RETIRAR TARJETA");
			setEjPinpadErrorString(Messages.get("pinpad.error.mensaje.trx") + TRX_KEY + 
								Messages.get("pinpad.error.C34.4") + responseCode);
			this.setearError("E3 Validacion EMV fallo, RETIRE TARJETA");
		}
	}

	/**
	 * Only status "00" is parsed. The values are fixed-position fields read by obtieneValoresC20.
	 */
	private void processResponseC20(String response) {
		String responseCode = response.substring(4, 6);
		if (responseCode.equals("00")) {
			obtieneValoresC20(response);
		} else {
			logger.info("Mensaje C20 Error Status Mensaje" + responseCode + " FALLA TARJETA CHIP");
			setearError(responseCode + " FALLA TARJETA CHIP");
		}
	}

	/**
	 * Status "00" and "22" both mean a chip read here, unlike in processResponseC30. Every other
	 * status first checks for manual entry, and only then looks at the status value.
	 */
	private void processResponseC53(String response) {
		String responseCode = response.substring(4, 6);
		if (responseCode.equals("00") || responseCode.equals("22")) {
			this.setInputMode(PinpadConstant.SMART_CHIP);
			int declaredLength = 0;
			if (intentosFallback > MAX_INTENTOS_FALLBACK) {
				logger.error("intentosFallback:"+
						intentosFallback+" MAX_INTENTOS_FALLBACK:"+MAX_INTENTOS_FALLBACK+" E3 Falla lectura de datos - 3");
				setearError("E3 Falla lectura de datos");
				return;
							
			} else {
				// Characters 6 and 7 are the declared data length. They are read only while the
				// retry limit has not been passed.
				declaredLength = POSUtil.getAscToInt(EncodingUtils.getBytesIso8859(response.substring(6, 8)));
			}

			// The declared length must equal the frame length minus the ten characters outside it.
			// For example, a 110-character frame passes only if it declares 100.
			if (declaredLength == response.length() - 10) {
				communication = ENCRYP;
				procesaTokens(response);
				
				this.setCriptograma(POSUtil.getAscToHex(
							EncodingUtils.getBytesIso8859(POSUtil.getTLV(new byte[] { (byte) 0x9F, (byte) 0x26 }, response))));
				logger.debug("Tarjeta por CHIP Criptograma:" + this.getCriptograma());

			} else {
				logger.error("tlv longitud:"+declaredLength+" response longitud:"+(response.length() - 10)+" E3 Falla lectura de datos - 4");
				setearError("E3 Falla lectura de datos");
			}
		} else {
			// The manual-entry test runs before the status is compared, so a manual-entry marker
			// wins over any status code on this branch.
			String tlvData = POSUtil.getTLVEncryption(new byte[] { (byte) 0xC1 }, new byte[] { (byte) 0xE1 }, response);
			// A value ending in 01 marks manual card entry
			if (StringUtils.right(tlvData, 2).equals("01")) {
				tlvData = POSUtil.getTLVEncryption(new byte[] { (byte) 0xC1 }, new byte[] { (byte) 0xC1 }, response);
				// If the C1 value starts with "00", nothing is recorded and no error is set.
				// requestMessage then stays C53.
				if (!tlvData.substring(0, 2).equals("00")) {
					communication = ENCRYP;
					this.setInputMode(PinpadConstant.PINPAD_MANUAL);
					procesaTokens(response);
					if (this.track1 != null) {
						logger.debug("Mensaje C53 - track1:" + describeTrack(getTrack1()) + " nombre:" + this.nombre);
					}
					if (this.track2 != null) {
						logger.debug("Mensaje C53 - track2:" + describeTrack(getTrack2()));
					}
					logger.debug("Mensaje C53 - Ingreso manual - tokens:" + new String(getTokens()) + " secuence:"
									+ getCardSequenceNumber() + " criptograma:" + getCriptograma() + " nip:" + isNip());
				}
			} else if (responseCode.equals("21")) {
				this.setInputMode(PinpadConstant.PINPAD_BAND);
				if (intentosFallback > MAX_INTENTOS_FALLBACK)
					this.setInputMode(PinpadConstant.FALLBACK_BAND);
				// An encrypted track 2 means the tokenized path. An empty one means the stripe
				// data came in plain form, so the tracks are cut directly from the frame.
				String encryptedTrack2 = POSUtil.getTLVEncryption(new byte[] { (byte) 0xC1 }, new byte[] { (byte) 0xC1 }, response);
				if (encryptedTrack2.length() > 0) {
					communication = ENCRYP;
					procesaTokens(response);
					logger.debug("Mensaje C53 ingreso por banda");
				} else {
					logger.debug("Mensaje C53 ingreso por banda pero no Cifrado, por bines de excepcion");
					bandaDivideTracks(response);
					if (getTrack2() == null) {
						logger.error("Error obteniendo tracks por banda - longitud response:" + response.length());
						setearError(Messages.get("error.pinpad.read.c53.0"));
						return;

					} else {
						if (this.track1 != null) {
							logger.debug("Mensaje C51 - track1:" + describeTrack(getTrack1()));
						}
						if (this.track2 != null) {
							logger.debug("Mensaje C51 - track2:" + describeTrack(getTrack2()));
						}
					}
				}
			} else if (responseCode.equals("10") || responseCode.equals("42")) {
				if (intentosFallback <= MAX_INTENTOS_FALLBACK) {
					intentosFallback++;
					setRequestMessage(POSPinpadBancomerDevice.MSG_FALLBACK);
					if (intentosFallback <= MAX_INTENTOS_FALLBACK)
						setErrorMessage(Messages.get("error.pinpad.read.c53.1"));
					else
						setErrorMessage(Messages.get("error.pinpad.read.c53.2"));
				} else {
					setearError(Messages.get("error.pinpad.read.c53.E5"));
				}
			} else if (responseCode.equals("23")) {
				logger.info("Error Status Mensaje " + responseCode + " TARJETA REMOVIDA");
				setearError(Messages.get("error.pinpad.read.c53.23"));
			} else if (responseCode.equals("99")) {
				logger.info("Error Status Mensaje " + responseCode + " RETIRAR TARJETA");
				setearError(Messages.get("error.pinpad.read.c53.99"));
			} else {
				logger.info("Error Status Mensaje " + responseCode + " FALLA TARJETA CHIP");
				setearError(responseCode + " FALLA TARJETA CHIP");
			}
		}
	}

	/**
	 * Fills the card fields from an encrypted reply. The token bytes are the frame without its
	 * first character and its last two. Several fields are found by counting C1 markers through
	 * the frame. The input mode is set before setTagsAttributes runs, because that method reads
	 * it.
	 */
	private void procesaTokens(String response) {
		logger.debug("DATOS OK DEL PINPAD");
		setTrack1(null);
		try {
			// ISO-8859-1 is a charset every Java platform must support, so the catch branch is
			// only a second way to the same bytes.
			setTokens(response.substring(1, response.length() - 2).getBytes("ISO-8859-1"));
		} catch (UnsupportedEncodingException e) {
			setTokens(EncodingUtils.getBytesIso8859(response.substring(1, response.length() - 2)));
			logger.error("Error encoding:" + e, e);
		}
		byte[] pinPadResponse = getTokens();
	    Hashtable c53FieldsTable = new Hashtable();
	    
	    String pinPadResponseHexa = PinpadUtil.pinPadResponseToHexa(pinPadResponse);
	    
	    // If parsing fails, the table stays empty. procesaElementoE1 and setTagsAttributes then
	    // find no tags and leave their fields as they were.
	    try {
	        c53FieldsTable = PinpadUtil.parsePinPadResponseC53Fields(pinPadResponseHexa);   
	    } catch (Exception e) {
	        logger.error("Error parseando respuesta del PinPad", e);
	    }
	    
	    procesaElementoE1(c53FieldsTable);

	    // The first C1 field, with its first character dropped, is hex-expanded into track 2.
	    // Values of one character or less are skipped.
	    String track2 = POSUtil.getTLVEncryption(new byte[] { (byte) 0xC1 }, new byte[] { (byte) 0xC1 }, response);
		if (track2.length() > 1) {
			setTrack2(EncodingUtils.getBytesIso8859(POSUtil.getAscToHex(EncodingUtils.getBytesIso8859(track2.substring(1)))));
		}
		
		// The name is the next C1 field after the first C1 marker. armaNombre reorders it around
		// the slash.
		int offset = response.indexOf(new String(new byte[] { (byte) 0xC1 }));
		if (offset > 0) {
			String response2 = response.substring(offset+1);
			String name = POSUtil.getTLVEncryption(new byte[] { (byte) 0xC1 }, new byte[] { (byte) 0xC1 }, response2);
			if (name.length()>1)
				setNombre(armaNombre(name.substring(1).trim()));
		}

        // The CVV2 is the fifth C1 field. Fewer than three characters clears plainCvv2 instead of
        // storing a partial value.
        String cvv2 = obtainCardSecurityCode(response);

        if (cvv2.length() >= 3) {
            setPlainCvv2(EncodingUtils.getBytesIso8859(cvv2));
            logger.debug("Cvv2 obtenido.");
        } else {
        	setPlainCvv2(null);
        }

        // The sixth C1 field is read as length-prefixed. Only a two-character value is mapped. A
        // code not in the list, or a value of another length, leaves the input mode unchanged.
        String input = getResponseFromTokenPosition(6, (byte) 0xC1, (byte) 0x00, response);
        if (input.length() == 2) {
        	if (input.equals("01"))
        		this.setInputMode(PinpadConstant.PINPAD_MANUAL);
        	else if (input.equals("90"))
        		this.setInputMode(PinpadConstant.PINPAD_BAND);
        	else if (input.equals("80"))
        		this.setInputMode(PinpadConstant.FALLBACK_BAND);
        	else if (input.equals("05"))
        		this.setInputMode(PinpadConstant.SMART_CHIP);
        	else if (input.equals("07"))
        		this.setInputMode(PinpadConstant.CONTACTLESS);
        	else if (input.equals("91"))
        		this.setInputMode(PinpadConstant.CONTACTLESS);
        }
        // The expiry is the text after "=" in the third C1 field, cut to four characters. For
        // example, "1234567" is stored as "1234". An empty result clears plainExpDate.
        String date = obtainCardExpirationDate(response);

        if (date.length() > 0) {
            if (date.length() > 4) {
                date = date.substring(0, 4);
            }
            
            setPlainExpDate(EncodingUtils.getBytesIso8859(date));
            logger.debug("ExpirationDate obtenido.");
        } else {
        	setPlainExpDate(null);
        }
		processTrack2BinExcepcion(response);
		
		// Must run after the input mode is settled, because the CZ token is read only for
		// contactless modes.
		setTagsAttributes(c53FieldsTable, pinPadResponse, pinPadResponseHexa);
		
		if (getTrack2() != null) {
			// Accounts of up to 16 characters are masked by POSUtil.enmascaraAccount. Longer ones
			// keep their last four characters and are padded with '*' to full length. For example,
			// a 19-character account logs as 15 asterisks followed by the last four.
			String account = new String(getTrack2());
			if (account.length() <= 16) {
				logger.debug("C53 -> name:" + getNombre() + " acount:" + POSUtil.enmascaraAccount(account));
			} else {
				logger.debug("C53 -> name:" + getNombre() + " acount:"
						+ StringUtils.leftPad(StringUtils.right(account, 4), account.length(), '*'));
			}
		}

	}
	
	/**
	 * Reads the parsed hex table. It sets the card sequence number, the application label, the EMV
	 * data to send, and the concatenated chip tokens.
	 */
	private void setTagsAttributes(Hashtable c53FieldsTable, byte[] pinPadResponse, String pinPadResponseHexa)  {
	    String tokenES = null;
	    String tokenEZ = null;
	    String tokenEY = null;
	    String tokenCZ = null;
	    
	    String cardSequenceTLV = (String) c53FieldsTable.get("5F34");
	    if ((cardSequenceTLV != null) && (!cardSequenceTLV.equals(""))) {
	       
	        // The entry starts with the tag "5F34". After it come two hex length digits and then
	        // twice that many hex characters. For example, "5F340101" gives a length of 1 and a
	        // value of "01".
	        String parameterTLV = cardSequenceTLV.substring(4);
	        String lhexa = parameterTLV.substring(0, 2);
	        int length = Integer.parseInt(lhexa, 16);
	        if (length > 0) {
	            this.setCardSequenceNumber(parameterTLV.substring(2, (length * 2) + 2));
	        }
	    }
	    
	    String tag50 = (String) c53FieldsTable.get("50");
	    if ((tag50 != null) && (tag50.length() > 4)) {
	        // The hex is converted to characters, and the first two converted characters are
	        // dropped before the label is stored.
	        tag50 = PinpadUtil.hexToChar(tag50);
	        setApplicationLabel(tag50.substring(2));
	    }
	    
	    String e2Value = (String) c53FieldsTable.get("E2"); 
	    if ((e2Value != null) && (!e2Value.equals(""))) { 
	    		// An 84 entry of exactly "8400" is replaced inside E2 by the 4F value, through
	    		// PinpadUtil.replaceE2TagValue.
	    		if (((String) c53FieldsTable.get("84")).equals("8400"))
	    			e2Value = PinpadUtil.replaceE2TagValue("84", "4F", c53FieldsTable);
	    	
            this.setEmvFullGradeIcc(e2Value);

			if (emvExceptionLength > 0 && !(emvExceptionPrefix == null)) {
				String account = new String(getAccountNumber());

				// For an account that starts with the configured prefix and has exactly the
				// configured length, the whole response in hex is sent instead of E2 alone.
				// getAccountNumber needs track2 to be set at this point.
				if (account.startsWith(emvExceptionPrefix) && account.length() == emvExceptionLength) {
					this.setEmvFullGradeIcc(pinPadResponseHexa);
				}
			} 
	    } else {  
	        logger.warn("No se encontró campo E2 en respuesta del PinPad");  
	    }
	    
        tokenES = PinpadUtil.getToken(new String(pinPadResponse), "! ES");
        tokenEZ = PinpadUtil.getToken(new String(pinPadResponse), "! EZ");
        tokenEY = PinpadUtil.getToken(new String(pinPadResponse), "! EY");
        // EY and CZ tokens of ten characters or fewer are replaced by empty strings, so only
        // longer tokens reach chipTokens.
        if (tokenEY != null && tokenEY.length() <= 10)
        	tokenEY = "";
        tokenCZ = "";
	    if (getInputMode().equals(PinpadConstant.CONTACTLESS) || getInputMode().equals(PinpadConstant.MSR_CONTACTLESS)) {
	    	tokenCZ = PinpadUtil.getToken(new String(pinPadResponse), "! CZ");
	        if (tokenCZ != null && tokenCZ.length() <= 10)
	        	tokenCZ = "";
	    }
	    // The order ES, EZ, EY, CZ is the order in which the tokens are joined into chipTokens.
	    String tokens = tokenES + tokenEZ + tokenEY + tokenCZ;
	    if ((tokens != null) && (! tokens.equals(""))) {   
	        this.setChipTokens(tokens);
	    } else {
	        logger.warn("No se encontraron tokens en respuesta del PinPad");  
	    }
	}
	
	/**
	 * Drops the first character of the fifth C1 field. It returns an empty string when the field
	 * is missing or is only one character long.
	 */
	private String obtainCardSecurityCode(String response)  {  
		String securityCode = getResponseFromTokenPosition(5, (byte) 0xC1, (byte) 0xC1, response);
	    if ((securityCode != null) && (securityCode.length() > 1)) {
	        securityCode = securityCode.substring(1);
	    } else  {
	        securityCode = "";
	    }
	    return securityCode;
	}

	/**
	 * Only the part after the first "=" is returned. A field without "=" gives an empty string.
	 */
	private String obtainCardExpirationDate(String response)  {  
	    String expDate = getResponseFromTokenPosition(3, (byte) 0xC1, (byte) 0xC1, response);
		if (expDate.indexOf("=") >= 0) {
			String[] dateData = StringUtils.split(expDate,"=");
			return dateData[1];	
		}
		
		return "";
	}
	
	// Returns the field that follows the tokenCount-th occurrence of initToken;
	// with an endingToken of 0 the field is read as length-prefixed.
	private String getResponseFromTokenPosition(int tokenCount, byte initToken, byte endingToken,
			String response) {
		try {

			String initTokenString = new String(new byte[] { initToken }, "ISO-8859-1");
			String endingTokenString = new String(new byte[] { endingToken }, "ISO-8859-1");

			logger.debug("Se buscara el token numero " + tokenCount + " de tipo " + initToken);

			// Short frames, and frames with fewer markers than requested, give an empty string and
			// do not throw.
			if (response.length() < 2) {
				logger.debug("La longitud de response es menor a dos. no se encuentra el valor");
				return "";
			}
			// Every C1 byte is counted, including any that occur inside field values, because the
			// search works on raw characters.
			if (StringUtils.countMatches(response, initTokenString) < tokenCount) {
				logger.debug("El numero de veces que aparece el token es menor al numero de token esperado para iniciar.");
				return "";
			}

			String responseString = response;
			int offset = 0;

			for (int i = 0; i < tokenCount; i++) {

				// Each pass cuts the text just after the next marker. After tokenCount passes, the
				// text starts right after the requested occurrence.
				offset = responseString.indexOf(initTokenString) + 1;
				if (offset > 0) {
					responseString = responseString.substring(offset);
				} else {
					logger.debug("No se encontró el byte " + endingTokenString + "numero " + tokenCount
							+ "en la respuesta");
					return "";
				}
			}

			// The marker is put back in front so that getTLVEncryption, or the length read below,
			// sees the field starting at its marker.
			responseString = initTokenString + responseString;

			if (endingToken == (byte) 0) {

				// The character after the marker is the length. For example, a value of 2 returns
				// the next two characters.
				int length = responseString.charAt(1);
				return responseString.substring(2, 2 + length);
			}
			
			return POSUtil.getTLVEncryption(new byte[] { initToken }, new byte[] { endingToken }, responseString);
		} catch (UnsupportedEncodingException e) {

			logger.error(e.getMessage());

			return "";
		}
	}
	
	/**
	 * Walks the C1 markers one at a time. The TLV found after the second marker becomes
	 * track2BinExcepcion. The length-prefixed value after the fourth marker becomes track1. Each
	 * step requires the marker not to sit at the very start of the remaining text.
	 */
	private void processTrack2BinExcepcion(String response) {
		
		int offset = response.indexOf(new String(new byte[] { (byte) 0xC1 }));
		
		if (offset > 0) {
			String response2 = response.substring(offset+1);
			
			offset = response2.indexOf(new String(new byte[] { (byte) 0xC1 }));
			if (offset > 0) {
				String response3 = response2.substring(offset+1);
				byte[] tlv = { (byte) 0xC1 };
				String tlvData = POSUtil.getTLV(tlv, response3);

				setTrack2BinExcepcion(EncodingUtils.getBytesIso8859(tlvData));
				
				offset = response3.indexOf(new String(new byte[] { (byte) 0xC1 }));
				if (offset > 0) {
					String response4 = response3.substring(offset+1);
					
					offset = response4.indexOf(new String(new byte[] { (byte) 0xC1 }));
					if (offset > 0) {
						String response5 = response4.substring(offset+1);
						setTrack1(getNextTagByteArray(response5));
					}
				}
			}
		}
	}

	private byte[] getNextTagByteArray(String data)
	{
		String result = getNextTag(data);
		if (result == null)
			return null;
		else 
			return result.getBytes();
	}
	
	/**
	 * The first character is the length. For example, a length of 3 followed by "ABCD" gives
	 * "ABC". A zero length, or text no longer than the length, gives null.
	 */
	private String getNextTag(String data)
	{
		int length = data.charAt(0);
		if ((data.length() > length) &&
				(length > 0))
			return data.substring(1,length+1);
		else
			return null;
	}
	   
    /**
     * Swaps the two parts around the first slash. For example, "LAST/FIRST" becomes "FIRST LAST".
     * A name without a slash is returned unchanged.
     */
    private String armaNombre(String name)  {
        String nombre = "";
        int offset = name.indexOf("/");
        if (offset >= 0) {
        	nombre = name.substring(offset + 1) + " " + name.substring(0, offset);
        } else {
        	nombre = name;
        }
        return nombre;
    }

    /**
     * Only the byte count is logged, so track contents never reach the log.
     */
    private static String describeTrack(byte[] track) {
        if (track == null) {
            return "null";
        }
        return "[" + track.length + " bytes]";
    }

    /**
     * Reads the pinpad.contactless flag from the configurator file each time it is called. If
     * configurator.properties.file.path is empty, the path is user.dir plus config.path plus the
     * file name, joined with no separator added. Any exception while loading returns false. A
     * missing key gives null, which Boolean.valueOf also turns into false.
     */
    private boolean isContactLessEnabled() {
		
    	
    			String configFilePath = System.getProperty("configurator.properties.file.path");
    			logger.debug("configurator.properties.file.path:"+configFilePath);
    			
    			String config = null;
    			String path = null;
    			String configFile = null;
    			if (StringUtils.isEmpty(configFilePath)) {
	    			config = System.getProperty("config.path");
	    			if (config == null)
	    				config = "";
	    				
	    			path = System.getProperty("user.dir") + config;
	    	        configFile = System.getProperty("configurator.file.name");
	    	        if (configFile == null)
	    	        	configFile = "configurator.properties";
	    	        
	    			configFilePath = path + configFile;
	    			logger.debug("configFilePath:"+configFilePath+"  configFile:"+configFile+"  path configurator properties:"+path);
    			}
    			
    			FileConfiguratorVtolDirect configuration = null;
    			String contactless = "false";
    			try {
    				configuration = new FileConfiguratorVtolDirect(configFilePath);
    				contactless = (String) configuration.getConfiguration().getOriginalMap().get("pinpad.contactless"); 

        			logger.debug("archivo encontrado:"+configFilePath+" contactless enabled:"+contactless);
    			}
    			catch(Exception e) {
        			logger.debug("error al abrir archivo:"+configFilePath+" "+e.getMessage());
    				return false;
    			}

			return Boolean.valueOf(contactless).booleanValue();
    }
    
	/**
	 * The raw reply is stored before any check, so responseC54 is kept on error paths as well.
	 */
	private void processResponseC54(String response) {
		setResponseC54(response);
		String responseCode = response.substring(4, 6);
		if (responseCode.equals("00")) {
			String emvTagE2 = POSUtil.getAscToHex(EncodingUtils.getBytesIso8859(POSUtil.getTLV(new byte[] { (byte) 0xE2 }, response)));
			
			// With contactless enabled and an empty E2, a points lookup is rejected, while a
			// contactless read is accepted right away and skips the 9F27 check below.
			if (isContactLessEnabled() && emvTagE2 != null && emvTagE2.equals("")) {
				if (confirmDTO != null && confirmDTO.isPointsLookup()) {
					logger.info("Mensaje C54 AUTORIZACION RECHAZADA POR PINPAD");
					this.setearError(Messages.get("error.pinpad.read.c54.1"));
					return;
				}
				else if (inputMode != null && inputMode.equals(PinpadConstant.CONTACTLESS)) 
					return;
			}
			
			byte[] tlv = {(byte) 0x9F, 0x27};
			String tlvData = POSUtil.getAscToHex(EncodingUtils.getBytesIso8859(POSUtil.getTLV(tlv, response)));

			// A 9F27 value whose hex does not start with "4" is checked only when confirmDTO
			// exists and is not a points lookup. A null input mode or a chip read is an error.
			// Other modes return with no error.
			if (!tlvData.startsWith("4") && confirmDTO != null && !confirmDTO.isPointsLookup()) {
				if (inputMode == null) {
					logger.info("C54 inputMode es nulo");
					this.setearError(Messages.get("error.pinpad.read.c54.0"));
				}
				else if (inputMode.equals(PinpadConstant.SMART_CHIP)){
					logger.info("Mensaje C54 AUTORIZACION RECHAZADA POR PINPAD");
					this.setearError(Messages.get("error.pinpad.read.c54.1"));
				}
				return;
			}
			
		} else if (responseCode.equals("10") || responseCode.equals("21") ||
						responseCode.equals("22") || responseCode.equals("42")) {
			logger.info("Mensaje C54 Error Status Mensaje: " + responseCode);
			this.setearError(Messages.get("error.pinpad.read.c54.2") + " " + responseCode);
		} else if(responseCode.equals("23")) {
			logger.info("Mensaje C54 Error Status Mensaje: " + responseCode + " TARJETA REMOVIDA");
			logger.debug("TARJETA REMOVIDA POR VENDEDOR ANTES DE ENTREGAR RESPUESTA DE APROBACION DE EMISOR");
			this.setearError(Messages.get("error.pinpad.read.c54.23"));
		} else if(responseCode.equals("62")) {
			logger.info("Mensaje C54 LLAVES NO CARGADAS");
			this.setearError(Messages.get("error.pinpad.read.c54.62"));
		} else {
			logger.info("Mensaje C54 Error Status Mensaje: " + responseCode + " RETIRAR TARJETA");
			this.setearError(Messages.get("error.pinpad.read.c54.99"));
		}
		

	}


	private void processResponseC54Clean(String response)  {  
		logger.debug("processResponseC54Clean");
	}
	
	/**
	 * Characters 13 to 32 hold the software field. Its first seven characters are dropped, and the
	 * rest is trimmed and stripped of underscores to give the version. Characters 33 to 52 are the
	 * serial number. Shorter frames leave both values unchanged.
	 */
	private void processResponseQ8(String response)  {
		String versionSoftware = "";
		if (response.length() >= 33) {
			versionSoftware = response.substring(13, 33);
			
			if (versionSoftware.length() >= 7) {
				String version = versionSoftware.substring(7).trim();
				setVersionPinpad(version.replaceAll("_", ""));
			}
		}
		if (response.length() >= 53) {
			String numSerial = response.substring(33, 53);
			setSerialPinpad(numSerial);
		}
		
	}
	
	private void processResponseReadBin(String response) {
		// Z4 follows a two-letter message name, so its status is read from characters 3 and 4; C50
		// has three letters, so its status is characters 4 and 5. processResponseZ1,
		// processResponseZ9, processResponseZ6, processResponseZ7, processResponseZ8 and
		// processResponseCC1 read the same position as Z4.
		String responseCode = getRequestMessage().equals(POSPinpadBancomerDevice.MSG_C50)
				? response.substring(4, 6) : response.substring(3, 5);
		// Status "00" or "02" stores the hex of the C1 field as the PAN, and setPan removes a
		// trailing 'F'. An empty PAN is still stored, but it is also reported as an error.
		if (responseCode.equals("00") || responseCode.equals("02")) {
			byte[] tlv = { (byte) 0xC1 };
			String tlvData = POSUtil.getAscToHex(EncodingUtils.getBytesIso8859(POSUtil.getTLV(tlv, response)));
			setPan(tlvData);
			if (tlvData.equals(""))
				setearError(Messages.get("error.pinpad.read.z4"));
		} else if (responseCode.equals("10") || responseCode.equals("22") || responseCode.equals("42")) {
			if (intentosFallback <= MAX_INTENTOS_FALLBACK) {
				intentosFallback++;
				setRequestMessage(POSPinpadBancomerDevice.MSG_FALLBACK);
				if (intentosFallback <= MAX_INTENTOS_FALLBACK)
					setErrorMessage("FALLA EN CHIP REINTENTE");
				else
					setErrorMessage("USE LECTOR DE BANDA");
			} else {
				setearError("E5 Fallo Resultados EMV");
			}
		} else {
			setearError(Messages.get("error.pinpad.read.z4"));
		}
	}

	private void processResponseZ10(String response)  {
		String responseCode = response.substring(4, 6);
		if (responseCode.equals("00")) {
			// The tokens are characters 8 up to the last two.
			setTokens(EncodingUtils.getBytesIso8859(response.substring(8, response.length() - 2)));
		} else {
			setearError("RESPUESTA DESCONOCIDA POR PARTE DEL PINPAD");
		}
	}

	private void processResponseZ11(String response)  {
		String responseCode = response.substring(4, 6);
		// Statuses 01 to 04 each have their own localized message. Any other status except 00 uses
		// a generic message that includes the status.
		if (responseCode.equals("01")) {
			this.setearError(Messages.get("error.pinpad.z11.01"));
		} else if (responseCode.equals("02")) {
			this.setearError(Messages.get("error.pinpad.z11.02"));
		} else if (responseCode.equals("03")) {
			this.setearError(Messages.get("error.pinpad.z11.03"));
		} else if (responseCode.equals("04")) {
			this.setearError(Messages.get("error.pinpad.z11.04"));
		} else if (!responseCode.equals("00")) {
			this.setearError(Messages.get("error.pinpad.z11.00", new Object[]{responseCode}));
		}
	}

	private void processResponseC14(String response)  {
		String responseCode = response.substring(4, 6);
		if (!responseCode.equals("00")) {
			setearError("ERROR EN LA SOLICITUD DE LA TABLA DE BINES");
		}
	}

	private void processResponseZ1(String response)  {
		logger.error("response z1");
		// The status is read from characters 3 and 4 because Z1 is a two-character code.
		String responseCode = response.substring(3, 5);
		if (responseCode.equals("00")) {
			byte[] tlv = { (byte) 0xC1 };
			String tlvData = POSUtil.getTLV(tlv, response);
			
			try {
				// The pin block is the hex form of the C1 value. If the encoding throws, only a
				// log entry is written and pinBlock keeps its earlier value.
				setPinBlock(PinpadUtil.getAscToHex(tlvData.getBytes("ISO-8859-1")));
				logger.error("PinblockSinLongitud obtenido");
			} catch (Exception ex) {
				logger.error("encoding..",ex);
			}
		} else {
			setearError("RESPUESTA DESCONOCIDA POR PARTE DEL PINPAD");
		}
	}
	
	private void processResponseZ9(String response) {
		String responseCode = response.substring(3, 5);
		if (!responseCode.equals("00")) {
			setearError("RESPUESTA DESCONOCIDA POR PARTE DEL PINPAD");
		}
	}
	
	private void processResponseZ12(String response) {
		// Z12 keeps its three-character code, so its status is read from characters 4 and 5.
		String responseCode = response.substring(4, 6);
		if (!responseCode.equals("00")) {
			setearError("RESPUESTA DESCONOCIDA POR PARTE DEL PINPAD");
		}
	}

	private void processResponseZ6(String response) {
		String responseCode = response.substring(3, 5);		
		// Only status 00 changes the flag. Any other status leaves keyExists as it was and raises
		// no error.
		if (responseCode.equals("00")) {
			setKeyExists(true);
		}
	}
	
	private void processResponseZ7(String response) {
		String responseCode = response.substring(3, 5);
		if (responseCode.equals("00")) {
			setKeyExists(true);
		}
	}
	
	private void processResponseZ8(String response) {
		String responseCode = response.substring(3, 5);
		// A failure here only sets errorInject. requestMessage keeps the Z8 code and no error
		// message is written.
		if (!responseCode.equals("00")) {
			setErrorInject(true);
		}
	}
	
	private void processResponseCC1(String response) {
		String responseCode = response.substring(3, 5);
		if (!responseCode.equals("00")) {
			setErrorInject(true);
		}
	}

	/**
	 * Reads six fields in a row, starting at character 6. Each field is a three-digit decimal
	 * length in bytes followed by twice that many hex characters. For example, "008" takes 16
	 * characters and moves the index forward by 19. The first field becomes arqc and the fifth
	 * becomes cvm.
	 */
	private void obtieneValoresC20(String response)  {
		int index = 6;
		int length;
		String aux = null;

		for (int i = 0; i < 6; i++) {
			length = (new Integer(response.substring(index, index + 3)).intValue()) * 2;
			aux = response.substring(index + 3, index + 3 + length);
			index += 3 + length;
			if (i == 0) {
				this.setArqc(aux);
			}
			if (i == 4) {
				this.setCvm(aux);
			}
		}
	}
	
	/**
	 * Returns true only when the third character of tag 9F34 has code 2 and the character two
	 * places after the second C2 marker has code 0. Without a second C2, that character stays a
	 * space, so the result is false.
	 */
	private boolean obtieneNip(String response)  {
		char cvmResult;
		char valueAfterSecondC2 = ' ';
		String cvmResults = POSUtil.getTLV(new byte[] { (byte) 0x9F, 0x34 }, response);
		String strABuscar = new String(new byte[] { (byte) 0xC2 });
		int offset = response.indexOf(strABuscar);
		if (offset >= 0) {
			int offset2 = response.substring(offset + 1).indexOf(strABuscar);
			if (offset2 >= 0) {
				valueAfterSecondC2 = response.charAt(offset + 1 + offset2 + 2);
			}
		}
		
		if (cvmResults.length() > 2) {
			cvmResult = cvmResults.charAt(2);
			return cvmResult == 2 && valueAfterSecondC2 == 0;
		}
		return false;
	}
	
	private byte[] obtieneTrack2Chip(String response)  {
		byte[] tlv = { (byte) 0x57 };
		int length;
		String subStringAux;
		String track2 = POSUtil.getTLV(tlv, response);
		String strABuscar = new String(new byte[] { (byte) 0x5F, (byte) 0x20 });
		int offset = response.indexOf(strABuscar);
		// When 5F20 is present, the search moves ahead by the 5F20 length. A 57 tag found after
		// that point replaces the value read from the first TLV search.
		if (offset >= 0) {
			length = (byte) response.charAt(offset + strABuscar.length());
			subStringAux = response.substring(offset + length);

			strABuscar = new String(new byte[] { (byte) 0x57 });
			offset = subStringAux.indexOf(strABuscar);
			if (offset > 0) {
				length = (byte) subStringAux.charAt(offset + strABuscar.length());
				track2 = subStringAux.substring(offset + strABuscar.length() + 1,
							offset + strABuscar.length() + 1 + length);
			}
		}

		// The hex form uses 'D' as the separator and 'F' as padding. For example, "1234D5678F"
		// becomes "1234=5678".
		track2 = POSUtil.getAscToHex(EncodingUtils.getBytesIso8859(track2)).replace('D', '=');
		int index = track2.indexOf('F');
		if (index >= 0) {
			track2 = track2.substring(0, index);
		}
		return EncodingUtils.getBytesIso8859(track2);
	}
	
    /**
     * The signature flags are set only when E1 is present, and they are only ever set to true
     * here. inicializa clears them before the next transaction.
     */
    private void procesaElementoE1(Hashtable c53FieldsTable) {
	    String tagE1 = (String) c53FieldsTable.get("E1");
	    if ((tagE1 != null) && (tagE1.length() > 0)) {
		    String tag9F34 = PinpadUtil.getTagValue(c53FieldsTable, "9F34");
		    String tagC2 = PinpadUtil.getTagValue(c53FieldsTable, "C2");
		    
			// If 9F34 ends in 02, C2 ending in 00 marks no signature and an electronic signature,
			// and C2 ending in 01 marks a handwritten signature. If 9F34 ends in 00, only C2
			// ending in 01 marks a handwritten signature.
			if ((tag9F34.length() > 0) && (tag9F34.endsWith("02"))) { 
				if ((tagC2.length() > 0) && (tagC2.endsWith("00"))) {     
		            setSinFirma(true);
		            setFirmaElectronica(true);
		            
				} else if ((tagC2.length() > 0) && (tagC2.endsWith("01"))) {
		            setAutografa(true);
		        }
			} else if ((tag9F34.length() > 0) && (tag9F34.endsWith("00")) &&
					(tagC2.length() > 0) && (tagC2.endsWith("01"))) { 
	            setAutografa(true);
		    }
			
		    String appID = PinpadUtil.getTagValue(c53FieldsTable, "4F");
		    if (appID.length() > 1) {
		        setApplicationID(appID);
		    }
	    }
		logger.debug("obtieneTrack2ChipEncryption appID:" + getApplicationID() 
					+ " autografa:" + isAutografa() + " sin firma:" + isSinFirma());
	}

	/**
	 * After the first C2 marker come a track 2 length byte and the track 2 data. One more
	 * character is skipped, and then come a track 1 length byte and the track 1 data. A length
	 * character of 128 or more turns negative when cast to byte and fails the positive check.
	 */
	private void bandaDivideTracks(String response)  {
		int offset;
		byte lengthT1;
		int offsetT1;
		byte lengthT2;
		int offsetT2;
		byte[] track2;
		byte[] track1;

		offset = response.indexOf(new String(new byte[] { (byte) 0xC2 }));
		if (offset >= 0) {
			offsetT2 = offset + new String(new byte[] { (byte) 0xC2 }).length();
			lengthT2 = (byte) response.charAt(offsetT2);
			if (lengthT2 > 0) {
				track2 = EncodingUtils.getBytesIso8859(response.substring(offsetT2 + 1, offsetT2 + 1 + lengthT2));

				offsetT1 = offset + new String(new byte[] { (byte) 0xC2 }).length() + 1 + lengthT2 + 1;
				lengthT1 = (byte) response.charAt(offsetT1);
				track1 = EncodingUtils.getBytesIso8859(response.substring(offsetT1 + 1, offsetT1 + 1 + lengthT1));

				this.setTrack1(track1);
				// Track 2 keeps only the bytes between ';' (59) and '?' (63). If either sentinel
				// is missing, track2 becomes null, which the callers report as an error.
				this.setTrack2(getDataBetweenByte(track2, (byte) 59, (byte) 63));

			}
		}
	}

	/**
	 * Returns the bytes strictly between the first start separator and the first end separator
	 * after it. For example, ";1234=5678?" gives "1234=5678". Setting i to the array length ends
	 * the loop at the first end separator.
	 */
	private byte[] getDataBetweenByte(byte[] data, byte initialSeparator, byte endSeparator) {
		int beginIndex = -1;
		int endIndex = -1;
		for (int i = 0; i < data.length; i++) {
			if (beginIndex < 0) {
				if (data[i] == initialSeparator)
					beginIndex = i;
			} else {
				if (endIndex < 0) {
					if (data[i] == endSeparator) {
						endIndex = i;
						i = data.length;
					}
				}
			}
		}

		if (beginIndex >= 0 && endIndex >= 0) {
			return EncodingUtils.getBytesIso8859(new String(data).substring(beginIndex + 1, endIndex));
		} else {
			return null;
		}
	}

	/**
	 * Both setearError methods put MSG_ERROR into requestMessage, which is how callers detect a
	 * failure after each event.
	 */
	private void setearError(String message) {
		this.setRequestMessage(MSG_ERROR);
		this.setErrorMessage(message);
	}

	private void setearError() {
		this.setRequestMessage(MSG_ERROR);
		this.setErrorMessage(Messages.get("pinpad.aviso.error"));
	}

	/**
	 * Resets the fields listed below. Values it does not touch, such as inputMode, communication,
	 * chipTokens, emvFullGradeIcc, cardSequenceNumber, errorMessage and errorInject, carry over to
	 * the next transaction until they are overwritten.
	 */
	public void inicializa() {
		this.setIntentosFallback(0);
		this.setReverseForty(false);
		this.setNombre(null);
		this.setCriptograma(null);
		this.setArqc(null);
		this.setCvm(null);
		this.setTrack1(null);
		this.setTrack2(null);
		this.setTokens(null);
		this.setNip(false);
		this.setAutografa(false);
		this.setSinFirma(false);
		this.setFirmaElectronica(false);
		this.setApplicationID(null);
		this.setEntryMode(null);
		this.setForceKeysInjection(false);
		this.setTrack2BinExcepcion(null);
		this.setResponseC54(null);
		this.setPlainCvv2(null);
		this.setPlainExpDate(null);
		this.setPan(null);
		this.setApplicationLabel(null);
		this.setQueryPan(false);
		this.setConfirmDTO(null);
		this.setPinBlock(null);
		this.setKeyExists(false);
	}

	/**
	 * Returns null when there is no confirmDTO or when it has no code.
	 */
	public String getCode34() {
		if (confirmDTO != null) {
			if (confirmDTO.getCode34() != null) {
				return confirmDTO.getCode34();
			}
		}
		return null;
	}
	
	/**
	 * Returns the part of track 2 before the first "=". If "=" is missing or is the first
	 * character, the whole track is returned. track2 must be set.
	 */
	public byte[] getAccountNumber() {
		String track2 = new String(getTrack2());
		int ind = track2.indexOf("=");
	    if (ind > 0){
	    	return EncodingUtils.getBytesIso8859(track2.substring(0, ind));
	    }
	    return EncodingUtils.getBytesIso8859(track2);
	}

	/**
	 * Returns the four characters after the first "=", so at least four characters must follow it.
	 * Without "=", an empty array is returned.
	 */
	public byte[] getExpirationDate() {
		String track2 = new String(getTrack2());
		int ind = track2.indexOf("=");
	    if (ind >= 0){	    	
	    	return EncodingUtils.getBytesIso8859(track2.substring(ind+1,ind+1+4));
	    }
	    return EncodingUtils.getBytesIso8859("");
	}
	
	
	public void setNombre(String nombre) {
		this.nombre = nombre;
	}

	public String getNombre() {
		return nombre;
	}

	public void setCriptograma(String criptograma) {
		this.criptograma = criptograma;
	}

	public String getCriptograma() {
		return criptograma;
	}

	public void setNip(boolean nip) {
		this.nip = nip;
	}

	public boolean isNip() {
		return nip;
	}

	public void setArqc(String arqc) {
		this.arqc = arqc;
	}

	public String getArqc() {
		return arqc;
	}

	public void setCvm(String cvm) {
		this.cvm = cvm;
	}

	public String getCvm() {
		return cvm;
	}

	public void setTrack1(byte[] track1) {
		this.track1 = track1;
	}

	public byte[] getTrack1() {
		return track1;
	}

	/**
	 * A single trailing 'F' is removed before the track is stored. null is stored as null.
	 */
	public void setTrack2(byte[] track2) {
		if (track2 != null) {
			String tk2 = new String(track2);
			if (tk2.endsWith("F")) {
				tk2 = tk2.substring(0, tk2.length() - 1);
			}
			this.track2 = EncodingUtils.getBytesIso8859(tk2);
		} else {
			this.track2 = track2;
		}
	}

	public byte[] getTrack2() {
		return track2;
	}

	public void setRequestMessage(String requestMessage) {
		this.requestMessage = requestMessage;
	}

	public String getRequestMessage() {
		return requestMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setTokens(byte[] tokens) {
		this.tokens = tokens;
	}

	public byte[] getTokens() {
		return tokens;
	}

	public void setReverseForty(boolean reverseForty) {
		this.reverseForty = reverseForty;
	}

	public boolean isReverseForty() {
		return reverseForty;
	}

	public void setIntentosFallback(int intentosFallback) {
		this.intentosFallback = intentosFallback;
	}

	public int getIntentosFallback() {
		return intentosFallback;
	}

	public void setInputMode(Integer inputMode) {
		this.inputMode = inputMode;
	}

	public Integer getInputMode() {
		return inputMode;
	}

	public void setEjPinpadErrorString(String ejPinpadErrorString) {
		this.ejPinpadErrorString = ejPinpadErrorString;
	}

	public String getEjPinpadErrorString() {
		return ejPinpadErrorString;
	}

	public boolean isAutografa() {
		return autografa;
	}

	public void setAutografa(boolean autografa) {
		this.autografa = autografa;
	}

	public String getCommunication() {
		return communication;
	}

	public void setCommunication(String communication) {
		this.communication = communication;
	}

	public String getEntryMode() {
		return entryMode;
	}

	public void setEntryMode(String entryMode) {
		this.entryMode = entryMode;
	}

	public boolean isInitialized() {
		return initialized;
	}

	public void setInitialized(boolean initialized) {
		this.initialized = initialized;
	}

	public boolean isActualizarBines() {
		return actualizarBines;
	}

	public void setActualizarBines(boolean actualizarBines) {
		this.actualizarBines = actualizarBines;
	}

	public String getTokenET() {
		return tokenET;
	}

	public void setTokenET(String tokenET) {
		this.tokenET = tokenET;
	}

	public void setForceKeysInjection(boolean forceKeysInjection) {
		this.forceKeysInjection = forceKeysInjection;
	}

	public boolean isForceKeysInjection() {
		return forceKeysInjection;
	}

	public byte[] getTrack2BinExcepcion() {
		return track2BinExcepcion;
	}
	
	public void setTrack2BinExcepcion(byte[] track2BinExcepcion) {
		this.track2BinExcepcion = track2BinExcepcion;
	}

	public byte[] getPlainExpDate() {
		return plainExpDate;
	}

	public void setPlainExpDate(byte[] plainExpDate) {
		this.plainExpDate = plainExpDate;
	}

	public byte[] getPlainCvv2() {
		return plainCvv2;
	}

	public void setPlainCvv2(byte[] plainCvv2) {
		this.plainCvv2 = plainCvv2;
	}

	public String getResponseC54() {
		return responseC54;
	}

	public void setResponseC54(String responseC54) {
		this.responseC54 = responseC54;
	}

	public String getPan() {
		return pan;
	}

	/**
	 * Like setTrack2, this removes one trailing 'F' padding character. null is kept as null.
	 */
	public void setPan(String pan) {
		this.pan = pan;
		
        if ((this.pan != null) && (this.pan.endsWith("F"))) {
            this.pan = this.pan.substring(0, this.pan.length() - 1);
        }
	}

	public boolean isSinFirma() {
		return sinFirma;
	}

	public void setSinFirma(boolean sinFirma) {
		this.sinFirma = sinFirma;
	}

	public String getCardSequenceNumber() {
		return cardSequenceNumber;
	}

	public void setCardSequenceNumber(String cardSequenceNumber) {
		this.cardSequenceNumber = cardSequenceNumber;
	}

	public String getEmvFullGradeIcc() {
		return emvFullGradeIcc;
	}

	public void setEmvFullGradeIcc(String emvFullGradeIcc) {
		this.emvFullGradeIcc = emvFullGradeIcc;
	}

	public String getChipTokens() {
		return chipTokens;
	}

	public void setChipTokens(String chipTokens) {
		this.chipTokens = chipTokens;
	}

	public String getApplicationID() {
		return applicationID;
	}

	public void setApplicationID(String applicationID) {
		this.applicationID = applicationID;
	}

	public String getApplicationLabel() {
		return applicationLabel;
	}

	public void setApplicationLabel(String applicationLabel) {
		this.applicationLabel = applicationLabel;
	}

	public boolean isQueryPan() {
		return queryPan;
	}

	public void setQueryPan(boolean queryPan) {
		this.queryPan = queryPan;
	}

	public String getLastResponse() {
		return lastResponse;
	}

	public void setLastResponse(String lastResponse) {
		this.lastResponse = lastResponse;
	}

	public ConfirmDTO getConfirmDTO() {
		return confirmDTO;
	}

	public void setConfirmDTO(ConfirmDTO confirmDTO) {
		this.confirmDTO = confirmDTO;
	}

	public String getVersionPinpad() {
		return versionPinpad;
	}

	public void setVersionPinpad(String versionPinpad) {
		this.versionPinpad = versionPinpad;
	}

	public String getPinBlock() {
		return pinBlock;
	}

	public void setPinBlock(String pinBlock) {
		this.pinBlock = pinBlock;
	}

	public boolean isNIPExitoso() {
		return NIPExitoso;
	}

	public void setNIPExitoso(boolean nIPExitoso) {
		NIPExitoso = nIPExitoso;
	}

	public boolean isKeyExists() {
		return keyExists;
	}

	public void setKeyExists(boolean keyExists) {
		this.keyExists = keyExists;
	}

	public String getSerialPinpad() {
		return serialPinpad;
	}

	public void setSerialPinpad(String serialPinpad) {
		this.serialPinpad = serialPinpad;
	}

	public boolean isErrorInject() {
		return errorInject;
	}

	public void setErrorInject(boolean errorInject) {
		this.errorInject = errorInject;
	}

	public boolean isFirmaElectronica() {
		return firmaElectronica;
	}

	public void setFirmaElectronica(boolean firmaElectronica) {
		this.firmaElectronica = firmaElectronica;
	}
}
