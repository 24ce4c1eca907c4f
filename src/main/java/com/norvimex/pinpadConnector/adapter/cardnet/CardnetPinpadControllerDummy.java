/*
 * Returns a fixed read-card result without contacting any device. It fills some of the same keys
 * that the live adapter parses from a real reply, so code that reads the response map can run
 * without hardware.
 */
package com.norvimex.pinpadConnector.adapter.cardnet;

import com.norvimex.pinpadConnector.PinpadControllerDummy;
import com.norvimex.pinpadConnector.dto.PinpadReadCardResponseDTO;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class CardnetPinpadControllerDummy extends PinpadControllerDummy {
    private static Logger logger = Logger.getLogger(CardnetPinpadControllerDummy.class);

    @Override
    protected PinpadReadCardResponseDTO getReadCardResponse() {
        logger.info("Message to Pinpad 'CardnetPinpadControllerDummy'");
        PinpadReadCardResponseDTO readCardResponseDTO = new PinpadReadCardResponseDTO();
        // A new map is built on each call, so results from separate calls share no state.
        Map params = new HashMap();
        // Fixed sample values; host, date, time, reference and several other fields are left out.
        params.put(OperaPinpadConstants.TARJETA, "5499490516183381");
        params.put(OperaPinpadConstants.APROBACION, "11223344");
        params.put(OperaPinpadConstants.NUM_TERM_POS, "123");
        params.put(OperaPinpadConstants.RRN, "190115115723");
        params.put(OperaPinpadConstants.DCC_ACEPTADO, "N");
        params.put(OperaPinpadConstants.TIPO_TARJETA, "Master Card");
        params.put(OperaPinpadConstants.DCC_TRX_AMOUNT, "123.01");
        params.put(OperaPinpadConstants.SIMBOLO_MONEDA, "123");
        params.put(OperaPinpadConstants.DISPLAY_RATE, "12345678901234");
        readCardResponseDTO.setAdditionalParams(params);
        return readCardResponseDTO;
    }
}
