/*
 * Declares the pinpad controller operations a caller drives, extending IController: card reads,
 * payment confirm and cancel, key injection and validation, bin updates, signing and raw messages.
 * processResponse accepts the same ControllerResponseEvent that
 * AbstractPinpadManager.processResponse turns into a ResponseMessage.
 */
package com.norvimex.pinpadConnector.adapter;

import com.norvimex.pinpadConnector.dto.PinpadConfirmDTO;
import com.norvimex.pinpadConnector.dto.PinpadDTO;
import com.norvimex.pinpadConnector.dto.PinpadInjectDTO;
import com.norvimex.pinpadConnector.dto.PinpadReadCardDTO;
import com.norvimex.pinpadConnector.dto.PinpadSignDTO;
import com.norvimex.pinpadConnector.dto.PinpadUpdateBinsDTO;
import com.norvimex.vtol.direct.entities.ControllerResponseEvent;
import com.norvimex.vtol.direct.entities.IController;

import java.util.Map;

public interface IPOSPinpadController extends IController{
		
	public void readCard(PinpadReadCardDTO dto);
	
	/**
	 * Separate from readCard, though both take the same PinpadReadCardDTO.
	 */
	public void readCardOnly(PinpadReadCardDTO dto);

	public void confirm(PinpadConfirmDTO confirmDTO);

	/**
	 * Note the argument order: code, ISO code, token, then EMV full-grade ICC.
	 */
	public void cancelPayment(String code, String isoCode, String token, String emvFullGradeIcc);


	public void showError(String error);
	
	public void processResponse(ControllerResponseEvent event);

	public void startInjectKeys(PinpadInjectDTO injectDTO);
	
	public void injectKeys(PinpadInjectDTO injectDTO);
	
	
	public void sign(PinpadSignDTO pinpadSignDTO);

	/**
	 * Takes no arguments, unlike updateBins, which receives a PinpadUpdateBinsDTO.
	 */
	public void startUpdateBins();

	/**
	 * Same leading argument order as cancelPayment, but takes no EMV full-grade ICC.
	 */
	public void cancelInjectKeys(String code, String isoCode, String token);

	public void setBinesID(String binesID);

	/**
	 * Takes a raw Map, so its keys and values carry no type checking.
	 */
	public void generalMessage(Map paramsMap);

	/**
	 * These members lack the public modifier but, as interface methods, are public all the same.
	 */
	void injectKeyRSA(PinpadDTO pinpadDTO);

	void masterKeyInjection(PinpadDTO pinpadDTO);

	void transportKey();

	void keysValidation(PinpadDTO pinpadDTO);

	void sendMessageCC1(PinpadDTO pinpadDTO);

	void sendMessageZ1(PinpadDTO pinpadDTO);

	void sendMessageZ9(PinpadDTO pinpadDTO);

	public void updateBins(PinpadUpdateBinsDTO pinpadUpdateBinsDTO);


}
