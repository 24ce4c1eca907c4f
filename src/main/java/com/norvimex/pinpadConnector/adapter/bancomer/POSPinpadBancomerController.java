/*
 * Runs a card-reader pinpad session as a state machine. The session starts from readCard,
 * readCardOnly, startInjectKeys, injectKeys, confirm, cancelPayment, updateBins or one of the Z
 * and CC1 senders. Most of these record the command they send in messageToPinpad, then pass it to
 * the adapter that initialize builds. The adapter calls back processResponse, which lets the
 * device object parse the event and then branches on the pair (last command sent, request message
 * parsed) to pick the next command or to finish. Results collect in the shared pinpadResponseDTO
 * and reach the listener as ResponseMessage objects; progress notices use code 01.
 */
package com.norvimex.pinpadConnector.adapter.bancomer;

import com.norvimex.bridge.bcore.core.exceptions.BcException;
import com.norvimex.bridge.bcore.i18n.Messages;
import com.norvimex.pinpadConnector.PinpadConstant;
import com.norvimex.pinpadConnector.adapter.IPOSPinpadController;
import com.norvimex.pinpadConnector.adapter.POSPinpadAdapter;
import com.norvimex.pinpadConnector.dto.PinpadConfirmDTO;
import com.norvimex.pinpadConnector.dto.PinpadConfirmResponseDTO;
import com.norvimex.pinpadConnector.dto.PinpadDTO;
import com.norvimex.pinpadConnector.dto.PinpadGernericDTO;
import com.norvimex.pinpadConnector.dto.PinpadInjectDTO;
import com.norvimex.pinpadConnector.dto.PinpadReadCardDTO;
import com.norvimex.pinpadConnector.dto.PinpadReadCardResponseDTO;
import com.norvimex.pinpadConnector.dto.PinpadResponseDTO;
import com.norvimex.pinpadConnector.dto.PinpadSignDTO;
import com.norvimex.pinpadConnector.dto.PinpadUpdateBinsDTO;
import com.norvimex.pinpadConnector.util.PinpadUtil;
import com.norvimex.vtol.direct.BaseConstants;
import com.norvimex.vtol.direct.entities.ControllerResponseEvent;
import com.norvimex.vtol.direct.entities.IListener;
import com.norvimex.vtol.direct.entities.ResponseMessage;
import com.norvimex.vtol.direct.util.EncodingUtils;
import com.norvimex.vtol.direct.util.InstanceUtil;
import com.norvimex.vtol.direct.util.POSUtil;

import java.util.Hashtable;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class POSPinpadBancomerController implements IPOSPinpadController{
	Logger logger = Logger.getLogger(getClass());
	/**
	 * Receives every result, error and notice. processResponse checks it for null, but showError,
	 * showAviso and reponseMessage call it directly, so setListener must run before any command is
	 * sent.
	 */
	IListener pinpadListener = null;
	/**
	 * Built by name in initialize; every outgoing command goes through it, and it calls
	 * processResponse back with the pinpad's answers.
	 */
	private IPOSPinpadEMVBancomerAdapter pinpadAdapter;
	/**
	 * Set from config key pinpad.encrypt. When true, C30 becomes a C51 or read-bin command, C34
	 * becomes C54, and SYNCHRONIZE_2 is sent as synchronize1, so the close finishes on its ACK
	 * without SYNCHRONIZE_3 or 4.
	 */
	private boolean pinpadEncrypt;
	/**
	 * Parses each event through updateStatus and holds the ConfirmDTO that confirm saves for the
	 * later C25, C12 and C34 steps. cleanVar(true) replaces it with a new instance, which drops
	 * both.
	 */
	private POSPinpadBancomerDevice pinpadDevice;
	/**
	 * Last command sent; it is the state key both evaluators branch on. cleanVar sets it to null,
	 * and it stays null until the next send, so events in that gap are ignored.
	 */
	private Integer messageToPinpad;
	/**
	 * Set by updateBins and never cleared here; it only decides whether a C14 error is reported to
	 * the listener.
	 */
	private boolean pinpadBinLoad;
	private PinpadReadCardDTO pinpadReadCardDTO;
	private PinpadInjectDTO pinpadInjectDTO;
	/**
	 * Accumulates the session result. showError and reponseMessage also write their code and
	 * message here, so those values stay on it until a later step overwrites them.
	 */
	private PinpadResponseDTO pinpadResponseDTO;
	private PinpadDTO pinpadDTO;
	/**
	 * Set when a band read finishes or cancelPayment runs. It stops the continuation after the
	 * second SYNCHRONIZE_1 ACK and turns C34, C54 and C20 errors into a "closed" reply with code
	 * 03.
	 */
	private boolean closeCommunication;
	private Map config;
	/**
	 * Counts status events while SYNCHRONIZE_1 is pending. sendMessageToPinpad zeroes it, but the
	 * C25, C12, C31, C34 and tag senders do not.
	 */
	private int synchronize1;
	
	/**
	 * Expects param to be a Map. Returns FALSE without registering with any adapter when
	 * InstanceUtil gives no instance for pinpad.classNameImpl. Otherwise the adapter gets this
	 * controller as its connector, the encryption flag is read, and cleanVar builds the first
	 * device from the same config.
	 */
	@Override
	public Object initialize(Object param) {
		config = (Map) param;

        String className =(String) config.get("pinpad.classNameImpl");
        pinpadAdapter = (IPOSPinpadEMVBancomerAdapter) InstanceUtil.getInstance(className, config);
		if(pinpadAdapter == null)
			return Boolean.FALSE;
		
        pinpadAdapter.setDeviceEventConnector(this);
		String encryption = (String) config.get("pinpad.encrypt");
		// Only the exact, case-sensitive text "true" turns encryption on. Any other value leaves
		// the flag as it was, which is false on a new instance.
		if(encryption.equals("true"))
			pinpadEncrypt = true;
		
		cleanVar();
		return Boolean.TRUE;
	}



	@Override
	public void setListener(IListener pinpadListener) {
		this.pinpadListener = pinpadListener;
	}
	
	/**
	 * Resets per-session state before a new flow, and gives pinpadResponseDTO a fresh object so
	 * results from an earlier session are not reported again. pinpadInjectDTO, synchronize1 and
	 * pinpadBinLoad are kept. With resetDevice false, readCardOnly keeps the device and whatever
	 * it has already parsed.
	 */
	private void cleanVar(boolean resetDevice){
		closeCommunication = false;
		messageToPinpad = null;
		pinpadReadCardDTO = null;
		if(resetDevice)
			pinpadDevice = new POSPinpadBancomerDevice(config);
		pinpadResponseDTO = new PinpadResponseDTO();
	}
	/**
	 * Used by every flow start except readCardOnly, so each of those begins with a new device and
	 * no saved confirm data.
	 */
	private void cleanVar(){
		cleanVar(true);
	}

	@Override
	public void startInjectKeys(PinpadInjectDTO pinpadInjectDTO) {
		cleanVar();

		// The default request is built before OPEN is sent, because sendMessageToPinpad reads its
		// force and injection flags while handling OPEN.
		if(pinpadInjectDTO == null)
			pinpadInjectDTO = new PinpadInjectDTO(true);
		
		this.pinpadInjectDTO = pinpadInjectDTO;
        // On the non-forced path, OPEN runs before setInyection below, so unless the DTO arrived
        // with injection set it also sends Q8 or the C54 clean. SYNCHRONIZE_1 is sent right after
        // and overwrites messageToPinpad.
        sendMessageToPinpad(PinpadConstant.PINPAD_MENSAJE_OPEN);
        
        // Forced injection sends Z10 directly. Otherwise the OPEN/sync path runs with injection
        // set, and the second ACK of SYNCHRONIZE_1 goes on to C51.
        if(this.pinpadInjectDTO.isForceInjection()){
        	sendMessageToPinpad(PinpadConstant.PINPAD_MENSAJE_Z10);
        }else{
        	this.pinpadInjectDTO.setInyection(true);
        	// Injection makes getPinpadAmount and getPinpadCashBackAmount return 0, so this empty
        	// request only has to answer isReadBin, the transaction type and the cancel flag when
        	// the flow reaches C51.
        	this.pinpadReadCardDTO = new PinpadReadCardDTO();
        	sendMessageToPinpad(PinpadConstant.PINPAD_SYNCHRONIZE_1);
        }
	}
	
	/**
	 * Sends Z11 carrying the value that PinpadUtil.getToken pulls from the request token under the
	 * "! EX" label. setInjecting makes the closing SYNCHRONIZE ACK report the inject-approved
	 * message. No OPEN is sent, and setInyection is not called, so the injection-only Z11 timeout
	 * message depends on the flag the caller already set.
	 */
	@Override
	public void injectKeys(PinpadInjectDTO pinpadInjectDTO) {
		cleanVar();

		this.pinpadInjectDTO = pinpadInjectDTO;
		this.pinpadInjectDTO.setInjecting(true);
		String tokenEX = PinpadUtil.getToken( pinpadInjectDTO.getToken(), "! EX" );
		
		sendMessageTags(PinpadConstant.PINPAD_MENSAJE_Z11, tokenEX);

	}
	
	/**
	 * Delegates to cancelPayment with no EMV data, so confirm receives an empty emvFullGradeIcc
	 * and parses no tags.
	 */
	@Override
	public void cancelInjectKeys(String code, String isoCode,
			String token
			) {
		cancelPayment(code, isoCode,
				token 
				, null
				);
	}

	/**
	 * Starts a card read with a fresh device and response DTO. The inject DTO carries injection
	 * only when the request asks for isInitInject. After OPEN, the Q8 answer leads to
	 * SYNCHRONIZE_1, and the second ACK during that step sends C30 (C51 or read-bin when
	 * encrypted).
	 */
	@Override
	public void readCard(PinpadReadCardDTO pinpadReadCardDTO) {
		cleanVar();
		this.pinpadReadCardDTO = pinpadReadCardDTO;
		pinpadResponseDTO.setPinpadReadCardDTO(pinpadReadCardDTO);
		pinpadInjectDTO = new PinpadInjectDTO();
		
		if(pinpadReadCardDTO.isInitInject())
			this.pinpadInjectDTO.setInyection(true);
		
        sendMessageToPinpad(PinpadConstant.PINPAD_MENSAJE_OPEN);
	}
	
	/**
	 * Passes the host's decision back to the card. Codes 00 and 01 parse the field-117 data and
	 * take tags 91 (decoded), 71 and 72, with status 0. Code 99 and every other code give status
	 * 1, and other codes also blank the authorization and tag 91. The values go onto the device's
	 * ConfirmDTO. Issuer scripts in 71 or 72 are sent first by C25; otherwise the result goes
	 * straight out as C34 or C54.
	 */
	public void confirm(PinpadConfirmDTO pinpadConfirmDTO) {

		pinpadDevice.setQueryPan(pinpadConfirmDTO.isQueryPan());
		
		pinpadResponseDTO.setPinpadConfirmDTO(pinpadConfirmDTO);

		// Cleared so the final report carries only what this confirmation produces;
		// processResponse substitutes 99 if no later step sets a code.
		pinpadResponseDTO.setResponseCode(null);
		int statusC34 = 1;
		String code = pinpadConfirmDTO.getCode();
		String tokenOriginal = pinpadConfirmDTO.getEmvFullGradeIcc();
		String authorization = pinpadConfirmDTO.getAuthorization();
		String isoCode = pinpadConfirmDTO.getIsoCode();
		

		String tokenTlv91 = "";
		String tokenTlv71 = null;
		String tokenTlv72 = null;
		if (code.equals("00") || code.equals("01")) {
			//confirmado por la terminal
			
			logger.debug("Campo 117: " + tokenOriginal);
			Hashtable tokens = new Hashtable();
			// A parse failure is only logged. The table keeps whatever it holds, the tag defaults
			// stay ("" for 91, null for 71 and 72), and status still becomes 0.
			try
			{
				PinpadUtil.parseParameterCAResponse(tokenOriginal, tokens);
			}
			catch( Exception ex )
			{
				logger.error( "Error separando campos tokenOriginal: " + tokenOriginal );
			}
			
			
			if (tokens.get("91") != null)
				tokenTlv91 = PinpadUtil.decodeString( PinpadUtil
						.getWithOutHeader(tokens, "91") );
			
			
			logger.debug("tag91:" + tokens.get("91"));
			
			
			if (tokens.get("71") != null)
				tokenTlv71 = PinpadUtil.getWithOutHeader(tokens, "71");
			
			logger.debug("tokenTlv71:" + tokens.get("71"));
			
			if (tokens.get("72") != null)
				tokenTlv72 = PinpadUtil.getWithOutHeader(tokens, "72");
			
			logger.debug("tokenTlv72:" + tokens.get("72"));
			
			statusC34 = 0;
		} else if (code.equals("99")) {
			// decline por la terminal
			statusC34 = 1;
		}else{
			//cancelado
			statusC34 = 1;
			// Cancelled confirmations send no authorization and no tag 91 to the card.
			authorization = "";
			tokenTlv91 = "";
		}

		// The ConfirmDTO belongs to the current device. A cleanVar(true) before the C25, C12 or
		// C34 chain finishes discards it along with the device.
		POSPinpadBancomerDevice.ConfirmDTO confirmDTO = pinpadDevice.new ConfirmDTO();
		confirmDTO.setStatus(new Integer(statusC34).toString());
		confirmDTO.setAuthorization(authorization);
		confirmDTO.setCode34(code);
		confirmDTO.setTokenTlv91(tokenTlv91);
		confirmDTO.setTokenTlv71(tokenTlv71);
		confirmDTO.setTokenTlv72(tokenTlv72);
		confirmDTO.setIsoCode(isoCode);
		confirmDTO.setPointsLookup(pinpadConfirmDTO.isPointsLookup());
		pinpadDevice.setConfirmDTO(confirmDTO);

		// Example: code 00 with tag 72 present sends C25 first. Code 03 with isoCode 01 sends C34
		// or C54 with status 1. With isoCode -1, the first call sends and marks the response
		// cancelled, and a repeated call only marks it again.
		if(confirmDTO.getTokenTlv71() != null || confirmDTO.getTokenTlv72() != null)
			sendMessageToPinpadC25(true);
		else if(!isoCode.equals("-1"))
			sendMessageToPinpadC34(new Integer(statusC34).toString(),
									authorization,
									code,
									tokenTlv91,
									isoCode);
		else {
			if(!pinpadResponseDTO.isCanceled())
				sendMessageToPinpadC34(new Integer(statusC34).toString(),
										authorization,
										code,
										tokenTlv91,
										isoCode);
			pinpadResponseDTO.setCanceled(true);
		}
	}
	
	/**
	 * Sends one issuer-script chunk, using 71 when present and 72 otherwise. A script of up to 249
	 * characters goes in one message numbered 01. A longer one is split: the first call sends the
	 * first 249 characters as 81, and the follow-up sends everything after them as 91 and marks
	 * the second part sent. For example, a 300-character script goes out as 249 characters under
	 * 81, then 51 characters under 91. Returns false, sending nothing, when there is no script,
	 * when the second part was already sent, or when a follow-up is asked for a script that fit in
	 * one message.
	 */
	private boolean sendMessageToPinpadC25(boolean firstMessage){
		
		POSPinpadBancomerDevice.ConfirmDTO confirmDTO = pinpadDevice.getConfirmDTO();
		if(confirmDTO.getTokenTlv71() == null && confirmDTO.getTokenTlv72() == null)
			return false;
		
		if(confirmDTO.isSendSecondMessage())
			return false;
		
		String numScript = "01";
		String type = "71";
		String token = confirmDTO.getTokenTlv71();
		if(token == null){
			type = "72";
			token = confirmDTO.getTokenTlv72();
		}
		
		if(firstMessage){
			if(token.length() > 249){
				token = token.substring(0, 249);
				numScript = "81";
			}
		}
		else{
		
			if(token.length() > 249){
				token = token.substring(249);
				numScript = "91";
				confirmDTO.setSendSecondMessage(true);
			}
			else
				return false;
		}
		
		messageToPinpad = PinpadConstant.PINPAD_MENSAJE_C25;
		pinpadAdapter.sendMessageC25(type, token, numScript);
		procesarAvisosPinpad();
		return true;
	}
	
	/**
	 * Picks the script type the same way as C25, 71 unless only 72 exists. A C12 answer, or a C12
	 * error, then sends the stored C34 or C54.
	 */
	private boolean sendMessageToPinpadC12(){
		
		POSPinpadBancomerDevice.ConfirmDTO confirmDTO = pinpadDevice.getConfirmDTO();
		String type = "71";
		if(confirmDTO.getTokenTlv71() == null)
			type = "72";
		
		messageToPinpad = PinpadConstant.PINPAD_MENSAJE_C12;
		pinpadAdapter.sendMessageC12(type);
		procesarAvisosPinpad();
		return true;
	}
	
	/**
	 * The device must parse the event before actualizarDatos and the evaluators read it. Status
	 * and error events go to one evaluator and data events to the other. A true result reports
	 * pinpadResponseDTO, with 99 filled in when no step set a code. Paths that report through
	 * showError, showAviso or reponseMessage mostly return false, so this report covers only the
	 * steps that return true.
	 */
	@Override
	public void processResponse(ControllerResponseEvent event) {
		pinpadDevice.updateStatus(event);
		actualizarDatos();
		boolean response = false;
		if(event.getEventType().equals(ControllerResponseEvent.EVENT_TYPE_STATUS)
			|| event.getEventType().equals(ControllerResponseEvent.EVENT_TYPE_ERROR))
			response = evaluatePinPadStatusCommand();
		else
			response = evaluatePinPadCommand();
		
        if(response && pinpadListener != null){
      	  
        	if( pinpadResponseDTO.getResponseCode() == null )
        		pinpadResponseDTO.setResponseCode( "99" );
        	
			pinpadListener.processResponse(getPosPinpadResponse(pinpadResponseDTO));
        }
	}

	/**
	 * Actualiza los datos de confirmacion con la respuesta del C54
	 */
	private void actualizarDatos() {

		// Runs on every event but copies only while C54 is pending and a confirm-response DTO
		// already exists. Otherwise the C54 branch of evaluatePinPadCommand creates and fills it.
		if (messageToPinpad != null
				&& messageToPinpad.equals(PinpadConstant.PINPAD_MENSAJE_C54)
				&& pinpadResponseDTO != null
				&& pinpadResponseDTO.getPinpadConfirmResponseDTO() != null) {

			pinpadResponseDTO.getPinpadConfirmResponseDTO().setToken(
					pinpadDevice.getResponseC54());
			pinpadResponseDTO.getPinpadConfirmResponseDTO().setPinpadResponse(
					pinpadDevice.getLastResponse());
		}
	}
	
	/**
	 * Gives null when there is no device or it holds no tokens, and that null becomes the
	 * reverse-forty token.
	 */
	private String getResponseRollbackTags() {
		if (pinpadDevice != null && pinpadDevice.getTokens() != null){
			return getTagsForRollback( new String(pinpadDevice.getTokens()) );
		}
		return null;
	}
	
	/**
	 * Converts the response to hex through its ISO-8859-1 bytes and parses the C53 fields. It then
	 * appends tags 95, 9F10, 9F1E, 9F26, 9F36, 9F37 and 9F5B in that fixed order, as the parser
	 * stores them, skipping any that are missing. A parse failure leaves the table empty, so the
	 * result is "[117|]".
	 */
	private String getTagsForRollback(final String response) {
		String pinPadResponse = PinpadUtil.pinPadResponseToHexa(EncodingUtils.getBytesIso8859(response));
		String tag95 = "";
		String tag9F10 = "";
		String tag9F1E = "";
		String tag9F26 = "";
		String tag9F36 = "";
		String tag9F37 = "";
		String tag9F5B = "";
		StringBuffer tags = new StringBuffer();
		Hashtable c53FieldsTable = new Hashtable();
		try {
			c53FieldsTable = PinpadUtil
					.parsePinPadResponseC53Fields(pinPadResponse);
		} catch (Exception e) {
			logger.error("Error", e);
		}
		tag95 = (String) c53FieldsTable.get("95");
		tag9F10 = (String) c53FieldsTable.get("9F10");
		tag9F1E = (String) c53FieldsTable.get("9F1E");
		tag9F26 = (String) c53FieldsTable.get("9F26");
		tag9F36 = (String) c53FieldsTable.get("9F36");
		tag9F37 = (String) c53FieldsTable.get("9F37");
		tag9F5B = (String) c53FieldsTable.get("9F5B");
		if (tag95 != null)
			tags.append(tag95);
		if (tag9F10 != null)
			tags.append(tag9F10);
		if (tag9F1E != null)
			tags.append(tag9F1E);
		if (tag9F26 != null)
			tags.append(tag9F26);
		if (tag9F36 != null)
			tags.append(tag9F36);
		if (tag9F37 != null)
			tags.append(tag9F37);
		if (tag9F5B != null)
			tags.append(tag9F5B);
		return "[117|" + tags.toString() + "]";
	}
	
	/**
	 * Handles status and error events and returns false on every path, so the listener hears from
	 * it only through showError, showAviso and reponseMessage. Nothing happens unless a command is
	 * pending and the device recorded a request message.
	 */
	protected boolean evaluatePinPadStatusCommand() {
		logger.info("evaluatePinPadStatusCommand - Enviado:" + this.messageToPinpad
				+ " recv:" + this.pinpadDevice.getRequestMessage());
		if (this.messageToPinpad != null && this.pinpadDevice.getRequestMessage() != null ) {
			
			logger.debug("Se genero status en comando:" + this.messageToPinpad
					+ " message:" + this.pinpadDevice.getRequestMessage());
			
			// Only the second SYNCHRONIZE_1 event, and only when it is an ACK, continues the flow.
			// A third or later ACK matches no branch and is ignored until the next send zeroes the
			// counter.
			boolean Synchronize1Second = false;
			if(messageToPinpad.equals(PinpadConstant.PINPAD_SYNCHRONIZE_1)){
				synchronize1++;
				if (synchronize1 == 2)
					Synchronize1Second = true;
			}
			
			// Requests are compared by reference with ==. This only matches when the device hands
			// back these same constant string instances, so switching to equals() or to built
			// strings changes which branch runs.
			if (Synchronize1Second
					&& pinpadDevice.getRequestMessage() == POSPinpadAdapter.EMV_ACK_CMD) {
				// al cerrar la comunicacion no se continua con el flujo
				if (closeCommunication) {
					return false;
				}
			    
				pinpadDevice.inicializa();
				if (pinpadInjectDTO.isForceInjection()) {
					logger.debug("::LS::SENDING Z10 ALONE WITHOUT C51 FOR KEY LOADING");
					sendMessageToPinpad(PinpadConstant.PINPAD_MENSAJE_Z10);
				} else {
					// sendMessageToPinpadReadBin shows no notice of its own, unlike the C51 path,
					// so the notice for an encrypted read-bin is raised here.
					sendMessageToPinpad(PinpadConstant.PINPAD_MENSAJE_C30);
					// pinpadReadCardDTO is dereferenced here; a flow started by startInjectKeys
					// sets an empty one.
					if (pinpadEncrypt && pinpadReadCardDTO.isReadBin()) {
						procesarAvisosPinpad();
					}
				}
				return false;
			}else if( this.pinpadDevice.getRequestMessage() == POSPinpadBancomerDevice.MSG_ERROR
					|| this.pinpadDevice.getRequestMessage() == POSPinpadAdapter.EMV_CTS_CMD
			){
				if( !this.messageToPinpad.equals( PinpadConstant.PINPAD_SYNCHRONIZE_2)
					&& !this.messageToPinpad.equals( PinpadConstant.PINPAD_SYNCHRONIZE_3)
					&& !this.messageToPinpad.equals( PinpadConstant.PINPAD_SYNCHRONIZE_4)){
					logger.debug("Error en mensaje " + this.messageToPinpad + " al pinpad");
				
					// caso especial: si se estan inyectando llaves solo se informa el error
					if( pinpadInjectDTO != null && pinpadInjectDTO.isInyection()){
						if (messageToPinpad.equals( PinpadConstant.PINPAD_MENSAJE_Z11 )
							&& pinpadDevice.getRequestMessage() == POSPinpadAdapter.EMV_CTS_CMD )
						{
							showError(Messages.get("pinpad.aviso.timeout.Z11"));
						} else if (messageToPinpad.equals( PinpadConstant.PINPAD_MENSAJE_Z10 )
								&& pinpadDevice.getRequestMessage() == POSPinpadAdapter.EMV_CTS_CMD )
						{
							showError(Messages.get("pinpad.aviso.timeout.Z10"));
						} else if (messageToPinpad.equals( PinpadConstant.PINPAD_MENSAJE_Z10 )
							&& pinpadDevice.getRequestMessage() == POSPinpadBancomerDevice.MSG_ERROR )
						{
							showError(Messages.get("pinpad.aviso.error.Z10"));
						}else if (messageToPinpad.equals( PinpadConstant.PINPAD_MENSAJE_Z7 )
								&& pinpadDevice.getRequestMessage() == POSPinpadBancomerDevice.MSG_ERROR )
						{
							showError(Messages.get("pinpad.aviso.error.Z7"));
						}
						return false;
					}
									
					String messageError = Messages.get("pinpad.aviso.error.comunicacion");
					if( pinpadDevice.getRequestMessage() == POSPinpadAdapter.EMV_CTS_CMD ){
						showError( messageError, "04");
					}else
						showError( messageError );
					sendMessageToPinpad(PinpadConstant.PINPAD_SYNCHRONIZE_2);
				}else if( this.pinpadDevice.getRequestMessage() == POSPinpadAdapter.EMV_CTS_CMD 
					&& this.messageToPinpad.equals( PinpadConstant.PINPAD_SYNCHRONIZE_2) ){
					//si es encriptada se lanza en automatico el synchronize_2 sin esperar el reverso 40
					if (pinpadEncrypt){
						showError(Messages.get("pinpad.aviso.error.comunicacion"));
					}
					// CTS while SYNCHRONIZE_2 is pending stores the device's reverse-forty flag
					// and last response on the confirm response. No further command is sent.
					PinpadConfirmResponseDTO pinpadConfirmResponseDTO = pinpadResponseDTO.getPinpadConfirmResponseDTO();
					if(pinpadConfirmResponseDTO == null){
						pinpadConfirmResponseDTO = new PinpadConfirmResponseDTO();
						pinpadResponseDTO.setPinpadConfirmResponseDTO(pinpadConfirmResponseDTO);
					}
					pinpadResponseDTO.getPinpadConfirmResponseDTO().setReverseForty( pinpadDevice.isReverseForty() );
					pinpadResponseDTO.getPinpadConfirmResponseDTO().setPinpadResponse(pinpadDevice.getLastResponse());
				}else{
					// A non-CTS error during SYNCHRONIZE_2, or any error during SYNCHRONIZE_3 or
					// 4, is only logged.
					logger.debug("Dio un error sincronizando, cancelamos...");
				}
				return false;
			}else if( ( messageToPinpad.equals( PinpadConstant.PINPAD_SYNCHRONIZE_4 )
						&& this.pinpadDevice.getRequestMessage() == POSPinpadAdapter.EMV_ACK_CMD )
					|| ( pinpadEncrypt
						&& messageToPinpad.equals( PinpadConstant.PINPAD_SYNCHRONIZE_2 )
						&& this.pinpadDevice.getRequestMessage() == POSPinpadAdapter.EMV_ACK_CMD )
			){
				// evaluate response code, normal
				if( pinpadInjectDTO.isInjecting() ){
					reponseMessage( "00", Messages.get("vtoldirect.approved.inject") );
				}else if(pinpadResponseDTO.getResponseCode() != null
						&& pinpadResponseDTO.getResponseCode().equals("00")){
					reponseMessage( "00", Messages.get("vtoldirect.approved") );
				}else
					reponseMessage( "03", "Comunicación cerrada con éxito" );
				return false;
			}else if(messageToPinpad.equals( PinpadConstant.PINPAD_MENSAJE_C54 )
					&& this.pinpadDevice.getRequestMessage() == POSPinpadAdapter.EMV_ACK_CMD ){
				// An ACK to C54 only raises the notice, and not during injection; the C54 data
				// itself arrives as a data event.
				if(!pinpadInjectDTO.isInyection())
					showAviso(Messages.get("pinpad.aviso.sincronizando2"));
				return false;
			}else if(messageToPinpad.equals( PinpadConstant.PINPAD_SYNCHRONIZE_5_ENCRYPT )
					&& this.pinpadDevice.getRequestMessage() == POSPinpadAdapter.EMV_ACK_CMD ){
				return false;
			}
		}
		return false;
	}
	
	/**
	 * Handles data events by pairing messageToPinpad with the parsed request message, then either
	 * sending the next command or storing results. It returns true, so that processResponse
	 * reports, only for band C30 reads, C33 after C31, C53 after C51, Z4 and C50 bin answers, Z10
	 * with tokens, Z8 errors, and the Z1, Z6, Z7, Z8, Z9, Z12 and CC1 answers.
	 */
	protected boolean evaluatePinPadCommand(){

		if(pinpadDevice.getEjPinpadErrorString() != null && pinpadDevice.getEjPinpadErrorString().length() > 0){
			pinpadDevice.setEjPinpadErrorString(null);
		}

		logger.info("evaluatePinPadCommand - Enviado:" + this.messageToPinpad
				+ " recv:" + this.pinpadDevice.getRequestMessage());
		if (this.messageToPinpad != null) {
			// response to command
			if( this.pinpadDevice.getRequestMessage() == null ){
				logger.info("El request message en este punto no debería ser nulo");
				sendMessageToPinpad(PinpadConstant.PINPAD_SYNCHRONIZE_2);
				return false;
			}else if( this.pinpadDevice.getRequestMessage().equals(POSPinpadBancomerDevice.MSG_ERROR) ){
				logger.info("Error al evaluar la data obtenida del pinpad, ultimo comando:" + this.messageToPinpad);
				if (this.pinpadDevice.getErrorMessage() != null) {
					logger.debug("Error del Pinpad:"
							+ this.pinpadDevice.getErrorMessage());
				}
								
				// caso especial: inyeccion de llaves
				if( pinpadInjectDTO != null && pinpadInjectDTO.isInyection() && 
						messageToPinpad.equals( PinpadConstant.PINPAD_MENSAJE_C51 ) ){
					if (this.pinpadDevice.getErrorMessage().startsWith("62")) {
						sendMessageToPinpad(PinpadConstant.PINPAD_MENSAJE_Z10);	
						return false;
					}
					if( !this.pinpadDevice.getErrorMessage().startsWith("06")){
						showError(this.pinpadDevice.getErrorMessage());
					}
					sendMessageToPinpad(PinpadConstant.PINPAD_SYNCHRONIZE_2);
					return false;
				}
				
				// Errors outside C34, C54 and C20 happen in the read phase. Errors inside them
				// happen after the host answered and lead to the reverse-forty handling in the
				// else branch.
				if (!this.messageToPinpad.equals(PinpadConstant.PINPAD_MENSAJE_C34)
						&& !this.messageToPinpad.equals(PinpadConstant.PINPAD_MENSAJE_C54)
						&& !this.messageToPinpad.equals(PinpadConstant.PINPAD_MENSAJE_C20)) {
					if (this.messageToPinpad.equals(PinpadConstant.PINPAD_MENSAJE_C30)
							|| this.messageToPinpad.equals(PinpadConstant.PINPAD_MENSAJE_C31)
							|| this.messageToPinpad.equals(PinpadConstant.PINPAD_MENSAJE_C51)) {
						if (this.messageToPinpad.equals(PinpadConstant.PINPAD_MENSAJE_C51)) {
							// A C51 error with a stored C54 answer: when characters 4 and 5 of
							// that answer are "00" and it is longer than 6, a declined-EMV error
							// ends the flow. Otherwise an entry error is shown and C34 or C54 is
							// sent with code 03 to end the card dialogue.
							if (this.pinpadDevice.getErrorMessage().startsWith("62") ) {
								sendMessageToPinpad(PinpadConstant.PINPAD_MENSAJE_Z10);	
								return false;
							} else if (pinpadDevice.getResponseC54() != null) {
								if (pinpadDevice.getResponseC54().length() > 6) {
									String respCode = pinpadDevice.getResponseC54().substring(4, 6);
									if (respCode.equals("00")) {
										showError(Messages.get("pinpad.error.declinada.EMV"));
										return false;
									}
								}
								showError(Messages.get("pinpad.error.ingreso"));
								sendMessageToPinpadC34(null, null, "03", null, null);
								return false;
							}
						}
						// Other read errors show the device text as a notice and the generic entry
						// error, then fall through to the SYNCHRONIZE_2 close.
						showAviso(this.pinpadDevice.getErrorMessage());
						showError(Messages.get("pinpad.error.ingreso"));
					} else if (this.messageToPinpad.equals(PinpadConstant.PINPAD_SYNCHRONIZE_1)) {
						// A data error during SYNCHRONIZE_1 is dropped with no close.
						return false;
					} else if (this.messageToPinpad.equals(PinpadConstant.PINPAD_MENSAJE_C14)) {
						// C14 errors are reported only for a load started by updateBins; in both
						// cases the SYNCHRONIZE_2 close follows.
						if (pinpadBinLoad) {
							logger.debug("Ha ocurrido un error actualizando bines de excepcion:" + this.pinpadDevice.getErrorMessage());
							showError(Messages.get("pinpad.aviso.error.C14"));
						}
					} else if (this.messageToPinpad.equals(PinpadConstant.PINPAD_MENSAJE_Z11)) {
						showError(this.pinpadDevice.getErrorMessage());
					} else if (this.messageToPinpad.equals(PinpadConstant.PINPAD_MENSAJE_Z4)) {
						showError(this.pinpadDevice.getErrorMessage());
						if (pinpadDevice.getLastResponse() != null) {
							if (pinpadDevice.getLastResponse().length() > 6) {
								// Characters 3 and 4 of the last response equal to "23" (length
								// above 6) send C34 or C54 with code 03 instead of the plain
								// close. The C50 error branch further down uses the same check.
								String respCode = pinpadDevice.getLastResponse().substring(3, 5);
								if (respCode.equals("23")) {
									sendMessageToPinpadC34(null, null, "03", null, null);
									return false;
								}
							}
						}
					} else if (this.messageToPinpad.equals(PinpadConstant.PINPAD_MENSAJE_C12)
							|| this.messageToPinpad.equals(PinpadConstant.PINPAD_MENSAJE_C25)) {
						// A failed script delivery still sends the stored confirmation result to
						// the card.
						sendMessageToPinpadC34();
						return false;
					} else if (this.messageToPinpad.equals(PinpadConstant.PINPAD_MENSAJE_Z8)) {
						// Returns true after showError has set code 02, so processResponse reports
						// the same DTO again with that code.
						showError(this.pinpadDevice.getErrorMessage());
						return true;
					}
				}else {
					//cuando se cancela la comunicación, la respuesta de sincronizar debe ser de exito
					//y no debe intentar un reverso automatico
					if( closeCommunication ){
						reponseMessage( "03", "Comunicación cerrada con éxito" );
						return false;
					}
					
					pinpadDevice.setReverseForty(true);
					showAviso( this.pinpadDevice.getErrorMessage() );
					
					if( !messageToPinpad.equals( PinpadConstant.PINPAD_MENSAJE_C34 ) ){
						//en caso de un error despues del C34 se debe intentar un reverso 40
					
						logger.debug("Se prepara la accion para reverso 40 en caso de error");
						
						// A C54 or C20 error stores the reverse flag, the rollback tags built from
						// the device tokens, and the last response, then reports the reverse-40
						// error and returns without closing.
						PinpadConfirmResponseDTO pinpadConfirmResponseDTO = pinpadResponseDTO.getPinpadConfirmResponseDTO();
						if(pinpadConfirmResponseDTO == null){
							pinpadConfirmResponseDTO = new PinpadConfirmResponseDTO();
							pinpadResponseDTO.setPinpadConfirmResponseDTO(pinpadConfirmResponseDTO);
						}
						pinpadResponseDTO.getPinpadConfirmResponseDTO().setReverseForty( pinpadDevice.isReverseForty() );
						pinpadResponseDTO.getPinpadConfirmResponseDTO().setToken(getResponseRollbackTags());
						pinpadResponseDTO.getPinpadConfirmResponseDTO().setPinpadResponse( pinpadDevice.getLastResponse() );
						
						showError( Messages.get("pinpad.error.enviando.reverso.40") );
						return false;
					} else {
						logger.debug("::LS::Erorr enviando C34 de Sincronizacion" + Messages.get("pinpad.error.C34.ok"));
						showError(Messages.get("pinpad.error.C34.ok"));
					}
				}
				
				// Shared close for the error paths that did not return.
				sendMessageToPinpad(PinpadConstant.PINPAD_SYNCHRONIZE_2);
			} else if( this.pinpadDevice.getRequestMessage().equals(POSPinpadBancomerDevice.MSG_FALLBACK) ){
				// Fallback reports the device text and restarts the read with C30, which becomes
				// C51 or read-bin when encrypted.
				showAviso(  this.pinpadDevice.getErrorMessage() );
				sendMessageToPinpad( PinpadConstant.PINPAD_MENSAJE_C30 );
			}else if( this.messageToPinpad.equals( PinpadConstant.PINPAD_MENSAJE_OPEN ) ){
				// Data answers to OPEN itself are ignored. Progress comes from the Q8 or C54 clean
				// that OPEN sent.
				return false;
			}else if(this.messageToPinpad.equals(PinpadConstant.PINPAD_MENSAJE_C30)
					&& this.pinpadDevice.getRequestMessage().equals(POSPinpadBancomerDevice.MSG_C30)) {
				// Chip reads continue with C31 and the amount. Swiped or fallback reads already
				// carry track data, so their account data is stored and reported, and the reader
				// goes back to SYNCHRONIZE_1 to close. Any other input mode closes the session.
				if(this.pinpadDevice.getInputMode().equals(PinpadConstant.SMART_CHIP)){
					String amount = getPinpadAmount();
					sendMessageToPinpadC31(amount);
				}else if (this.pinpadDevice.getInputMode().equals(
						PinpadConstant.PINPAD_BAND)
						|| this.pinpadDevice.getInputMode().equals(
								PinpadConstant.FALLBACK_BAND)) {
					insertAccountDataToContext(this.pinpadDevice);
					// Makes the second SYNCHRONIZE_1 ACK stop instead of restarting the read.
					closeCommunication = true;
					sendMessageToPinpad(PinpadConstant.PINPAD_SYNCHRONIZE_1);
					return true;
				}else{
					sendMessageToPinpad(PinpadConstant.PINPAD_SYNCHRONIZE_2);
				}
			} else if (this.messageToPinpad.equals(PinpadConstant.PINPAD_MENSAJE_C31)
					&& this.pinpadDevice.getRequestMessage().equals(POSPinpadBancomerDevice.MSG_C33)) {
				// Chip data is complete after C31; the flow then waits for confirm to supply the
				// host result.
				insertAccountDataToContext(this.pinpadDevice);
				return true;
			}else if(messageToPinpad.equals(PinpadConstant.PINPAD_MENSAJE_C34)
						&& pinpadDevice.getRequestMessage().equals(POSPinpadBancomerDevice.MSG_C34)){
				
				String code = pinpadDevice.getCode34();
				
				logger.debug("Identifico si debo mandar el mensaje C20 o no dependiendo del code34:" + code);
				
				// Only code 00 goes on to C20 and its cryptogram. Every other code closes without
				// it.
				if (code.equals("00")){
					//Solo mandar C20 en caso de code 00
					sendMessageToPinpad(PinpadConstant.PINPAD_MENSAJE_C20);
				}else{
					sendMessageToPinpad(PinpadConstant.PINPAD_SYNCHRONIZE_2);
				}
			}else if(this.messageToPinpad.equals(PinpadConstant.PINPAD_MENSAJE_C20)
					&& this.pinpadDevice.getRequestMessage().equals(POSPinpadBancomerDevice.MSG_C20)) {
				
				PinpadConfirmResponseDTO pinpadConfirmResponseDTO = pinpadResponseDTO.getPinpadConfirmResponseDTO();
				if(pinpadConfirmResponseDTO == null){
					pinpadConfirmResponseDTO = new PinpadConfirmResponseDTO();
					pinpadResponseDTO.setPinpadConfirmResponseDTO(pinpadConfirmResponseDTO);
				}
				// The stored 00 later turns the closing ACK into the approved message.
				pinpadConfirmResponseDTO.setArqc(this.pinpadDevice.getCriptograma());
				pinpadResponseDTO.setResponseCode("00");
				sendMessageToPinpad(PinpadConstant.PINPAD_SYNCHRONIZE_2);
			} else if (this.messageToPinpad.equals(PinpadConstant.PINPAD_MENSAJE_C51)
					&& this.pinpadDevice.getRequestMessage().equals(POSPinpadBancomerDevice.MSG_C53)) {
				// Band, fallback and manual entries close with SYNCHRONIZE_1 before the data is
				// stored. Chip entries keep the session open for confirm. Both cases return true.
				if (this.pinpadDevice.getInputMode().equals(
						PinpadConstant.PINPAD_BAND)
						|| this.pinpadDevice.getInputMode().equals(
								PinpadConstant.FALLBACK_BAND)
						|| this.pinpadDevice.getInputMode().equals(
										PinpadConstant.PINPAD_MANUAL)
				) {
					// enviar Synchronize
					closeCommunication = true;
					sendMessageToPinpad(PinpadConstant.PINPAD_SYNCHRONIZE_1);
				}
				insertAccountDataToContext(this.pinpadDevice);
				return true;
			} else if (this.messageToPinpad
					.equals(PinpadConstant.PINPAD_MENSAJE_C54)
					&& this.pinpadDevice.getRequestMessage().equals(POSPinpadBancomerDevice.MSG_C54)) {
				// Stores the ARQC, the C54 token and the last response with code 00, then closes.
				// When encrypted, the SYNCHRONIZE_2 sent here goes out as synchronize1 and its ACK
				// completes the session.
				PinpadConfirmResponseDTO pinpadConfirmResponseDTO = pinpadResponseDTO.getPinpadConfirmResponseDTO();
				if(pinpadConfirmResponseDTO == null){
					pinpadConfirmResponseDTO = new PinpadConfirmResponseDTO();
					pinpadResponseDTO.setPinpadConfirmResponseDTO(pinpadConfirmResponseDTO);
				}
				pinpadConfirmResponseDTO.setArqc(this.pinpadDevice.getCriptograma());
				pinpadConfirmResponseDTO.setToken(this.pinpadDevice.getResponseC54());
				pinpadConfirmResponseDTO.setPinpadResponse(
						this.pinpadDevice.getLastResponse());
				pinpadResponseDTO.setResponseCode("00");
				pinpadResponseDTO.setPinpadConfirmResponseDTO(pinpadConfirmResponseDTO);
				
				sendMessageToPinpad(PinpadConstant.PINPAD_SYNCHRONIZE_2);
			} else if (this.messageToPinpad
					.equals(PinpadConstant.PINPAD_MENSAJE_Z4)
					&& this.pinpadDevice.getRequestMessage().equals(POSPinpadBancomerDevice.MSG_Z4)) {
				// respones to read bin procedure to approved or declined bin
				evaluateCommandReadBin();
				return true;
			} else if (this.messageToPinpad
					.equals(PinpadConstant.PINPAD_MENSAJE_Z10)
					&& this.pinpadDevice.getRequestMessage().equals(POSPinpadBancomerDevice.MSG_Z10)) {
				logger.debug("Recibo respuesta Z10");
				//aqui debe almacenar el token.
				if(this.pinpadDevice.getTokens()!=null){
					pinpadResponseDTO.setTokenInject(new String(this.pinpadDevice.getTokens()));
					pinpadResponseDTO.setResponseCode("62");
					pinpadResponseDTO.setPinpadInjectResponse(
							this.pinpadDevice.getLastResponse());
					return true;
				}else{
					sendMessageToPinpad(PinpadConstant.PINPAD_SYNCHRONIZE_2);
					return false;
				}
				
			} else if (this.messageToPinpad
					.equals(PinpadConstant.PINPAD_MENSAJE_Z11)
					&& this.pinpadDevice.getRequestMessage().equals(POSPinpadBancomerDevice.MSG_Z11)) {
				logger.debug("Recibo respuesta Z11");
				// The close is sent before the notice, so the SYNCHRONIZE_2 state is already
				// pending when the listener sees it.
				sendMessageToPinpad(PinpadConstant.PINPAD_SYNCHRONIZE_2);
				showAviso("LLAVES SETEADAS CON EXITO");
			} else if (this.messageToPinpad
					.equals(PinpadConstant.PINPAD_MENSAJE_C14)
					&& this.pinpadDevice.getRequestMessage().equals(POSPinpadBancomerDevice.MSG_C14)) {
				logger.debug("Recibo respuesta C14");
				showAviso("BINES CARGADOS CON EXITO");
				// No close command is sent after C14; the listener gets code 03 directly.
				reponseMessage( "03", "Comunicación cerrada con éxito" );
			} else if (this.messageToPinpad
					.equals(PinpadConstant.PINPAD_MENSAJE_C25)
					&& this.pinpadDevice.getRequestMessage().equals(POSPinpadBancomerDevice.MSG_C25)) {
				logger.debug("Recibo respuesta C25 OK!");
				// A false result means there is no second script part, so C12 follows; a C12
				// answer then leads to C34 or C54.
				if(!sendMessageToPinpadC25(false))
					sendMessageToPinpadC12();
			} else if (this.messageToPinpad
					.equals(PinpadConstant.PINPAD_MENSAJE_C12)
					&& this.pinpadDevice.getRequestMessage().equals(POSPinpadBancomerDevice.MSG_C12)) {
				logger.debug("Recibo respuesta C12 OK!");
				sendMessageToPinpadC34();
			} else if (this.messageToPinpad
					.equals(PinpadConstant.PINPAD_SYNCHRONIZE_2)
					&& this.pinpadDevice.getRequestMessage().equals(POSPinpadBancomerDevice.MSG_I02)) {
				// Plain close chain: an I02 answer to SYNCHRONIZE_2 leads to SYNCHRONIZE_3, a C23
				// answer to it leads to SYNCHRONIZE_4, and the status handler finishes on the
				// SYNCHRONIZE_4 ACK.
				sendMessageToPinpad(PinpadConstant.PINPAD_SYNCHRONIZE_3);
			} 
			else if (this.messageToPinpad
					.equals(PinpadConstant.PINPAD_SYNCHRONIZE_3)
					&& this.pinpadDevice.getRequestMessage().equals(POSPinpadBancomerDevice.MSG_C23)) {
				sendMessageToPinpad(PinpadConstant.PINPAD_SYNCHRONIZE_4);
			}
			else if (this.messageToPinpad
					.equals(PinpadConstant.PINPAD_MENSAJE_C50)
					&& this.pinpadDevice.getRequestMessage().equals(POSPinpadBancomerDevice.MSG_C50)) {
				
				evaluateCommandReadBin();
				return true;
				
			}else if (this.messageToPinpad
					.equals(PinpadConstant.PINPAD_MENSAJE_C50)) {
				
				showError(this.pinpadDevice.getErrorMessage());
				if (this.pinpadDevice.getLastResponse() != null) {
					if (this.pinpadDevice.getLastResponse().length() > 6) {
						String respCode = this.pinpadDevice.getLastResponse()
								.substring(3, 5);
						if (respCode.equals("23")) {
							sendMessageToPinpadC34(null, null, "03", null, null);
							return false;
						}
					}
				}	
				
			}
			else if (this.messageToPinpad.equals(PinpadConstant.PINPAD_MENSAJE_Q8)) {
				logger.debug("Recibo respuesta Q8");
				sendMessageToPinpad(PinpadConstant.PINPAD_SYNCHRONIZE_1);
			}else if (this.messageToPinpad.equals(PinpadConstant.PINPAD_MENSAJE_Z12)) {
				logger.debug("Recibo respuesta z12");
				responseMessageZ12();
				return true;
			}
			else if(this.messageToPinpad.equals(PinpadConstant.PINPAD_SYNCHRONIZE_1)){
				logger.debug("Recibo respuesta SYNCHRONIZE_1");
			} else if( this.messageToPinpad.equals( PinpadConstant.PINPAD_MENSAJE_Z6 ) ){
				logger.debug("Recibo respuesta Z6");
				evaluateCommandZ7();
				return true;
			} else if( this.messageToPinpad.equals( PinpadConstant.PINPAD_MENSAJE_Z7 ) ){
				logger.debug("Recibo respuesta Z7");
				evaluateCommandZ7();
				// sendMessageToPinpad has no branch for Z7, so this line keeps Z7 pending and
				// zeroes the SYNCHRONIZE_1 counter without sending anything.
				sendMessageToPinpad( PinpadConstant.PINPAD_MENSAJE_Z7 );
				return true;
			} else if( this.messageToPinpad.equals( PinpadConstant.PINPAD_MENSAJE_Z8 ) ){
				logger.debug("Recibo respuesta Z8");				
				responseMessageZ8();
				return true;
			} else if(this.messageToPinpad.equals(PinpadConstant.PINPAD_MENSAJE_Z9)){
				logger.debug("Recibo respuesta Z9");
				responseMessageZ9();
				return true;
			} else if(this.messageToPinpad.equals(PinpadConstant.PINPAD_MENSAJE_Z1)){
				logger.debug("Recibo respuesta Z1");
				responseMessageZ1();
				return true;
			} else if(this.messageToPinpad.equals(PinpadConstant.PINPAD_MENSAJE_CC1)){
				logger.debug("Recibo respuesta Z1");
				responseMessageCC1();
				return true;
			} else if (this.messageToPinpad
					.equals(PinpadConstant.PINPAD_MENSAJE_C54_CLEAN)) {
				logger.error("now sending q8 message");
				sendMessageToPinpad(PinpadConstant.PINPAD_MENSAJE_Q8);
				return false;
			}
			else {
				// Unmatched pairs report error 02 and leave the session open.
				logger.error("EVENTO DATA DESCONOCIDO:" + this.messageToPinpad + " resp:"
								+ this.pinpadDevice.getRequestMessage());
				showError("Comando no reconocido");
			}
		}
		return false;
	}
	
	/**
	 * Replaces any read-card response with one that holds only the device PAN as the bin, the bin
	 * flag and the last response, with code 00.
	 */
	private void evaluateCommandReadBin(){
		PinpadReadCardResponseDTO pinpadReadCardResponseDTO = new PinpadReadCardResponseDTO();
		this.pinpadResponseDTO.setPinpadReadCardResponseDTO(pinpadReadCardResponseDTO);
		pinpadReadCardResponseDTO.setBin(this.pinpadDevice.getPan());
		pinpadReadCardResponseDTO.setBinResponse(true);
		pinpadReadCardResponseDTO.setPinpadResponse(pinpadDevice.getLastResponse());
		pinpadResponseDTO.setResponseCode("00");
	}

	/**
	 * Records estado as pending, zeroes the SYNCHRONIZE_1 counter and maps estado to an adapter
	 * call. Some states are rewritten: encrypted C30 becomes read-bin (C50 or Z4) or C51. OPEN
	 * becomes Z10 under forced injection, becomes C54_CLEAN or Q8 when neither forced nor
	 * injecting, and otherwise stays OPEN. States with no branch send nothing.
	 */
	private void sendMessageToPinpad(Integer estado){
		synchronize1 = 0;
		messageToPinpad = estado;
		if( estado.equals( PinpadConstant.PINPAD_SYNCHRONIZE_1 ) ){
			this.pinpadAdapter.synchronize1();
		}else if( estado.equals( PinpadConstant.PINPAD_SYNCHRONIZE_2 ) ){
			if( pinpadEncrypt )
				this.pinpadAdapter.synchronize1();
			else
				this.pinpadAdapter.synchronize2();
		}else if( estado.equals( PinpadConstant.PINPAD_SYNCHRONIZE_3 ) ){
			this.pinpadAdapter.synchronize3();
		}else if( estado.equals( PinpadConstant.PINPAD_SYNCHRONIZE_4 ) ){
			this.pinpadAdapter.synchronize4();
		}else if( estado.equals( PinpadConstant.PINPAD_SYNCHRONIZE_5_ENCRYPT ) ){
			this.pinpadAdapter.synchronize5EncriptKey();
		} else if (estado.equals(PinpadConstant.PINPAD_MENSAJE_C20)) {
			pinpadAdapter.sendMessageC20();
		} else if( estado.equals( PinpadConstant.PINPAD_MENSAJE_C30 ) ){
			if( pinpadEncrypt ){
				if( pinpadReadCardDTO.isReadBin() ){
					this.sendMessageToPinpadReadBin();
				}else{
					messageToPinpad = PinpadConstant.PINPAD_MENSAJE_C51;
					this.sendMessageToPinpadC51();
				}
			}else
				this.pinpadAdapter.sendMessageC30();
		}else if( estado.equals( PinpadConstant.PINPAD_MENSAJE_C51 ) ){
			this.sendMessageToPinpadC51();
		}else if( estado.equals( PinpadConstant.PINPAD_MENSAJE_OPEN ) ){
			if (pinpadInjectDTO.isForceInjection()) {
				messageToPinpad = PinpadConstant.PINPAD_MENSAJE_Z10;
			}
			
			pinpadAdapter.openSerial();
			// Pauses 300 ms after opening the port before the first command; an interruption is
			// ignored and the flow goes on.
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
			}
			
			if (!pinpadInjectDTO.isForceInjection()
				&& !pinpadInjectDTO.isInyection()
			) {
				// Only the exact text "true" from the adapter selects the C54 clean.
				if (pinpadAdapter.getCleanC54() != null && pinpadAdapter.getCleanC54().equals("true")) {
					messageToPinpad = PinpadConstant.PINPAD_MENSAJE_C54_CLEAN;
					pinpadAdapter.sendMessageC54Clean();
				} else {
					messageToPinpad = PinpadConstant.PINPAD_MENSAJE_Q8;
					pinpadAdapter.sendMessageQ8();
					logger.debug("pinpadAdapter.sendMessageQ8();");
				}
			}
		}else if (estado.equals(PinpadConstant.PINPAD_MENSAJE_Z10) ){
			pinpadAdapter.sendMessageZ10();
		} else if (estado.equals( PinpadConstant.PINPAD_MENSAJE_Q8 ) ) {
			messageToPinpad = PinpadConstant.PINPAD_MENSAJE_Q8;
			pinpadAdapter.sendMessageQ8();
			logger.debug("pinpadAdapter.sendMessageQ8();");
		}
	}
	
	/**
	 * The amount is parsed as an Integer, so it must be numeric text; anything else throws
	 * NumberFormatException.
	 */
	private void sendMessageToPinpadC31(String amount){
		messageToPinpad = PinpadConstant.PINPAD_MENSAJE_C31;
		pinpadAdapter.sendMessageC31(new Integer(amount));
		procesarAvisosPinpad();
	}
	
	/**
	 * In encrypted mode status is not used, and C54 receives authorization, code, tag 91 and
	 * isoCode. In plain mode status is parsed into an Integer for C34.
	 */
	private void sendMessageToPinpadC34(String status, String authorization, String code, String tokenTlv91, String isoCode){
		if(pinpadEncrypt){
			messageToPinpad = PinpadConstant.PINPAD_MENSAJE_C54;
			pinpadAdapter.sendMessageC54(authorization, code, tokenTlv91, isoCode);
		}else{
			messageToPinpad = PinpadConstant.PINPAD_MENSAJE_C34;
			pinpadAdapter.sendMessageC34(new Integer(status), 
					authorization, code, tokenTlv91);
		}
		procesarAvisosPinpad();
	}
	
	/**
	 * Resends the result saved by confirm, used after the C25 and C12 steps.
	 */
	private void sendMessageToPinpadC34() {
		POSPinpadBancomerDevice.ConfirmDTO confirmDTO = pinpadDevice.getConfirmDTO();
		this.sendMessageToPinpadC34(confirmDTO.getStatus(),
									confirmDTO.getAuthorization(), 
									confirmDTO.getCode34(), 
									confirmDTO.getTokenTlv91(),
									confirmDTO.getIsoCode());
	}

	private void sendMessageToPinpadReadBin( ){
		
		// Uses C50, with the amount defaulting to 0, when the pinpad version allows it, and Z4
		// otherwise.
		if( this.evaluateMsgC50() ){
			messageToPinpad = PinpadConstant.PINPAD_MENSAJE_C50;
			String amount = getPinpadAmount();
			if (amount == null) {
				amount = "0";
			}
			this.pinpadAdapter.sendMessageC50(new Integer(amount));

		}else{
			messageToPinpad = PinpadConstant.PINPAD_MENSAJE_Z4;
			this.pinpadAdapter.sendMessageZ4();
		}
		
	}
	
	/**
	 * Both versions must be non-empty numeric text. For example, a device version "12" against a
	 * threshold of "10" returns true and flags the adapter. An empty value on either side returns
	 * false, and non-numeric text throws NumberFormatException.
	 */
	private boolean evaluateMsgC50(){

		String versionPinpad = pinpadDevice.getVersionPinpad();
		logger.error("versionPinpad:" + versionPinpad);
		
		String versionPinpadC50 = pinpadAdapter.getPinpadVersionC50();
		logger.error("versionPinpadC50:" + versionPinpadC50);
		
		if( StringUtils.isNotEmpty(versionPinpad) && StringUtils.isNotEmpty(versionPinpadC50)){
			
			int versionInt = Integer.parseInt(versionPinpad);
			int versionPinpadC50Int = Integer.parseInt(versionPinpadC50);
			
			logger.error("versionInt:" + versionInt);
			logger.error("versionPinpadC50Int:" + versionPinpadC50Int);
			
			boolean isVersion50 = versionInt >= versionPinpadC50Int;
			
			logger.error("isVersion50:" + isVersion50);
			
			if(Integer.parseInt( versionPinpad ) >= Integer.parseInt( versionPinpadC50 ) ){
				pinpadAdapter.setPinpadVersionC50(true);
				return true;
			}

			
		}
		
		return false;
	}
	
	private void sendMessageToPinpadC51(){		
		
		String amount = getPinpadAmount();

		String cashBackAmount = getPinpadCashBackAmount();
		if (cashBackAmount == null) {
			cashBackAmount = "0";
		}
		
			// A missing transaction type counts as a sale. A non-sale type makes it a cancellation
			// unless the request's explicit cancel flag overrides it. For example, a non-sale type
			// with cancel false sends venta false and cancelacion false.
			boolean cancelacion = false;
			boolean venta = true;
			if( pinpadReadCardDTO.getTransactionType() != null )
				venta = pinpadReadCardDTO.getTransactionType().intValue() == BaseConstants.TransactionType.VENTA.intValue();
			if(!venta)
				cancelacion = true;
			if( pinpadReadCardDTO.getCancel() != null )
				cancelacion = pinpadReadCardDTO.getCancel();
			
			pinpadAdapter.sendMessageC51(venta, cancelacion, pinpadInjectDTO.isInyection(), new Integer(amount), new Integer(cashBackAmount));

		procesarAvisosPinpad();
	}
	
	/**
	 * Only C14 and Z11 reach the adapter; any other type is recorded as pending and gets a notice,
	 * but nothing is sent.
	 */
	private void sendMessageTags(Integer type, String tags) {
		messageToPinpad = type;
		
		if(type.equals(PinpadConstant.PINPAD_MENSAJE_C14))
			pinpadAdapter.sendMessageC14(tags);
		else if(type.equals(PinpadConstant.PINPAD_MENSAJE_Z11))
			pinpadAdapter.sendMessageZ11(tags);
		
		procesarAvisosPinpad();
	}
	
	private String getPinpadAmount(){
				
		String amount = null;
		// During injection both amounts are 0, whatever the read-card request holds.
		if(pinpadInjectDTO.isInyection())
			amount = "0";
		else
			amount = pinpadReadCardDTO.getAmount();
		return amount;
	}

	private String getPinpadCashBackAmount() {
		String amount = null;
		if (pinpadInjectDTO.isInyection())
			amount = "0";
		else
			amount = pinpadReadCardDTO.getCashBackAmount();
		return amount;
	}
	
	/**
	 * Puede que se cargue mas de una vez, cada que venga un track por cada
	 * comando que lo tenga y asi guardamos lo ultimo que se manda
	 * 
	 * @param pinPadStatus
	 */
	private void insertAccountDataToContext( POSPinpadBancomerDevice pinPadStatus) {
		PinpadReadCardResponseDTO pinpadReadCardResponseDTO = pinpadResponseDTO
				.getPinpadReadCardResponseDTO();
		if (pinpadReadCardResponseDTO == null) {
			pinpadReadCardResponseDTO = new PinpadReadCardResponseDTO();
			pinpadResponseDTO.setPinpadReadCardResponseDTO(pinpadReadCardResponseDTO);
		}
		
		// Every call overwrites tracks 1 and 2, clearing them when the device has none, so the DTO
		// reflects the latest command that carried them.
		if (pinPadStatus.getTrack1() != null) {
			pinpadReadCardResponseDTO.setTrack1(new String(pinPadStatus
					.getTrack1()));
		}else{
			pinpadReadCardResponseDTO.setTrack1(null);
		}
		
		if (pinPadStatus.getTrack2() != null) {
			pinpadReadCardResponseDTO.setTrack2(new String(pinPadStatus
					.getTrack2()));
			// Account number and expiry are set only when track 2 exists, and are left from
			// earlier calls otherwise.
			pinpadReadCardResponseDTO.setAccountNumber(new String(pinPadStatus
					.getAccountNumber()));
			pinpadReadCardResponseDTO.setExpirationDate(new String(pinPadStatus
					.getExpirationDate()));
		}else{
			pinpadReadCardResponseDTO.setTrack2(null);
		}
		
		if (pinPadStatus.getTrack2BinExcepcion() != null) {
			logger.debug("pinPadStatus.getTrack2BinExcepcion(): ****");
			// The bin-exception track 2 replaces the regular one when present.
			pinpadReadCardResponseDTO.setTrack2(new String(pinPadStatus
					.getTrack2BinExcepcion()));
		}
		pinpadReadCardResponseDTO.setInput(pinPadStatus.getInputMode());
		pinpadReadCardResponseDTO.setPinpadName(pinPadStatus.getNombre());
		pinpadReadCardResponseDTO.setCommunication(pinPadStatus.getCommunication());
		pinpadReadCardResponseDTO.setSerialPinpad(pinPadStatus.getSerialPinpad());
		
		if (pinPadStatus.getPlainExpDate() != null) {
			logger.debug("pinPadStatus.getPlainExpDate(): "
					+ pinPadStatus.getPlainExpDate());
			// A plain expiry date replaces the one set from track 2.
			pinpadReadCardResponseDTO.setExpirationDate(new String(pinPadStatus
					.getPlainExpDate()));
		}
		
		if (pinPadStatus.getPlainCvv2() != null) {
			logger.debug("pinPadStatus.getPlainCvv2(): ****");
			pinpadReadCardResponseDTO.setCvv(new String(pinPadStatus
					.getPlainCvv2()));
		} else {
			logger.debug("pinPadStatus.getPlainCvv2() es null");
			pinpadReadCardResponseDTO.setCvv(null);
		}

		// EMV data is copied for chip reads or encrypted communication; band reads in plain mode
		// skip it.
		if (pinPadStatus.getInputMode().equals(PinpadConstant.SMART_CHIP)
				|| pinPadStatus.getCommunication().equals(POSPinpadBancomerDevice.ENCRYP)) {
			pinpadReadCardResponseDTO.setCriptograma(pinPadStatus.getCriptograma());
			pinpadReadCardResponseDTO.setNip(new Boolean(pinPadStatus.isNip()));
			pinpadReadCardResponseDTO
					.setFirmaElectronica(new Boolean(pinPadStatus
							.isAutografa()));
			pinpadReadCardResponseDTO
					.setSinFirma(new Boolean(pinPadStatus.isSinFirma()));
			// setFirmaElectronica is called twice, and the value from isFirmaElectronica is the
			// one kept.
			pinpadReadCardResponseDTO
					.setFirmaElectronica(new Boolean(pinPadStatus
							.isFirmaElectronica()));

			pinpadReadCardResponseDTO.setApplicationID(pinPadStatus
					.getApplicationID());
			pinpadReadCardResponseDTO.setCardSequenceNumber(pinPadStatus
					.getCardSequenceNumber());
			pinpadReadCardResponseDTO.setEmvFullGradeIcc(pinPadStatus
					.getEmvFullGradeIcc());
			pinpadReadCardResponseDTO.setChipTokens(pinPadStatus.getChipTokens());
			pinpadReadCardResponseDTO.setApplicationLabel(pinPadStatus.getApplicationLabel());
			
			pinpadReadCardResponseDTO.setVersionPinpad(pinPadStatus.getVersionPinpad());
					
		}
		pinpadReadCardResponseDTO.setReverseForty(new Boolean(pinPadStatus
				.isReverseForty()));
		pinpadReadCardResponseDTO.setPinpadResponse(pinPadStatus.getLastResponse());
		// Track 2 and the CVV are not written to the log, and the account goes through
		// POSUtil.enmascaraAccount.
		logger.debug("Track1:" + pinpadReadCardResponseDTO.getTrack1()
				+ "\tTrack2:****" + "\tAccount:"
				+ POSUtil.enmascaraAccount(pinpadReadCardResponseDTO.getAccountNumber())
				+ "\tInput:" + pinpadReadCardResponseDTO.getInput() + "\tName:"
				+ pinpadReadCardResponseDTO.getPinpadName() + "\tExpiration:"
				+ pinpadReadCardResponseDTO.getExpirationDate()
				+ "\ttrack2_bin_excepcion:" + pinpadReadCardResponseDTO.getTrack2BinExcepcion());

		// Code 00 marks card data as ready for the report that follows the true return.
		pinpadResponseDTO.setResponseCode("00");
		pinpadResponseDTO.setPinpadReadCardResponseDTO(pinpadReadCardResponseDTO);
	}

	/**
	 * Writes onto the shared DTO, so the code and message stay there for later reports until
	 * overwritten.
	 */
	public void showError(String error, String errorCode) {
		pinpadResponseDTO.setResponseCode(errorCode);
		pinpadResponseDTO.setMessage(error);
		pinpadListener.processResponse(getPosPinpadResponse(pinpadResponseDTO));
	}
	
	public void showError(String error) {
		showError(error, "02");
	}

	/**
	 * Chooses the notice from the pending command. Commands without a branch (for example Q8, Z1
	 * or Z7) raise no notice, and a null command shows the synchronising text.
	 */
	private void procesarAvisosPinpad() {
		if (this.messageToPinpad == null) {
			showAviso(Messages.get("pinpad.aviso.sincronizando"));
		} else if (this.messageToPinpad.equals(PinpadConstant.PINPAD_MENSAJE_Z4)) {
			showAviso(Messages.get("pinpad.aviso.Z4"));
		} else if (this.messageToPinpad.equals(PinpadConstant.PINPAD_MENSAJE_Z10)) {
			showAviso(Messages.get("pinpad.aviso.Z10"));
		} else if (this.messageToPinpad
				.equals(PinpadConstant.PINPAD_MENSAJE_Z11)) {
			showAviso(Messages.get("pinpad.aviso.Z11"));
		} else if (this.messageToPinpad
				.equals(PinpadConstant.PINPAD_MENSAJE_OPEN)) {
			showAviso(Messages.get("pinpad.aviso.sincronizando"));
		} else if (this.messageToPinpad
				.equals(PinpadConstant.PINPAD_MENSAJE_C12)) {
			showAviso(Messages.get("pinpad.aviso.C12"));
		} else if (this.messageToPinpad
				.equals(PinpadConstant.PINPAD_MENSAJE_C14)) {
			showAviso(Messages.get("pinpad.aviso.C14"));
		} else if (this.messageToPinpad
				.equals(PinpadConstant.PINPAD_MENSAJE_C25)) {
			showAviso(Messages.get("pinpad.aviso.C25"));
		} else if (this.messageToPinpad
				.equals(PinpadConstant.PINPAD_MENSAJE_C30)) {
			showAviso(Messages.get("pinpad.aviso.ingreso.tarjeta"));
		} else if (this.messageToPinpad
				.equals(PinpadConstant.PINPAD_MENSAJE_C31)) {
			showAviso(Messages.get("pinpad.aviso.tarjeta.ingresada"));
		} else if (this.messageToPinpad
				.equals(PinpadConstant.PINPAD_MENSAJE_C34)) {
			showAviso(Messages.get("pinpad.aviso.confirmando.tarjeta"));
		}  else if (this.messageToPinpad
				.equals(PinpadConstant.PINPAD_MENSAJE_C20)) {
			showAviso(Messages.get("pinpad.aviso.confirmando.tarjeta"));
		}  else if (this.messageToPinpad
				.equals(PinpadConstant.PINPAD_MENSAJE_C51)) {
			if (pinpadInjectDTO.isInyection()) {
				showAviso(Messages.get("pinpad.aviso.inyeccion"));
			} else if (pinpadReadCardDTO.isReadBin()) {
				showAviso(Messages.get("pinpad.aviso.Z4.C51"));
			} else {
				showAviso(Messages.get("pinpad.aviso.ingreso.tarjeta"));
			}
		} else if (this.messageToPinpad
				.equals(PinpadConstant.PINPAD_MENSAJE_C54)) {
			showAviso(Messages.get("pinpad.aviso.confirmando.tarjeta"));
		} else if (this.messageToPinpad
				.equals(PinpadConstant.PINPAD_SYNCHRONIZE_2)) {
			if(!pinpadInjectDTO.isInyection())
				showAviso(Messages.get("pinpad.aviso.sincronizando2"));
		} else if (this.messageToPinpad
				.equals(PinpadConstant.PINPAD_SYNCHRONIZE_3)) {
			showAviso(Messages.get("pinpad.aviso.close.communication"));
		} else if (this.messageToPinpad
				.equals(PinpadConstant.PINPAD_SYNCHRONIZE_4)) {
			showAviso(Messages.get("pinpad.aviso.close.communication"));
		} else if (this.messageToPinpad
				.equals(PinpadConstant.PINPAD_MENSAJE_C50)) {
			showAviso(Messages.get("pinpad.aviso.C50"));
		}
	}
	
	private void showAviso(String aviso){
		// Uses a separate DTO so notices, code 01, never overwrite the session result.
		PinpadResponseDTO pinpadResponseDTO = new PinpadResponseDTO();
		pinpadResponseDTO.setResponseCode("01");
		pinpadResponseDTO.setMessage(aviso);
		pinpadListener.processResponse(getPosPinpadResponse(pinpadResponseDTO));
	}
	
	private void reponseMessage( String responseCode, String message ){
		pinpadResponseDTO.setResponseCode(responseCode);
		pinpadResponseDTO.setMessage(message);
		pinpadListener.processResponse(getPosPinpadResponse(pinpadResponseDTO));
	}

	private ResponseMessage getPosPinpadResponse(PinpadResponseDTO pinpadResponseDTO){
		logger.debug("PinpadResponse: " + pinpadResponseDTO.getResponseCode() + " Message:"
				+ pinpadResponseDTO.getMessage());
		return new ResponseMessage("PINPAD", "POS", pinpadResponseDTO);
	}

	@Override
	public Object execute(String command, Object params) {
		return null;
	}



	/**
	 * Cancels the session through confirm. closeCommunication is set first, so later C34, C54 or
	 * C20 errors reply "closed" instead of reversing. Example: code null, isoCode "" and no bin
	 * read give code 02 and isoCode 01; confirm treats code 02 as a cancel, status 1, and sends
	 * C34 or C54.
	 */
	@Override
	public void cancelPayment(String code, String isoCode,
			String token
			, String emvFullGradeIcc 
			) {
		closeCommunication = true;
		PinpadConfirmDTO dto = new PinpadConfirmDTO();
		String cancelCode = null;
		if (code == null) {
			// sin codigo se usa 02, o el derivado del isoCode;
			// cuando se esta leyendo un bin se cancela con 03
			cancelCode = "02";
			if (isoCode != null && !isoCode.equals("")) {
				// An isoCode of 01 or 02 is reused as the cancel code, and any other non-empty
				// isoCode maps to 01.
				if (isoCode.equals("02") || isoCode.equals("01")) {
					cancelCode = isoCode;
				} else {
					cancelCode = "01";
				}
			}
			if ( this.pinpadReadCardDTO != null &&
					this.pinpadReadCardDTO.isReadBin() ) {
				cancelCode = "03";
				code = cancelCode;
			}else{				
				code = cancelCode;
			}
		}
		
		if(isoCode == null || isoCode.equals(""))
			isoCode = "01";
		
		// With isoCode -1 and no account or bin read yet, the session only closes with
		// SYNCHRONIZE_1. Otherwise code 03 goes through confirm, which sends it once per response
		// DTO.
		if(isoCode.equals("-1")){
			if(pinpadResponseDTO.getPinpadReadCardResponseDTO() == null
				 || (pinpadResponseDTO.getPinpadReadCardResponseDTO().getAccountNumber() == null &&  
				 pinpadResponseDTO.getPinpadReadCardResponseDTO().getBin() == null)	){
				logger.info("Se cancela con PINPAD_SYNCHRONIZE_1 ya que no se ingreso cuenta.");
				sendMessageToPinpad(PinpadConstant.PINPAD_SYNCHRONIZE_1);
				return;
			}
			
			dto.setCode("03");
			
		}else {
			dto.setCode(code);
			// A read-bin session is always cancelled with 03, whatever code was given.
			if ( this.pinpadReadCardDTO != null &&
					this.pinpadReadCardDTO.isReadBin() ) {
				code = "03";
				dto.setCode(code);
			}
		}
		dto.setIsoCode(isoCode);
		dto.setAuthorization("");
		dto.setEmvFullGradeIcc(emvFullGradeIcc == null ? "" : emvFullGradeIcc);
		
		this.confirm(dto);
	}
	
	@Override
	public void updateBins(PinpadUpdateBinsDTO updateBinsDTO){
		pinpadBinLoad = true;
		if( updateBinsDTO.getTokenET() != null && !updateBinsDTO.getTokenET().equals("") )
			sendMessageTags( PinpadConstant.PINPAD_MENSAJE_C14, updateBinsDTO.getTokenET() );
	}
	
	/**
	 * Sends C51 directly, with no OPEN and no synchronisation, and keeps the current device and
	 * its parsed state. The C51 branch of sendMessageToPinpad builds C51 even when encryption is
	 * off.
	 */
	public void readCardOnly(PinpadReadCardDTO pinpadReadCardDTO) {
		cleanVar(false);
		this.pinpadReadCardDTO = pinpadReadCardDTO;
		pinpadResponseDTO.setPinpadReadCardDTO(pinpadReadCardDTO);

		pinpadInjectDTO = new PinpadInjectDTO();

		if (pinpadReadCardDTO.isInitInject()) {
			pinpadInjectDTO.setInyection(true);
		}

		pinpadResponseDTO.setResponseCode(null);
		sendMessageToPinpad(PinpadConstant.PINPAD_MENSAJE_C51);
	}
	
	/**
	 * This sender and the ones below it do not call cleanVar, so their results are written onto
	 * the current response DTO. Most set messageToPinpad so evaluatePinPadCommand can route the
	 * answer to the matching responseMessage method.
	 */
	public void sendMessageZ1(PinpadDTO dto) {
		pinpadDTO = dto;
		messageToPinpad = PinpadConstant.PINPAD_MENSAJE_Z1;
		pinpadAdapter.sendMessageZ1(dto.isConfirmNip());
	}

	/**
	 * Leaves messageToPinpad unchanged, so the answer is handled as a reply to whatever command
	 * was pending.
	 */
	public void sendMessageZ5(PinpadDTO dto) {
		pinpadDTO = dto;
		pinpadAdapter.sendMessageZ5(dto.isNipExitoso());
	}
	
	public void sendMessageZ9(PinpadDTO dto){
		messageToPinpad = PinpadConstant.PINPAD_MENSAJE_Z9; 
		pinpadDTO = dto;
		pinpadAdapter.sendMessageZ9(dto.getWorkingKey(),dto.getCrc32());
	}
	
	public void injectKeyRSA(PinpadDTO dto){
		pinpadDTO = dto;
		messageToPinpad = PinpadConstant.PINPAD_MENSAJE_Z12;
		pinpadAdapter.sendMessageZ12(dto.getVersionRsa(),dto.getModuloRsa(),dto.getExponenteRsa(),dto.getCrc32Rsa());
	}
	
	public void keysValidation(PinpadDTO dto){
		// The DTO is used only for the key type and is not stored.
		messageToPinpad = PinpadConstant.PINPAD_MENSAJE_Z6; 
		pinpadAdapter.sendMessageZ6(dto.getKeyType());
	}
	
	public void transportKey(){
		messageToPinpad = PinpadConstant.PINPAD_MENSAJE_Z7;
		pinpadAdapter.sendMessageZ7();
	}
	
	public void masterKeyInjection(PinpadDTO dto){
		pinpadDTO = dto;
		messageToPinpad = PinpadConstant.PINPAD_MENSAJE_Z8;
		pinpadAdapter.sendMessageZ8(dto.getMasterKey(),dto.getCheckValue(), dto.getCrc32());
	}
	
	public void sendMessageCC1(PinpadDTO dto){
		pinpadDTO = dto;
		messageToPinpad = PinpadConstant.PINPAD_MENSAJE_CC1; 
		pinpadAdapter.sendMessageCC1();
	}

	@Override
	public void sign(PinpadSignDTO dto) {
		throw new RuntimeException("Funcionalidad no permitida...");
		 
	}



	@Override
	public void startUpdateBins() {
		throw new RuntimeException("Funcionalidad no permitida...");
	}


	/**
	 * Reads pinpadAdapter, so initialize must have succeeded first.
	 */
	@Override
	public void setBinesID(String binesID) {		
		pinpadAdapter.setBinesID(binesID);
	}



	@Override
	public void generalMessage(Map params) {
		throw new BcException("generalMessage no implementado.", 0);
	}
	
	/**
	 * Along with the generic response, returns the device PIN block on the shared DTO with code
	 * 00.
	 */
	private void responseMessageZ1(){
		PinpadGernericDTO pinpadGernericDTO = new PinpadGernericDTO();
		pinpadGernericDTO.setPinpadResponse(pinpadDevice.getLastResponse());
		pinpadResponseDTO.setPinpadGernericDTO(pinpadGernericDTO);
		pinpadResponseDTO.setResponseCode("00");
		pinpadResponseDTO.setPinBlock(pinpadDevice.getPinBlock());
	}
	
	/**
	 * Z9, Z7 (also used for Z6), Z12, Z8 and CC1 all store only the device's last response, in a
	 * generic DTO, with code 00.
	 */
	private void responseMessageZ9(){
		PinpadGernericDTO pinpadGernericDTO = new PinpadGernericDTO();
		pinpadGernericDTO.setPinpadResponse(pinpadDevice.getLastResponse());
		pinpadResponseDTO.setPinpadGernericDTO(pinpadGernericDTO);
		pinpadResponseDTO.setResponseCode("00");
	}

	private void evaluateCommandZ7() {
		PinpadGernericDTO pinpadGernericDTO = new PinpadGernericDTO();
		pinpadGernericDTO.setPinpadResponse(pinpadDevice.getLastResponse());
		pinpadResponseDTO.setPinpadGernericDTO(pinpadGernericDTO);
		pinpadResponseDTO.setResponseCode("00");
	}
	
	private void responseMessageZ12() {
		PinpadGernericDTO pinpadGernericDTO = new PinpadGernericDTO();
		pinpadGernericDTO.setPinpadResponse(pinpadDevice.getLastResponse());
		pinpadResponseDTO.setPinpadGernericDTO(pinpadGernericDTO);
		pinpadResponseDTO.setResponseCode("00");
	}

	private void responseMessageZ8(){
		PinpadGernericDTO pinpadGernericDTO = new PinpadGernericDTO();
		pinpadGernericDTO.setPinpadResponse(pinpadDevice.getLastResponse());
		pinpadResponseDTO.setPinpadGernericDTO(pinpadGernericDTO);
		pinpadResponseDTO.setResponseCode("00");
	}
	
	private void responseMessageCC1(){
		PinpadGernericDTO pinpadGernericDTO = new PinpadGernericDTO();
		pinpadGernericDTO.setPinpadResponse(pinpadDevice.getLastResponse());
		pinpadResponseDTO.setPinpadGernericDTO(pinpadGernericDTO);
		pinpadResponseDTO.setResponseCode("00");
	}
}
