/*
 * Turns pinpad events into replies for the POS: processResponse(event) first updates this
 * manager's state through updateStatus, then sendResponse maps the resulting responseType onto a
 * ResponseMessage, or onto null when the exchange must go on without a reply. Data frames are
 * sorted by the three-character command code after their first character and go to one handler per
 * command, which parses tokens into the shared fields and fills the long-lived pinpadResponseDTO.
 * The caller must set sendType to the command it last sent before responses arrive, because
 * unexpected codes are rejected by comparing against it. The adapter is called back to request the
 * next signature chunk or to switch the contactless mode.
 */
package com.norvimex.pinpadConnector.adapter.banamex;

import com.norvimex.pinpadConnector.PinpadConstant;
import com.norvimex.pinpadConnector.adapter.POSPinpadAdapter;
import com.norvimex.pinpadConnector.dto.PinpadConfirmResponseDTO;
import com.norvimex.pinpadConnector.dto.PinpadReadCardResponseDTO;
import com.norvimex.pinpadConnector.dto.PinpadResponseDTO;
import com.norvimex.pinpadConnector.dto.PinpadSignResponseDTO;
import com.norvimex.vtol.direct.BaseConstants;
import com.norvimex.vtol.direct.adapter.POSSerialAdapter;
import com.norvimex.vtol.direct.entities.ControllerResponseEvent;
import com.norvimex.vtol.direct.entities.ResponseMessage;
import com.norvimex.vtol.direct.util.EncodingUtils;
import com.norvimex.vtol.direct.util.POSUtil;

import java.util.zip.CRC32;
import java.util.zip.Checksum;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class POSPinpadBanamexManager{
	/**
	 * Shared by all instances; the handlers log malformed pinpad frames here before turning them
	 * into errors.
	 */
	protected static Logger logger = Logger.getLogger(POSPinpadBanamexManager.class);
	
	private POSPinpadBanamexAdapter adapter;
	
	// Response Type
	public static final String MSG_ERROR = "MSG_ERROR";	
	public static final String MSG_FALLBACK = "MSG_FALLBACK";
	public static final String MSG_INJECT_KEYS = "EMV_INJECT_KEYS";
	public static final String MSG_GET_KEYS = "EMV_GET_KEYS";
	public static final String MSG_CONFIRM_ERROR = "EMV_CONFIRM_ERROR";
	public static final String MSG_NO_RESPONSE = "MSG_NO_RESPONSE";

	
	// Tokens read from the pinpad responses
	private String token_b2 = null;
	private String token_b3 = null;
	private String token_b4 = null;
	private String token_q8 = null;
	private String token_q9 = null;
	private String token_c0 = null;
	
	/**
	 * Holds the ES token after separaTokens; creaToken may overwrite eight of its characters with
	 * id_token_es through replaceId.
	 */
	private String token_es = null;
	private String token_ew = null;
	private String token_ey = null;
	private String token_ez = null;
	private String token_cz = null;
	/**
	 * Set from outside; replaceId left-pads it with zeros to eight characters in place, so later
	 * reads through getId_token_es see the padded value.
	 */
	private String id_token_es = null;
	/**
	 * Stands in for the C0 token when a CC1 read is neither chip nor contactless and the frame
	 * carried no C0.
	 */
	private String token_C0_dummy = null;
	
	
	/**
	 * Command last sent to the pinpad; processResponse rejects data frames whose code differs, and
	 * the ACK branch of sendResponse reads it.
	 */
	private String sendType;
	/**
	 * Drives sendResponse: it is set to a command code by a data frame, or overwritten by a
	 * handler with MSG_ERROR, MSG_NO_RESPONSE, MSG_GET_KEYS, MSG_INJECT_KEYS, MSG_CONFIRM_ERROR,
	 * or the ACK/CTS command.
	 */
	private String responseType;
	private String responseMessage;
	
	/**
	 * Accumulates signature data across S31 chunks; S30 success resets it to empty.
	 */
	private String sign;
	
	/**
	 * Kept across calls so a CC1 read is still visible when its CC4 confirm arrives; only the
	 * error and CTS branches of sendResponse replace it.
	 */
	private PinpadResponseDTO pinpadResponseDTO = null;
	
	public String getToken_C0_dummy() {
		return token_C0_dummy;
	}

	public void setToken_C0_dummy(String token_C0_dummy) {
		this.token_C0_dummy = token_C0_dummy;
	}

	public POSPinpadBanamexManager(POSPinpadBanamexAdapter adapter) {
		super();
		this.adapter = adapter;
		pinpadResponseDTO = new PinpadResponseDTO();
	}
	
	/**
	 * Entry point per controller event; the reply reflects only the state left by this event,
	 * since updateStatus always rewrites responseType or leaves the previous one.
	 */
	public ResponseMessage processResponse(final ControllerResponseEvent event) {
		updateStatus(event);
		return sendResponse();
	}	
	
	/**
	 * Any exception thrown by the parsers, such as a short frame hitting substring or a
	 * non-numeric token length, ends here and is reported as the generic error.
	 */
	private void updateStatus(final ControllerResponseEvent event){
	    try{
	    	
	    	if(event.getEventType().equals(ControllerResponseEvent.EVENT_TYPE_DATA)){
	    			
	    		processResponse(event.getMessage());
	    			
	    	}else if(event.getEventType().equals(ControllerResponseEvent.EVENT_TYPE_STATUS) || event.getEventType().equals(ControllerResponseEvent.EVENT_TYPE_ERROR)){
	    		
	    		if(event.getMessage().equals(POSPinpadAdapter.EMV_ACK_CMD) || event.getMessage().equals(POSPinpadAdapter.EMV_CTS_CMD)) {
	    			
	    			// A CTS while a CC4 confirm is pending becomes a confirm error, so
	    			// sendResponse keeps the current DTO with code 02 instead of replacing it.
	    			if(event.getMessage().equals(POSPinpadAdapter.EMV_CTS_CMD) && sendType.equals(POSPinpadBanamexAdapter.CMD_CC4) ){
	    				responseType = MSG_CONFIRM_ERROR;
	    			}else{
	    				responseType = event.getMessage();
	    			}	    			
	    			
	    		} else {
	    			
		    		if(event.getEventType().equals(ControllerResponseEvent.EVENT_TYPE_ERROR)){
		    			
		    			setearError("error.pinpad.communication");
		    				    			
		    		} else {
		    			
		    			 // For status events that are neither ACK nor CTS, the event type string
		    			 // itself becomes the error message key.
		    			 setearError(event.getEventType());
		    		}
	    		}
	    	} 
	        
	    } catch (Exception e) {
	    	logger.error("Error updateStatus:"+e,e);
			setearError();
		}
	}
	
	/**
	 * Requires responseType to be set; each branch either returns null to wait for more pinpad
	 * traffic or wraps pinpadResponseDTO with a response code (00 success, 02 error, 62 keys
	 * required).
	 */
	public ResponseMessage sendResponse(){
		
		// Set by the signature handlers while further S31 chunks are being requested.
		if(responseType.equals(MSG_NO_RESPONSE)) {
			
			return null;
		} if(responseType.equals(MSG_ERROR)){
			
			// Errors start from a fresh DTO, so data parsed earlier in the same frame, for example
			// by CC1 before a B2/B3/B4 check failed, is dropped.
			pinpadResponseDTO = new PinpadResponseDTO();
			pinpadResponseDTO.setResponseCode("02");
			pinpadResponseDTO.setMessage(responseMessage);
			
		}else if(responseType.equals(POSPinpadAdapter.EMV_ACK_CMD)){
			
			// The first ACK after CC4_EOT only moves sendType to CC4; the ACK that follows is
			// judged by cc4WaitResponse.
			if(getSendType().equals(POSPinpadBanamexAdapter.CMD_CC4_EOT)) {
				setSendType(POSPinpadBanamexAdapter.CMD_CC4);
				return null;
			} else if (getSendType().equals(POSPinpadBanamexAdapter.CMD_CC4)) {
				if(cc4WaitResponse()) {
					return null;
				} else {
					pinpadResponseDTO.setResponseCode("00");
					pinpadResponseDTO.setMessage(null);
				}
			} else {
				// ACKs to any other command, including the ACK that processResponseCA0 stores,
				// produce no reply.
				return null;
			}
			
		}else if(responseType.equals(POSPinpadAdapter.EMV_CTS_CMD)){
			
			pinpadResponseDTO = new PinpadResponseDTO();
			pinpadResponseDTO.setResponseCode("02");
			pinpadResponseDTO.setMessage("error.pinpad.communication");
			
		}else if(responseType.equals(MSG_INJECT_KEYS)){
			
			// Uses the four-argument constructor with MSG_INJECT_KEYS as its third argument and
			// the unchanged DTO; the pinpad answered code 11 to CC0 or CC1.
			return new ResponseMessage("PINPAD", "POS", MSG_INJECT_KEYS, pinpadResponseDTO);
			
		} else {
			
			// Any command code left as responseType falls to the final branch and replies 00,
			// including CC1 or CC4 frames discarded during a query-PAN confirm.
			if(responseType.equals(MSG_GET_KEYS)){
				pinpadResponseDTO.setResponseCode("62");
			}else if(responseType.equals(MSG_CONFIRM_ERROR)){
				pinpadResponseDTO.setResponseCode("02");
			}else{
				pinpadResponseDTO.setResponseCode("00");
				pinpadResponseDTO.setMessage(null);
			}
		}
		
		return new ResponseMessage("PINPAD", "POS", pinpadResponseDTO);
	}
	
	/**
	 * Frame layout assumed by the handlers: one leading character, the command code at 1 to 3, and
	 * usually a two-character result code at 4 to 5.
	 */
	private void processResponse(String response){

		
		if(response.length() < 4){
			logger.error("Respuesta incorrecta del pinpad "+response);
			setearError();
			return;
		}
		
		responseType = response.substring(1,4);
		
		// CA0 is handled before the sendType check, so it is accepted whatever command is pending.
		if(responseType.equals(POSPinpadBanamexAdapter.CMD_CA0)){//CA0
			
			processResponseCA0(response);
			
		}else if(getPinpadResponseDTO() != null && getPinpadResponseDTO().getPinpadConfirmDTO() != null && 
				getPinpadResponseDTO().getPinpadConfirmDTO().isQueryPan() &&
				(responseType.equals(POSPinpadBanamexAdapter.CMD_CC1) || responseType.equals(POSPinpadBanamexAdapter.CMD_CC4)) ){//Querypan CC1 o CC4
				
			//Descartar
			
		}else if(sendType.equals(responseType) || responseType.equals(POSPinpadBanamexAdapter.CMD_CA0) || responseType.equals(POSPinpadBanamexAdapter.CMD_CA5) ){
			
			if(responseType.equals(POSPinpadBanamexAdapter.CMD_CC0)){//CC0 Read card
				
				processResponseCC0(response);
				
			}else if(responseType.equals(POSPinpadBanamexAdapter.CMD_CC1)){//CC1 EMV Read card
				
				processResponseCC1(response);
				
			}else if(responseType.equals(POSPinpadBanamexAdapter.CMD_CC4)){//CC4 EMV Confirm Operacion
				
				processResponseCC4(response);
				
			}else if(responseType.equals(POSPinpadBanamexAdapter.CMD_CA1)){//CA1 En Return inicia keys
				
				processResponseCA1(response);
				
			}else if(responseType.equals(POSPinpadBanamexAdapter.CMD_CA2)){//CA2 Get keys
				
				processResponseCA2(response);
				
			}else if(responseType.equals(POSPinpadBanamexAdapter.CMD_CA5)){//CA5 ACK Start type
			
		    }else if(responseType.equals(POSPinpadBanamexAdapter.CMD_S30)){
				
				processResponseS30(response);
			
		    }else if(responseType.equals(POSPinpadBanamexAdapter.CMD_S31)){
			
		    	processResponseS31(response);
		    
		    }else{
				logger.error("PinPad Mensaje "+responseType+" desconocido");
				setearError();
			}
		}else{
			logger.warn("No esperado: Envio "+sendType+" y recibo "+responseType);
			setearError();
		}
	}
	
	/**
	 * First step of signature capture: code 00 clears the buffer and asks the adapter for the
	 * first chunk with getSign(0); no reply goes to the POS yet.
	 */
	private void processResponseS30(String response){

		String code = response.substring(4,6);
		
		if(code.equals("00")){
			
			sign = "";
			adapter.getSign(0);
			responseType = MSG_NO_RESPONSE;
			
	    }else if(code.equals("06")){
			setearError("error.pinpad.sign.timeOut");
	    	
	    }else if(code.equals("07")){
			setearError(PinpadConstant.ERROR_SIGN_CANCEL);
			
	    }else{
			logger.error("Error S30: "+response);
			setearError("error.pinpad.sign.error");
		}
	}
	
	/**
	 * Each S31 frame carries one signature chunk: after the code, characters 6 to 7 give the chunk
	 * length as decoded by POSUtil.getAscToInt and the data starts at index 8; a length of zero
	 * marks the end.
	 */
	private void processResponseS31(String response){
		
		String code = response.substring(4,6);

		if(code.equals("00")){
			
			int iSign = 8;
			int chunkLength = POSUtil.getAscToInt(EncodingUtils.getBytesIso8859(response.substring(6,iSign)));
			
			// End of the signature: the collected string becomes the sign bytes, and responseType
			// is set to S31 so sendResponse answers 00 unless the CRC check below turns it into an
			// error.
			if(chunkLength == 0) {
				
				pinpadResponseDTO.setPinpadSignResponseDTO(new PinpadSignResponseDTO());
			    pinpadResponseDTO.getPinpadSignResponseDTO().setSign(EncodingUtils.getBytesIso8859(sign));
			    responseType = POSPinpadBanamexAdapter.CMD_S31;
			    
			    // CRC32 check of the signature
			    try{
			    	
			    	// With chunkLength zero the flag sits at index 8 and, when it is Y, the four
			    	// checksum bytes at 9 to 12 are decoded with POSUtil.getAscToLong and compared
			    	// against a CRC32 computed over the collected sign bytes.
			    	String flagCrc32 = response.substring(iSign+chunkLength,iSign+chunkLength+1);
				    if(flagCrc32.equals("Y")) {
				    	
				    	byte[] responseB = EncodingUtils.getBytesIso8859(response);
				    	byte[] crc32pinpadB = new byte[4];
				    	System.arraycopy( responseB, iSign+chunkLength+1, crc32pinpadB, 0, 4 );
					    long crc32pinpad = POSUtil.getAscToLong(crc32pinpadB);
					    
					    byte[] bytes = pinpadResponseDTO.getPinpadSignResponseDTO().getSignByteArray();
					    Checksum checksum = new CRC32();
					    // update the current checksum with the specified array of bytes
					    checksum.update(bytes, 0, bytes.length);
					    // get the current checksum value
					    long crc32calculated = checksum.getValue();
					    if(crc32pinpad != crc32calculated) {
					    	logger.error("Error S31 CRC32 invalido - sign ["+POSSerialAdapter.logByte("",bytes)+"]"
					    			+" crc32pinpadB:"+EncodingUtils.getStringIso8859(crc32pinpadB)
					    			+" crc32pinpad:"+crc32pinpad
					    			+" crc32calculated:"+crc32calculated);
					    	setearError("error.pinpad.sign.error.crc32");
					    } else {
					    	logger.debug("S31 CRC32 valido - crc32calculated:"+crc32calculated+" responseType:"+responseType);
					    	pinpadResponseDTO.getPinpadSignResponseDTO().setCrc32(crc32pinpad+"");
					    }
				    }
				    
			    }catch(RuntimeException e) {
			    	logger.error("sign error - e:"+e,e);
			    	throw e;
			    }
				
			} else {
			
				// A data frame is expected to hold exactly the chunk plus three trailing
				// characters, for example a chunk length of 100 gives a frame length of 111; a
				// mismatch is only logged and the chunk is still appended.
				if(iSign+chunkLength+3 != response.length()) {
					logger.error("Error - response ["+POSSerialAdapter.logByte("",EncodingUtils.getBytesIso8859(response))+"]");
				}
				
				sign += response.substring(iSign,iSign+chunkLength);
				// getSign(1) requests the next chunk, and MSG_NO_RESPONSE keeps sendResponse
				// silent until the zero-length frame arrives.
				adapter.getSign(1);
				responseType = MSG_NO_RESPONSE;
			}
				
			
	    }else{
			logger.error("Error S31: "+response);
			setearError("error.pinpad.sign.error");
		}
	}
	
	/**
	 * Reads the BIN only: on code 00 the account runs from index 6 up to the first character with
	 * code 3; without one, substring throws and updateStatus reports a generic error.
	 */
	private void processResponseCC0(String response){

		String code = response.substring(4,6);
		
		if(code.equals("00")){
			
			// account ends at ETX
			String account = response.substring(6,response.indexOf(3));
			PinpadReadCardResponseDTO dto = new PinpadReadCardResponseDTO();
			dto.setBin(account);
			dto.setBinResponse(true);
			pinpadResponseDTO.setPinpadReadCardResponseDTO(dto);
			
		}else if(code.equals("11")){
	
		    responseType = MSG_INJECT_KEYS;
		    
		}else{
			logger.error("Error CC0: "+response);
			setearError("error.pinpad.read.code");
		}
		
	}
	
	/**
	 * Parses a full card read from its tokens: Q8 gives signature and entry mode, Q9 gives the
	 * PAN, name, labels and tracks, B2 and B3 give chip data, and C0 gives the CVV.
	 */
	private void processResponseCC1(String response){
		
		String code = response.substring(4,6);
		
		if(code.equals("00")){
			
			separaTokens(response);
			
			// Q8 and Q9 are required because every fixed offset below reads from them.
			if(token_q8 == null || token_q9 == null){
				logger.error("Error Q8/Q9 - q8:"+token_q8+" q9:"+token_q9);
				setearError("error.pinpad.read");
				return;
			}
			
			//firma autografa
			//Posicion 32 en Q8
			
			//Modo ingreso input
			//------------------
			//Posicion 33 en Q8
			//chip 05
			//fallback 80
		
			PinpadReadCardResponseDTO dto = new PinpadReadCardResponseDTO();
			pinpadResponseDTO.setPinpadReadCardResponseDTO(dto);
			
			String firmaAutografa = token_q8.substring(32,33);
					
			// Any other value leaves firmaElectronica unset; the B3 CVM check below may still set
			// it to true.
			if(firmaAutografa.equals("1")){
				
				dto.setFirmaElectronica(Boolean.TRUE);
				
			}else if(firmaAutografa.equals("0") || firmaAutografa.equals("2")){
				
				dto.setFirmaElectronica(Boolean.FALSE);
				
			}
			
			String entryMode = token_q8.substring(33,35);
			
			if(entryMode.equals("05")){//CHIP
				
				dto.setInput(PinpadConstant.SMART_CHIP);
				
			}else if(entryMode.equals("80")){//FallBackBANDA
				
				dto.setInput(PinpadConstant.FALLBACK_BAND);
				
			}else if(entryMode.equals("01")){//Captura manual en Pinpad
				
				dto.setInput(PinpadConstant.PINPAD_MANUAL);
				
			}else if(entryMode.equals("07")){//Contactless
				
				dto.setInput(PinpadConstant.CONTACTLESS);

			}else if(entryMode.equals("91")){//Contactless
				
				dto.setInput(PinpadConstant.MSR_CONTACTLESS);
				
			}else{//Default valor BANDA
				
				dto.setInput(PinpadConstant.PINPAD_BAND);

			}
			
			// no C0 token on non chip/contactless reads: use the dummy one
			if(token_c0 == null && 
					dto.getInput().intValue() != PinpadConstant.SMART_CHIP.intValue() &&
			    	dto.getInput().intValue() != PinpadConstant.CONTACTLESS.intValue() &&
			    	dto.getInput().intValue() != PinpadConstant.MSR_CONTACTLESS.intValue()) {
				token_c0 = token_C0_dummy;
			}
			
			if(token_b3 != null && token_b3.length() >= 72 ) {
				
				//Application Identifier
				String applicationID = token_b3.substring(58,72);
				dto.setApplicationID(applicationID);
				
				//Cardholder Verification Method
				String cardholderVerificationMethod = token_b3.substring(48,54);//cvm-result
				String cvmEjecutado = cardholderVerificationMethod.substring(0,2);
				logger.debug("cvmEjecutado:"+cvmEjecutado);
				// Only the second character of the CVM result decides the signature; the
				// two-character value above is just logged.
				cvmEjecutado = cardholderVerificationMethod.substring(1,2);
				
				if(cvmEjecutado.equals("1") || cvmEjecutado.equals("2") ||
						cvmEjecutado.equals("4")){
					dto.setFirmaElectronica(Boolean.TRUE);
				}
			}
			
			//Pan
			//Posicion 79 en Q9 al 119
			//si tiene D o = se cortan el tamaño desde ahi
			int long_track = Integer.valueOf(token_q9.substring(76,79)).intValue();
			String account = token_q9.substring(79,119);
			int dIndex = account.indexOf('D');
			int equalsIndex = account.indexOf('=');
			
			if(dIndex >= 0) {
				account = StringUtils.left(account, dIndex);
			}
			
			if(equalsIndex >= 0) {
				account = StringUtils.left(account, equalsIndex);
			}
			
			if(dIndex < 0 && equalsIndex < 0) {
				account = StringUtils.left(account, long_track);
			}
			
			dto.setAccountNumber(account);
			
			
			//Name
			//posicion 218 en Q9 al 248
			String cardHolderName = token_q9.substring(218,248);
			cardHolderName = cardHolderName.trim();
				
			dto.setPinpadName(cardHolderName);
						
			// Built from all tokens just parsed, including a C0 taken from the dummy.
			dto.setChipTokens(creaToken());
			
			// All three chip tokens absent means a plain read; only a partial set is an error, and
			// the error does not stop the remaining parsing, though sendResponse then discards the
			// DTO.
			if(token_b2 == null && token_b3 == null && token_b4 == null){
							
				// no chip tokens
				
			}else if(token_b2 == null || token_b3 == null || token_b4 == null){
				logger.error("Error B2/B3/B4 - b2:"+token_b2+" b3:"+token_b3+" b4:"+token_b4);
				setearError(PinpadConstant.ERROR_READ_CHIP);
				
			}else{
				
				//NombreAdmisible
				dto.setApplicationLabel(token_q9.substring(10,26));
				//NombrePreferido
				dto.setPreferredName(token_q9.substring(26,42));
				//Criptograma en B2
				String criptograma = token_b2.substring(30,46);
				dto.setCriptograma(criptograma);
			
			}
			
			// When EZ is absent the raw tracks and CVV are copied into the DTO; when EZ is present
			// they are left unset.
			boolean binExcepcion = token_ez == null;
			
			if(binExcepcion){
				
				//Track1 length
				//posicion 119 en Q9 a la 122
				int track1Length = Integer.valueOf(token_q9.substring(119,122)).intValue();
				int track2Length = Integer.valueOf(token_q9.substring(76,79)).intValue();
				
						
				int track1Offset = 122;
				int track2Offset = 79;
				
				if(track1Length > 0){
					// Track 1 starts at 122 with the length read from 119 to 121, and is forced to
					// begin with B.
					String track1 = token_q9.substring(track1Offset,track1Offset+track1Length);
					
					if(!track1.startsWith("B")) {
						track1 = "B" + track1;
					}
					
					dto.setTrack1(track1);
				}
				
				//Track2
				//posicion 79 en Q9
				if(track2Length > 0){
					String track2 = token_q9.substring(track2Offset,track2Offset+track2Length);
					// Track 2 uses the same length field as the PAN and has each D separator
					// replaced by =.
					track2 = track2.replace('D', '=');
					dto.setTrack2(track2);
				}
				
				//Nombre Track2
				//posicion 217 en Q9 al 247
				cardHolderName = token_q9.substring(217,247);
				cardHolderName = cardHolderName.trim();
			}

			if(binExcepcion){
				//Obtener cvv en c0
				if(token_c0 != null && token_c0.length() >= 14) {
					dto.setCvv(token_c0.substring(10,14).trim());
				}
			}
			
		}else if(code.equals("11")){
	
		    responseType = MSG_INJECT_KEYS;
		    
		}else if(code.equals("08")){
			setearError("error.pinpad.user.cancel");
		}else if(code.equals("23")){
			setearError("error.pinpad.withdrawal.card");
		}else{
			setearError("error.pinpad.read.code");
		}
		
	}
	
	/**
	 * A fresh confirm DTO is attached on each CC4, and the earlier read DTO decides whether the
	 * frame is parsed at all.
	 */
	private void processResponseCC4(String response){
				
		String code = response.substring(4,6);

		pinpadResponseDTO.setPinpadConfirmResponseDTO(new PinpadConfirmResponseDTO());

		if(code.equals("00")){

			Integer input = new Integer(0);
			
			if(getPinpadResponseDTO() != null &&
					getPinpadResponseDTO().getPinpadReadCardResponseDTO() != null &&
					getPinpadResponseDTO().getPinpadReadCardResponseDTO().getInput() != null){
				input = getPinpadResponseDTO().getPinpadReadCardResponseDTO().getInput();
			}
			
			// Contactless confirms carry nothing to parse here; the empty confirm DTO is returned
			// with code 00.
			if(input.equals(PinpadConstant.CONTACTLESS) || 
					input.equals(PinpadConstant.MSR_CONTACTLESS)) {
				return;
			}
			
			// Type 001 means approved; any other type marks the confirm for reversal and replies
			// 02 while keeping the current DTO.
			String criptogramaType = response.substring(6,9);
			
			separaTokens(response);
			
			pinpadResponseDTO.getPinpadConfirmResponseDTO().setToken(creaToken());
			
			if(criptogramaType.equals("001")){//transaccion aprobada
			
				String scriptNum = response.substring(30,32);
				
				// A script is copied only when the count at 30 to 31 is not 00 and the frame
				// extends past index 42.
				if(!scriptNum.equals("00") && response.length()>42){
					
					String script = response.substring(32,42);
					
					pinpadResponseDTO.getPinpadConfirmResponseDTO().setScript(script);
				}
			
			}else{
				pinpadResponseDTO.getPinpadConfirmResponseDTO().setReverseForty(true);
				logger.error("Error CC4 rechazado - criptogramaType:"+criptogramaType);
				responseType = MSG_CONFIRM_ERROR;
			}
			
		}else{
			
			pinpadResponseDTO.getPinpadConfirmResponseDTO().setReverseForty(true);
			logger.error("Error CC4 - responseCode:"+code);
			
			if(code.equals("23")){
				setearError("error.pinpad.withdrawal.card");
			}else{
				setearError(PinpadConstant.ERROR_CONFIRM);
			}
			
			// Overrides the MSG_ERROR set just above so sendResponse keeps this DTO, with its
			// reversal flag, instead of building a new one; the message is copied in by hand for
			// the same reason.
			responseType = MSG_CONFIRM_ERROR;
			pinpadResponseDTO.setMessage(responseMessage);
		}
	}
	
	/**
	 * Checks the contactless state reported by the pinpad, where the log treats 0 as active and 1
	 * as inactive. If it differs from what the adapter wants, the mode change is sent and an error
	 * is reported; otherwise the stored ACK leads sendResponse to send no reply unless a CC4 is
	 * pending.
	 */
	private void processResponseCA0(String response){
		
		responseType = POSPinpadAdapter.EMV_ACK_CMD;
		
		if(response.length()>7){
			
			String contactlessPinpad = response.substring(4,5);
			String code = response.substring(5,7);
			logger.debug("CA0 Response - Active(0)/Desactive(1)="+contactlessPinpad+" responseCode:"+code );
			
			if(code.equals("00")){
			
				String valueToPinpad = "1";
				
				if(adapter.isContactless()){
					valueToPinpad = "0";
				}
				
				if(!contactlessPinpad.equals(valueToPinpad)){
					
					adapter.sendMessageContactless(valueToPinpad);
					setearError("error.pinpad.contactless");
				}
				
			}else{
				logger.error("CA0 Error Response - Active(0)/Desactive(1)="+contactlessPinpad+" responseCode:"+code );
			}
			
		}else{
			logger.error("CA0 Error Response: "+response);
		}
		
		
	}
	
	/**
	 * Key initialisation: EW and ES must both be present; the token string, with the ES id
	 * substituted, goes into tokenInject and sendResponse replies 62.
	 */
	private void processResponseCA1(String response){
		
		separaTokens(response);
		
		if(token_ew == null || token_es == null){
			logger.error("Error EW/ES - ew:"+token_ew+" es:"+token_es);
			setearError("error.pinpad.start.keys");
			return;
		}
		
		String token = creaToken();
		responseType = MSG_GET_KEYS;
		pinpadResponseDTO.setTokenInject(token);
		
	}
	
	/**
	 * A successful CA2 leaves responseType as CA2, which sendResponse answers with 00.
	 */
	private void processResponseCA2(String response){
		
		String code = response.substring(4,6);
		
		if(!code.equals("00")){
			logger.error("Error CA2 "+code);
			setearError("error.pinpad.inject.keys");
		}
		
	}
	
	/**
	 * Both overloads only set state; callers that must stop parsing return right after calling
	 * them.
	 */
	private void setearError(){
		responseType = MSG_ERROR;
		responseMessage = "error.pinpad.generic";
	}
	
	private void setearError(String error){
		responseType = MSG_ERROR;
		responseMessage = error;
	}
	
	/**
	 * Joins the present tokens behind a twelve-character header: "& ", the count of tokens plus
	 * one and the total length including the header, each left-padded to five digits. For example,
	 * a 30-character B2 and a 50-character Q8 give "& 0000300092" followed by both tokens.
	 */
	private String creaToken(){
		
		int length = 12;
		int count = 1;//&
		
		String result = "";
		
		if(token_b2 != null){
			length = length + token_b2.length();
			count++;
			result+=token_b2;
		}
		
		if(token_b3 != null){
			length = length + token_b3.length();
			count++;
			result+= token_b3;
		}
		
		if(token_b4 != null){
			length = length + token_b4.length();
			count++;
			result+=token_b4;
		}
		
		if(token_q8 != null){
			length = length + token_q8.length();
			count++;
			result+=token_q8;
		}
		
		if(token_q9 != null){
			length = length + token_q9.length();
			count++;
			result+=token_q9;
		}
		
		if(token_ew!=null){
			length = length + token_ew.length();
			count++;
			result+=token_ew;
		}
		
		if(token_es!=null){
			length = length + token_es.length();
			// Called after the length was added; this is consistent because replaceId swaps eight
			// characters for eight.
			replaceId();
			count++;
			result+=token_es;
		}
		
		if(token_ey!=null){
			length = length + token_ey.length();
			count++;
			result+=token_ey;
		}
		
		if(token_ez!=null){
			length = length + token_ez.length();
			count++;
			result+=token_ez;
		}
		
		if(token_c0!=null){
			length = length + token_c0.length();
			count++;
			result+=token_c0;
		}
		
		if(token_cz!=null){
			length = length + token_cz.length();
			count++;
			result+=token_cz;
		}
		
		return "& " + 
			   StringUtils.leftPad(String.valueOf(count), 5, "0") + 
			   StringUtils.leftPad(String.valueOf(length), 5, "0") + 
			   result;
		
	}
	
	/**
	 * Overwrites the eight characters of ES starting at 51 with the id, left-padded with zeros,
	 * for example 1234 becomes 00001234; ES tokens shorter than 59 characters are left unchanged.
	 */
	private void replaceId(){
		
		if(id_token_es != null && id_token_es.length() < 8){
			
			while(id_token_es.length() < 8){
				
				id_token_es = "0" + id_token_es;
				
			}
			
		}
		
		if(id_token_es != null && token_es != null && token_es.length() >= 59 && id_token_es.length() >= 8){
			int offset = 51;
			token_es = token_es.substring(0,offset)+id_token_es.substring(0,8)+token_es.substring(offset+8);
		}
		
	}
	
	/**
	 * Clears every token first, so a token absent from this frame cannot survive from an earlier
	 * one.
	 */
	private void separaTokens(String response){

		cleanToken();
		
		token_b2 = getToken(response,"B2");
		token_b3 = getToken(response,"B3");
		token_b4 = getToken(response,"B4");
		token_q8 = getToken(response,"Q8");
		token_q9 = getToken(response,"Q9");
		token_c0 = getToken(response,"C0");
		token_es = getToken(response,"ES");
		token_ew = getToken(response,"EW");
		token_ey = getToken(response,"EY");
		token_ez = getToken(response,"EZ");
		token_cz = getToken(response,"CZ");
		
	}
	
	private void cleanToken(){
		
		token_b2 = null;
		token_b3 = null;
		token_b4 = null;
		token_q8 = null;
		token_q9 = null;
		token_c0 = null;
		token_es = null;
		token_ew = null;
		token_ey = null;
		token_ez = null;
		token_cz = null;
		
	}
	/**
	 * Finds the first occurrence of "! " plus the two-character type; the five digits at offset 4
	 * give the data length, and the returned slice includes the ten-character header, for example
	 * a length of 40 returns 50 characters.
	 */
	private String getToken(String response,String type){
		
		int index = response.indexOf("! "+type);
		
		if(index >= 0){
			int length = Integer.valueOf(response.substring(index+4,index+4+5));
			return response.substring(index,index+10+length);
		}
		
		return null;
		
	}
	
	/**
	 * Decides whether an ACK to CC4 should wait for CC4 data (true) or reply 00 at once. Chip
	 * sales always wait, while other chip transactions and contactless reads follow the adapter
	 * flags. Query PAN overrides both, and a confirm code of 2 forces no wait.
	 */
	public boolean cc4WaitResponse(){
		
		boolean result = false;
		Integer input = new Integer(0);
		
		if(getPinpadResponseDTO() != null &&
				getPinpadResponseDTO().getPinpadReadCardResponseDTO() != null &&
				getPinpadResponseDTO().getPinpadReadCardResponseDTO().getInput() != null){
			input = getPinpadResponseDTO().getPinpadReadCardResponseDTO().getInput();
		}
		
		boolean venta = false;
				
		if(getPinpadResponseDTO() != null &&
				getPinpadResponseDTO().getPinpadReadCardDTO() != null &&
				getPinpadResponseDTO().getPinpadReadCardDTO().getTransactionType() != null){
			venta = getPinpadResponseDTO().getPinpadReadCardDTO().getTransactionType().equals(BaseConstants.TransactionType.VENTA);
		}
		
		boolean queryPan = false;
		
		if(getPinpadResponseDTO() != null &&
				getPinpadResponseDTO().getPinpadConfirmDTO() != null){
			queryPan = getPinpadResponseDTO().getPinpadConfirmDTO().isQueryPan();
		}
		
		if(input.equals(PinpadConstant.SMART_CHIP)){
			if(venta) {
				result = true;
			} else {
				result = adapter.isRefundChipWaitCC4Response();
			}				
		}
		
		if(input.equals(PinpadConstant.CONTACTLESS) ||
				input.equals(PinpadConstant.MSR_CONTACTLESS)){
			if(venta) {
				result = adapter.isContactlessWaitCC4Response();
			} else {
				result = adapter.isContactlessWaitCC4Response() && adapter.isRefundChipWaitCC4Response();
			}				
		}
		
		if(queryPan){
			result = adapter.isQueryPanWaitCC4Response();
		}
		
		if(getPinpadResponseDTO() != null &&
				getPinpadResponseDTO().getPinpadConfirmDTO() != null &&
				getPinpadResponseDTO().getPinpadConfirmDTO().getCode().equals("2") ){
			result = false;
		}
		
		if(!result) {
			logger.debug("CC4 no espera respuesta - venta: ["+venta+"] "+"input(chip=2):"+input.intValue());
		}
		
		return result;
	}
	
	public PinpadResponseDTO getPinpadResponseDTO() {
		return pinpadResponseDTO;
	}

	public void setPinpadResponseDTO(PinpadResponseDTO pinpadResponseDTO) {
		this.pinpadResponseDTO = pinpadResponseDTO;
	}

	public String getSendType() {
		return sendType;
	}

	public void setSendType(String sendType) {
		this.sendType = sendType;
	}

	public String getId_token_es() {
		return id_token_es;
	}

	public void setId_token_es(String id_token_es) {
		this.id_token_es = id_token_es;
	}

	public String getResponseType() {
		return responseType;
	}

	public void setResponseType(String responseType) {
		this.responseType = responseType;
	}
	
}
