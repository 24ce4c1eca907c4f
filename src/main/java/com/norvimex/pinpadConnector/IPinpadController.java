/*
 * Declares what a POS-side pinpad controller offers on top of IController: card reads, payment
 * confirmation and cancellation, key injection, BIN updates, signature capture and raw pinpad
 * messages. No method returns anything, so any result has to come back some other way.
 */
package com.norvimex.pinpadConnector;

import com.norvimex.pinpadConnector.dto.PinpadConfirmDTO;
import com.norvimex.pinpadConnector.dto.PinpadDTO;
import com.norvimex.pinpadConnector.dto.PinpadInjectDTO;
import com.norvimex.pinpadConnector.dto.PinpadReadCardDTO;
import com.norvimex.pinpadConnector.dto.PinpadSignDTO;
import com.norvimex.pinpadConnector.dto.PinpadUpdateBinsDTO;
import com.norvimex.vtol.direct.entities.IController;

import java.util.Map;

public  interface IPinpadController extends IController 
{
    
    void updateBins(PinpadUpdateBinsDTO dto);
    void injectKeys(PinpadInjectDTO dto);
    void startInjectKeys(PinpadInjectDTO dto);
    void cancelInjectKeys(String isoCode,String token);
    void readCard(PinpadReadCardDTO dto);
    void confirm(PinpadConfirmDTO dto);
    void readCardOnly(PinpadReadCardDTO dto);
    /**
     * isoCode may be null. The implementation turns it into a code through its exclusion list, and
     * the raw isoCode is passed along with that code.
     */
    void cancelPayment(String isoCode,String token,String emvFullGradeIcc);
    void sign(PinpadSignDTO signDTO);
    void startUpdateBins();
    void setBinesID(String binesID);
    void generalMessage(Map msg);
    void sendMessageZ1(PinpadDTO dto);
    void sendMessageZ5(PinpadDTO dto);
    void sendMessageZ9(PinpadDTO dto);
    void keysValidation(PinpadDTO dto);
    void transportKey();
    void masterKeyInjection(PinpadDTO dto);
    void injectKeyRSA(PinpadDTO dto);
    void sendMessageCC1(PinpadDTO dto);
}
