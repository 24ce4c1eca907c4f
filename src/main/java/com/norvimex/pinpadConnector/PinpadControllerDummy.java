package com.norvimex.pinpadConnector;

import com.norvimex.pinpadConnector.adapter.IPOSPinpadController;
import com.norvimex.pinpadConnector.dto.PinpadConfirmDTO;
import com.norvimex.pinpadConnector.dto.PinpadDTO;
import com.norvimex.pinpadConnector.dto.PinpadInjectDTO;
import com.norvimex.pinpadConnector.dto.PinpadReadCardDTO;
import com.norvimex.pinpadConnector.dto.PinpadReadCardResponseDTO;
import com.norvimex.pinpadConnector.dto.PinpadResponseDTO;
import com.norvimex.pinpadConnector.dto.PinpadSignDTO;
import com.norvimex.pinpadConnector.dto.PinpadUpdateBinsDTO;
import com.norvimex.vtol.direct.entities.ControllerResponseEvent;
import com.norvimex.vtol.direct.entities.IListener;
import com.norvimex.vtol.direct.entities.ResponseMessage;

import java.util.Map;

/**
 * Controller with no device, named by pinpad.className: every call answers the listener at once
 * with "00", and a card read carries getReadCardResponse().
 */
public class  PinpadControllerDummy implements IPOSPinpadController
{
	/**
	 * Must be set before any method that sends a response runs; otherwise sendResponse throws
	 * NullPointerException.
	 */
	private IListener listener;

	/**
	 * Ignores the configuration and always reports success.
	 */
	public Object initialize(Object param) {
		return Boolean.TRUE;
	}

	public Object execute(String command, Object params) {
		return null;
	}

	public void setListener(IListener listener) {
		this.listener = listener;
	}

	/**
	 * The card that a read answers with.
	 */
	protected PinpadReadCardResponseDTO getReadCardResponse() {
		PinpadReadCardResponseDTO response = new PinpadReadCardResponseDTO();
		response.setAccountNumber("4000000000000002");
		response.setTrack2("4000000000000002=30122010000000000000");
		response.setExpirationDate("3012");
		response.setInput(PinpadConstant.PINPAD_BAND);
		response.setPinpadName("PINPAD DUMMY");
		return response;
	}

	/**
	 * Overwrites any code already on the response with "00", then sends it to the listener on the
	 * calling thread, before the calling method returns.
	 */
	private void sendResponse(PinpadResponseDTO response) {
		response.setResponseCode("00");
		listener.processResponse(new ResponseMessage("PINPAD", "POS", response));
	}

	private void sendResponse() {
		sendResponse(new PinpadResponseDTO());
	}

	/**
	 * Sends back the caller's request DTO together with the card, so the listener can match the
	 * answer to the request.
	 */
	public void readCard(PinpadReadCardDTO dto) {
		PinpadResponseDTO response = new PinpadResponseDTO();
		response.setPinpadReadCardDTO(dto);
		response.setPinpadReadCardResponseDTO(getReadCardResponse());
		sendResponse(response);
	}

	/**
	 * Gives the same response as readCard.
	 */
	public void readCardOnly(PinpadReadCardDTO dto) {
		readCard(dto);
	}

	public void confirm(PinpadConfirmDTO confirmDTO) {
		sendResponse();
	}

	public void cancelPayment(String code, String isoCode, String token, String emvFullGradeIcc) {
		sendResponse();
	}

	/**
	 * Does nothing, so when execute catches an error with this controller, nothing is shown.
	 */
	public void showError(String error) {
	}

	public void processResponse(ControllerResponseEvent event) {
	}

	public void startInjectKeys(PinpadInjectDTO injectDTO) {
		sendResponse();
	}

	public void injectKeys(PinpadInjectDTO injectDTO) {
		sendResponse();
	}

	public void sign(PinpadSignDTO pinpadSignDTO) {
		sendResponse();
	}

	public void startUpdateBins() {
		sendResponse();
	}

	public void cancelInjectKeys(String code, String isoCode, String token) {
		sendResponse();
	}

	public void setBinesID(String binesID) {
		sendResponse();
	}

	public void generalMessage(Map paramsMap) {
		sendResponse();
	}

	public void injectKeyRSA(PinpadDTO pinpadDTO) {
		sendResponse();
	}

	public void masterKeyInjection(PinpadDTO pinpadDTO) {
		sendResponse();
	}

	public void transportKey() {
		sendResponse();
	}

	public void keysValidation(PinpadDTO pinpadDTO) {
		sendResponse();
	}

	public void sendMessageCC1(PinpadDTO pinpadDTO) {
		sendResponse();
	}

	public void sendMessageZ1(PinpadDTO pinpadDTO) {
		sendResponse();
	}

	public void sendMessageZ9(PinpadDTO pinpadDTO) {
		sendResponse();
	}

	public void updateBins(PinpadUpdateBinsDTO pinpadUpdateBinsDTO) {
		sendResponse();
	}
}
