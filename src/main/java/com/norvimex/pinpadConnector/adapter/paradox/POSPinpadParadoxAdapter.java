/*
 * Runs card read, cancel, confirmation and signature on the pinpad. Each one first records the
 * expected command on the manager and then calls a builder inherited from the parent class. Device
 * replies come in through sendDeviceEvent, which passes them to manager.processResponse and
 * forwards any non-null result to the listener. The contactless, injection, bins and
 * general-message operations and the no-argument read are rejected with an exception.
 */
package com.norvimex.pinpadConnector.adapter.paradox;

import com.norvimex.bridge.bcore.core.exceptions.BcException;
import com.norvimex.pinpadConnector.PinpadConstant;
import com.norvimex.pinpadConnector.dto.PinpadConfirmDTO;
import com.norvimex.pinpadConnector.dto.PinpadReadCardDTO;
import com.norvimex.pinpadConnector.dto.PinpadSignDTO;
import com.norvimex.pinpadConnector.util.PinpadUtil;
import com.norvimex.vtol.direct.entities.ControllerResponseEvent;
import com.norvimex.vtol.direct.entities.IListener;
import com.norvimex.vtol.direct.entities.ResponseMessage;
import com.norvimex.vtol.direct.util.POSUtil;

import java.util.Map;

public class POSPinpadParadoxAdapter extends POSPinpadEMVNotEncryptionAdapter {
	
	private IListener listener = null;
	/**
	 * Created here and again by initManager on every read, so cancel, confirm and sign use the
	 * manager of the latest read and can see that read's response data.
	 */
	protected POSPinpadParadoxManager manager = new POSPinpadParadoxManager(this);
		
	public POSPinpadParadoxAdapter(Map config) {
		super(config);
	}
	
	@Override
	protected void initManager() {
		this.manager = new POSPinpadParadoxManager(this);
	}
	
	/**
	 * Only the first synchronization sequence is run here.
	 */
	public void synchronize(){
		synchronize1();
	}
	
	public void sendMessageContactless(String value) {
		throw new RuntimeException("Funcionalidad no permitida...");
	}
	
	public void sendMessageReadCard() {
		throw new RuntimeException("Funcionalidad no permitida...");
	}
	
	public void sendMessageReadCard(PinpadReadCardDTO dto) {
		// A fresh manager drops the previous transaction's response state. The send type and DTO
		// are set before sending, so the manager already holds them when replies come in through
		// sendDeviceEvent.
		initManager();
		manager.setSendType(CMD_C30);
		manager.getPinpadResponseDTO().setPinpadReadCardDTO(dto);
		sendMessageC30(dto.getAmount());
	}

	public void sendCancelPayment(String code, String isoCode, String token){
		manager.setSendType(CMD_I02);
		synchronize2();
	}

	public void sendMessageConfirm(PinpadConfirmDTO dto){
		manager.setSendType(CMD_C34);
		manager.getPinpadResponseDTO().setPinpadConfirmDTO(dto);
		// The device is asked to confirm only when there is no read response, it has no input, or
		// the input was SMART_CHIP; any other input gets a reply built locally.
		if(
			manager.getPinpadResponseDTO().getPinpadReadCardResponseDTO()==null ||
			(manager.getPinpadResponseDTO().getPinpadReadCardResponseDTO().getInput()==null
			 || manager.getPinpadResponseDTO().getPinpadReadCardResponseDTO().getInput().equals(PinpadConstant.SMART_CHIP))){
			String code = dto.getCode();
			String tokenOriginal = dto.getChipTokens();
			String authorization = dto.getAuthorization();
			
			int statusC34 = 1;
			String tokenTlv91 = "";
			
			// Codes 00 and 01 send status 0 with the authorization and any tag 0x91 TLV from the
			// decoded token. Code 99 sends status 1 with the authorization kept. Any other code
			// sends status 1 with both cleared. A null code throws NullPointerException.
			if(code.equals("00") || code.equals("01")){
				logger.debug("Campo 102: "+tokenOriginal);
				String token = PinpadUtil.decodeString(tokenOriginal);
				
				if (token != null) {
					String tag91 = new String(new byte[]{(byte)0x91});
					int offset = token.indexOf(tag91);
					logger.debug("offset 91:" + offset);
					// A tag found at the very end of the token has no length byte after it and
					// is not taken.
					if (offset >= 0 && offset + 1 < token.length()) {
						// The length is only logged, and POSUtil.getTLV does the actual
						// extraction.
						int length = (byte) token.charAt(offset + 1);
						logger.debug("longitud 91:" + length);
						tokenTlv91 = POSUtil.getTLV(new byte[]{(byte)0x91},token);
					}
				}
				statusC34 = 0;
			}else if(code.equals("99")){
				// Codigo 99: se envia con la autorizacion recibida y estatus 1
			}else{
				statusC34 = 1;
				authorization = "";
				tokenTlv91 = "";
			}
			
			// The code is stored on the manager before the C34 goes out, so it is there when the
			// reply arrives.
			manager.setCode34(code);
			sendMessageC34(statusC34,authorization,code,tokenTlv91);
		}else{
			logger.debug("No es necesario confimar.");
			// The built event " C3400" goes through the same sendDeviceEvent path as a real device
			// reply.
			ControllerResponseEvent event = new ControllerResponseEvent();
			event.setEventType(ControllerResponseEvent.EVENT_TYPE_DATA);
			event.setMessage(" "+CMD_C34+"00");
			
			this.sendDeviceEvent(event);
		}
		
	}
	
	public void sendMessageStartInject() {
		throw new RuntimeException("Funcionalidad no permitida...");
	}
	
	public void sendMessageInject(String tokens) {
		throw new RuntimeException("Funcionalidad no permitida...");
	}
	
	public void cancelMessageInject(String code, String isoCode, String token) {
		throw new RuntimeException("Funcionalidad no permitida...");
	}
	
	public void sendMessageBines(String tagET) {
		throw new RuntimeException("Funcionalidad no permitida...");
	}
	
	public void sign(PinpadSignDTO signDTO) {
		manager.setSendType(CMD_Z20);
		sendSign(signDTO);
	}

	@Override
	public void startUpdateBins() {
		throw new RuntimeException("Funcionalidad no permitida...");
	}
	
	public void generalMessage(Map params) {
		throw new BcException("generalMessage no implementado.",0);
	}
	
	public void setListener(IListener listener) {
		this.listener = listener;
	}
	
	/**
	 * setListener must be called before any reply produces a non-null response, or this throws
	 * NullPointerException.
	 */
	@Override
	public void sendDeviceEvent(ControllerResponseEvent event) {
		
		ResponseMessage responseMessage = manager.processResponse(event);
		if(responseMessage!=null){
			this.listener.processResponse(responseMessage);
		}
	}
	
}
