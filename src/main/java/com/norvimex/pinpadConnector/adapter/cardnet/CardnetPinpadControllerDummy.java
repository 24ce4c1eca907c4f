package com.norvimex.pinpadConnector.adapter.cardnet;

import com.norvimex.pinpadConnector.PinpadControllerDummy;
import com.norvimex.pinpadConnector.dto.PinpadReadCardResponseDTO;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class CardnetPinpadControllerDummy extends PinpadControllerDummy {
    private static Logger logger = Logger.getLogger((Class<?>) CardnetPinpadControllerDummy.class);

    @Override
    protected PinpadReadCardResponseDTO getReadCardResponse() {
        logger.info("Message to Pinpad 'CardnetPinpadControllerDummy'");
        PinpadReadCardResponseDTO readCardResponseDTO = new PinpadReadCardResponseDTO();
        Map params = new HashMap();
        params.put("Tarjeta", "5499490516183381");
        params.put("Aprobacion", "11223344");
        params.put("NumTermPos", "123");
        params.put("RRN", "190115115723");
        params.put("DCCAceptado", "N");
        params.put("TipoTarjeta", "Master Card");
        params.put("DCCTrxAmount", "123.01");
        params.put("SimboloMoneda", "123");
        params.put("DisplayRate", "12345678901234");
        readCardResponseDTO.setAdditionalParams(params);
        return readCardResponseDTO;
    }
}
