/*
 * Turns controller response events into a ResponseMessage sent from PINPAD to POS that carries a
 * shared PinpadResponseDTO. processResponse first sorts the event into responseType through
 * updateStatus, which hands data payloads to the subclass's processMessageResponse. sendResponse
 * then maps that type to a response code. All state lives in instance fields, so sendType must be
 * set before events arrive, and each event overwrites the previous outcome.
 */
package com.norvimex.pinpadConnector.adapter;

import com.norvimex.pinpadConnector.dto.PinpadResponseDTO;
import com.norvimex.vtol.direct.entities.ControllerResponseEvent;
import com.norvimex.vtol.direct.entities.ResponseMessage;

import org.apache.log4j.Logger;

public abstract class AbstractPinpadManager {
	
	protected static Logger logger = Logger.getLogger(AbstractPinpadManager.class);	
	
	public static final String MSG_ERROR = "MSG_ERROR";
	public static final String MSG_FALLBACK = "MSG_FALLBACK";
	public static final String MSG_CONFIRM_ERROR = "EMV_CONFIRM_ERROR";

	/**
	 * Command last sent, set through setSendType. On a CTS status, C34 or C20 become
	 * MSG_CONFIRM_ERROR; a null value there throws and is caught as the generic error.
	 */
	protected String sendType;		

	/**
	 * Outcome of the current event; null makes sendResponse return null, so no reply is built.
	 */
	protected String responseType;
	protected String responseMessage;	
	
	protected PinpadResponseDTO pinpadResponseDTO = null;	

	public AbstractPinpadManager() {
		pinpadResponseDTO = new PinpadResponseDTO();
	}
	
	public ResponseMessage processResponse(ControllerResponseEvent event){
		this.updateStatus(event);
		return sendResponse();
	} 

	/**
	 * Subclasses parse a data payload and either set responseType or call setearError; leaving it
	 * null sends no reply.
	 */
	public abstract void processMessageResponse(String data);
	
	private void updateStatus(ControllerResponseEvent event) {
		try {
			
			// Cleared first so an outcome from an earlier event is never resent.
			responseType = null;
			
			if (event.getEventType().equals(ControllerResponseEvent.EVENT_TYPE_DATA)){
				this.processMessageResponse(event.getMessage());
				
			} else if (event.getEventType().equals(ControllerResponseEvent.EVENT_TYPE_STATUS) || event.getEventType().equals(ControllerResponseEvent.EVENT_TYPE_ERROR)) {
				if (event.getMessage().equals(POSPinpadAdapter.EMV_ACK_CMD)){
					processAck(event);
				} else if (event.getMessage().equals(POSPinpadAdapter.EMV_CTS_CMD)){
					// A CTS received while sending a C34 or C20 message is reported as a confirm error
					if (sendType.equals("C34") || sendType.equals("C20")){										 
						this.responseType = MSG_CONFIRM_ERROR;						
					} else {
						this.responseType = event.getMessage();				
					}					
				} else if (event.getEventType().equals(ControllerResponseEvent.EVENT_TYPE_ERROR)){
					setearError("error.pinpad.communication");
				} else {
					// A status event with an unrecognised message reports its own event type as
					// the error message.
					setearError(event.getEventType());
				}
			}
		} catch (Exception exception){
			logger.error("Error updateStatus:" + exception, exception);
			setearError();
		}
	}


	private void processAck(ControllerResponseEvent event) {
	}
	
	private ResponseMessage sendResponse(){
		
		if (responseType == null){
			return null;
		} else if (responseType.equals(MSG_ERROR)){ 
			// A null DTO, or one without a confirm DTO, is replaced, dropping its data. One
			// holding confirm data keeps it and only gains code 02 and the message.
			if (pinpadResponseDTO == null || pinpadResponseDTO.getPinpadConfirmDTO() == null){
				pinpadResponseDTO = new PinpadResponseDTO();
			}
			pinpadResponseDTO.setResponseCode("02");
			pinpadResponseDTO.setMessage(responseMessage);			
		} else if (responseType.equals(POSPinpadAdapter.EMV_ACK_CMD)) {
			pinpadResponseDTO.setResponseCode("00");
		} else if (responseType.equals(POSPinpadAdapter.EMV_CTS_CMD)){
			if (pinpadResponseDTO == null || pinpadResponseDTO.getPinpadConfirmDTO() == null){
				pinpadResponseDTO = new PinpadResponseDTO();
			}
			pinpadResponseDTO.setResponseCode("02");
			pinpadResponseDTO.setMessage("error.pinpad.communication");						
		} else if (responseType.equals(MSG_CONFIRM_ERROR)){
			pinpadResponseDTO.setResponseCode("02");			
		} else {
			// Any other non-null type, such as one a subclass sets after parsing data, counts as
			// success 00.
			pinpadResponseDTO.setResponseCode("00");
		} 
		
		return new ResponseMessage("PINPAD", "POS", pinpadResponseDTO);
	}	
		
	protected void setearError(){
		this.setearError("error.pinpad.generic");
	}
	
	protected void setearError(String message){
		responseType = MSG_ERROR;
		responseMessage = message;		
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
	
}
