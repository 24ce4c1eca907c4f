/*
 * Declares the operations a pinpad adapter offers: opening and closing a serial link; sending
 * read-card, confirm, cancel, key-injection, bin and sign messages; sending a general message from
 * a config Map; and registering a listener through setListener.
 */
package com.norvimex.pinpadConnector.adapter;

import com.norvimex.pinpadConnector.dto.PinpadConfirmDTO;
import com.norvimex.pinpadConnector.dto.PinpadReadCardDTO;
import com.norvimex.pinpadConnector.dto.PinpadSignDTO;
import com.norvimex.vtol.direct.entities.IListener;

import java.util.Map;

public interface IPOSPinpadAdapter{
	
	/**
	 * Returns a boolean, unlike closeSerial, so callers can act on the outcome of opening.
	 */
	public boolean openSerial();
	
	public void closeSerial();
	
	public void sendMessageContactless(String value);
	
	public void sendMessageReadCard();	
	
	/**
	 * Overload of the no-argument read that carries request details in a PinpadReadCardDTO.
	 */
	public void sendMessageReadCard(PinpadReadCardDTO pinpadRedCardDTO);
	
	public void sendMessageConfirm(PinpadConfirmDTO confirmDTO);
	
	public void sendCancelPayment(String code, String isoCode,
			String token);
	
	public void synchronize();
	
	public void sendMessageStartInject();
	
	public void sendMessageInject(String data);
	
	public void sendMessageBines(String data);
	
	public void cancelMessageInject(String code, String isoCode, String token);
	
	public void setListener(IListener iListener);

	public void sign(PinpadSignDTO pinpadSignDTO);

	public void startUpdateBins();
	
	public void generalMessage(Map config);
	
}
