/*
 * Drives a card pinpad through the PinPadSegura interface, backed by a Vx820Segura instance, and
 * reports results to a registered IListener as a PinpadResponseDTO wrapped in a ResponseMessage.
 * The constructor turns the "pinpad.*" settings into a serial config map and opens the device. A
 * payment then runs sendMessageReadCard, which starts a transaction and reads the card, followed
 * by sendMessageConfirm or sendCancelPayment, which notify the outcome and end the transaction.
 * Key injection (sendMessageStartInject, then sendMessageInject or cancelMessageInject) and
 * exception-BIN loading (startUpdateBins, then sendMessageBines) use the same two-step pattern,
 * with the pinpadResponseDTO field carrying state from the first step to the second. Device errors
 * are mostly turned into listener events with code "02" rather than thrown.
 */
package com.norvimex.pinpadConnector.adapter.banorte;

import com.banorte.BanorteException;
import com.banorte.pinpad.PinPadSegura;
import com.banorte.pinpad.Vx820Segura;
import com.norvimex.bridge.bcore.core.exceptions.BcException;
import com.norvimex.bridge.bcore.util.DecimalNumber;
import com.norvimex.pinpadConnector.PinpadConstant;
import com.norvimex.pinpadConnector.adapter.IPOSPinpadAdapter;
import com.norvimex.pinpadConnector.adapter.POSPinpadAdapter;
import com.norvimex.pinpadConnector.dto.PinpadConfirmDTO;
import com.norvimex.pinpadConnector.dto.PinpadConfirmResponseDTO;
import com.norvimex.pinpadConnector.dto.PinpadReadCardDTO;
import com.norvimex.pinpadConnector.dto.PinpadReadCardResponseDTO;
import com.norvimex.pinpadConnector.dto.PinpadResponseDTO;
import com.norvimex.pinpadConnector.dto.PinpadSignDTO;
import com.norvimex.vtol.direct.entities.IListener;
import com.norvimex.vtol.direct.entities.ResponseMessage;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class POSPinpadBanorteAdapter implements IPOSPinpadAdapter
{
    protected static Logger logger = Logger.getLogger(POSPinpadAdapter.class);

    
    /**
     * Stays null until inicializar succeeds and is reset to null when initialization fails, which
     * lets openSerial retry; the payment, injection and BIN methods call it directly, so they
     * assume the constructor or openSerial succeeded.
     */
    private PinPadSegura pinpad;
    
    /** The listener. */
    private IListener listener = null;
    
    /**
     * Response built up for the current operation: created at the start of a read, injection or
     * BIN update, filled by the later steps, sent by sendDeviceEvent, and set back to null after a
     * finished confirmation, key load or injection cancel.
     */
    private PinpadResponseDTO pinpadResponseDTO;
    
    /**
     * Serial settings handed to inicializarDispositivo under the keys PORT, BAUD_RATE, PARITY,
     * STOP_BITS and DATA_BITS, all as String values; built once in the constructor.
     */
    private Map config;
    /**
     * Configured override for PAGO_MOVIL: "1", "0", or null when unset or invalid, in which case
     * each read request's own flag decides.
     */
    private String mobilePayment;
    /**
     * Positive timeout from "pinpad.timeOut", sent as TRANS_TIMEOUT on each card read; null leaves
     * that key out of the request.
     */
    private Integer TIMEOUT_MILISECONDS;
    

    /**
     * Instantiates a new Banorte pinpad adapter.
     * 
     * @param param the param
     */
    public POSPinpadBanorteAdapter(Map param)  throws BanorteException
    {
        // Each missing serial setting gets a default, so an empty map yields port COM5 at 19200
        // baud, parity N, 1 stop bit and 8 data bits.
        logger.debug("Obteniendo configuracion del Serial.");
        config = new HashMap();
        String serialPortName = (String) param.get("pinpad.rxtx.serialPort");
        if (serialPortName == null) {
            serialPortName = "COM5";
        }
        String strBaultRate = (String) param.get("pinpad.rxtx.baultRate");
        if (strBaultRate == null) {
            strBaultRate = "19200";
        }
        String strParity = (String) param.get("pinpad.rxtx.parity");
        if (strParity == null) {
            strParity = "N";
        }
        String strStopBits = (String) param.get("pinpad.rxtx.stopBits");
        if (strStopBits == null) {
            strStopBits = "1";
        }
        String strDataBits = (String) param.get("pinpad.rxtx.dataBits");
        if (strDataBits == null) {
            strDataBits = "8";
        }

        // pago movil: solo se aceptan "1" o "0"
        mobilePayment = (String) param.get("pinpad.mobile.payment");

        // Any value other than exactly "1" or "0", for example "true" or " 1", is dropped to null
        // so the request flag is used instead.
        if ((mobilePayment != null) && !(mobilePayment.equals("1") || mobilePayment.equals("0"))) {
            mobilePayment = null;
        }

        // tiempo de espera por operacion configurable
        String timeout = (String) param.get("pinpad.timeOut");

        // Missing, empty, zero or negative values leave the timeout unset; a non-numeric string
        // such as "30s" makes Integer.valueOf throw NumberFormatException out of the constructor.
        if ((timeout != null) && !timeout.equals("") && (Integer.valueOf(timeout).intValue() > 0)) {
            TIMEOUT_MILISECONDS = Integer.valueOf(timeout);
        }
        
        config.put("PORT", serialPortName);
        config.put("BAUD_RATE", strBaultRate);
        config.put("PARITY", strParity);
        config.put("STOP_BITS", strStopBits);
        config.put("DATA_BITS", strDataBits);
        
        logger.debug("Inicializando Serial [" + serialPortName + "-" + strBaultRate
                + "-" + strParity + "-" + strStopBits + "-" + strDataBits + "]");
        // Opening the device here means a failure reaches the caller as a BanorteException rather
        // than as a listener event.
        inicializar();
    }
    
    
    /**
     * Returns at once when a device already exists, so repeated calls are harmless; on failure the
     * handle is cleared before rethrowing, so the next call starts over with a new Vx820Segura.
     */
    private void inicializar() throws BanorteException
    {
        if (pinpad != null) {
            return;
        }
        
        try {
            pinpad = new Vx820Segura();
            pinpad.inicializarDispositivo(config);
            logger.debug("Open Serial ok...");
        }
        catch (BanorteException e) {
            logger.error("Error openSerial/inicializarDispositivo pinpad: " + e, e);
            pinpad = null;
            throw e;
        }
    }
    
    public boolean writeMessage(byte[] message)
    {
        return false;
    }

    public void closeSerial()
    {
    }

    public void readMessage()
    {
    }

    /**
     * Turns an initialization failure into an error event with code "02" and the exception
     * message, returning false; it also returns true when the device was already open.
     */
    public boolean openSerial()
    {
        try {
            inicializar();
        } catch (BanorteException e1) {
            sendDeviceErrorEvent(e1.getMessage());
            return false;
        }
        
        return true;
    }

    public void synchronize()
    {
    }

    /**
     * Only the overload taking a PinpadReadCardDTO is supported; this one always throws
     * BcException.
     */
    public void sendMessageReadCard()
    {
        throw new BcException("ReadBin no soportado.", 0);
    }
    
    /**
     * Starts a transaction, calls leerTarjeta with an input map, and copies the output map into a
     * new read-card response stored on pinpadResponseDTO. A good read is reported with code "00";
     * a failed start, a failed read or an offline chip decline is reported as an error event and
     * ends the method. The device transaction stays open until sendMessageConfirm or
     * sendCancelPayment calls terminarTransaccion.
     */
    public void sendMessageReadCard(PinpadReadCardDTO pinpadReadCardDTO)
    {
        logger.debug("Inicia Trx...");
        try {
            pinpad.iniciarTransaccion();
            // The DTO is created only after iniciarTransaccion succeeds, so on that failure the
            // error event carries a fresh DTO from sendDeviceErrorEvent.
            pinpadResponseDTO = new PinpadResponseDTO();
            logger.debug("Transaccion inicializada.");
        } catch (BanorteException e) {
            logger.error("Falla al synchronize/iniciarTransaccion: " + e, e);
            sendDeviceErrorEvent(e.getMessage());
            return;
        }
        
        pinpadResponseDTO.setPinpadReadCardDTO(pinpadReadCardDTO);
        HashMap leerEntrada = new HashMap(20);
        HashMap leerSalida = new HashMap(20);
        // The value sent is one hundredth of the DTO amount (12550 gives a value of 125.5), in the
        // text form that DecimalNumber.toString produces.
        DecimalNumber amount = new DecimalNumber(pinpadReadCardDTO.getAmount(), 2).div(DecimalNumber.HUNDRED);
        leerEntrada.put("AMOUNT", amount.toString());

        // pago movil: la configuracion tiene prioridad sobre la solicitud
        String mobilePayment;
        // The configured value wins; only when it is null does the request flag choose between "1"
        // and "0".
        if (this.mobilePayment != null) {
            mobilePayment = this.mobilePayment;
        } else {
            mobilePayment = "0";
            if (pinpadReadCardDTO.isMobilePayment()) {
                mobilePayment = "1";
            }
        }
        leerEntrada.put("PAGO_MOVIL", mobilePayment);

        // tiempo de espera por operacion configurable
        if (TIMEOUT_MILISECONDS != null) {
            leerEntrada.put("TRANS_TIMEOUT", TIMEOUT_MILISECONDS.toString());
        }
        
        logMessage("[REQUEST leerTarjeta]", leerEntrada);
        try {
            // leerTarjeta fills leerSalida; every field below is read from that map by key, and an
            // absent key leaves the matching DTO field null.
            pinpad.leerTarjeta(leerEntrada, leerSalida);
        } catch (BanorteException e) {
            logger.error("Error al leer la tarjeta: " + e, e);
            sendDeviceErrorEvent(e.getMessage());
            return;
        }
        logMessage("[RESPONSE leerTarjeta]", leerSalida);


        PinpadReadCardResponseDTO pinpadReadCardResponseDTO = new PinpadReadCardResponseDTO();

        // guardo la respuesta
        pinpadResponseDTO.setPinpadReadCardResponseDTO(pinpadReadCardResponseDTO);
        
        pinpadReadCardResponseDTO.setTrack1((String) leerSalida.get("TRACK1"));
        pinpadReadCardResponseDTO.setCriptograma((String) leerSalida.get("ARQC"));
        pinpadReadCardResponseDTO.setPinpadName((String) leerSalida.get("CARD_HOLDER"));
        pinpadReadCardResponseDTO.setExpirationDate((String) leerSalida.get("CARD_EXP"));
        // Both expiration fields receive the same raw CARD_EXP value.
        pinpadReadCardResponseDTO.setPrintableExpirationDate((String) leerSalida.get("CARD_EXP"));

        pinpadReadCardResponseDTO.setApplicationID((String) leerSalida.get("AID"));
        pinpadReadCardResponseDTO.setApplicationLabel((String) leerSalida.get("AL"));
        pinpadReadCardResponseDTO.setPreferredName((String) leerSalida.get("APN"));

        pinpadReadCardResponseDTO.setAccountNumber((String) leerSalida.get("CARD_NUMBER"));
        pinpadReadCardResponseDTO.setChipTokens((String) leerSalida.get("EMV_TAGS"));
        
        String posEntryMode = (String) leerSalida.get("ENTRY_MODE");
        String declinadaChip = "";
        String pinEntry = (String) leerSalida.get("PIN_ENTRY");

        // ENTRY_MODE sets the input type: CHIP, BANDA or MAGSTRIPE, FALLBACK, or MANUAL; any other
        // value leaves input unset. CHIP_DECLINED is read only for chip reads, so for other modes
        // declinadaChip stays "" and the offline-decline branch below cannot fire.
        if (posEntryMode.equals("CHIP")) {
            pinpadReadCardResponseDTO.setInput(PinpadConstant.SMART_CHIP);
            declinadaChip = (String) leerSalida.get("CHIP_DECLINED");

        } else if (posEntryMode.equals("BANDA") || posEntryMode.equals("MAGSTRIPE")) {
            pinpadReadCardResponseDTO.setInput(PinpadConstant.PINPAD_BAND);
        } else if (posEntryMode.equals("FALLBACK")) {
            pinpadReadCardResponseDTO.setInput(PinpadConstant.FALLBACK_BAND);
        } else if (posEntryMode.equals("MANUAL")) {

            pinpadReadCardResponseDTO.setInput(PinpadConstant.PINPAD_MANUAL);
            // Manual entry also takes the card security code from SECURITY_CODE.
            pinpadReadCardResponseDTO.setCvv((String) leerSalida.get("SECURITY_CODE"));     
        }

        String track2 = (String) leerSalida.get("TRACK2");

        // si es un BIN con excepcion ya trae el track2
        boolean binExcepcion = track2 != null && track2.indexOf("=") > 0;
        
        // indexOf(...) > 0 means "=" must appear after the first character; such a value is stored
        // as the track2 itself together with SECURITY_CODE.
        if (binExcepcion) {
            pinpadReadCardResponseDTO.setTrack2(track2);
            pinpadReadCardResponseDTO.setCvv((String) leerSalida.get("SECURITY_CODE"));

        }else{

            // Otherwise TRACK2 is kept as encrypted EMV data and, for chip, stripe and fallback
            // reads, a track2 is built as account, "=", expiration; account "1234" with CARD_EXP
            // "2512" gives "1234=2512". Manual reads get no track2.
            pinpadReadCardResponseDTO.setEmvEncryptedData(track2);

            if(posEntryMode.equals("CHIP") || posEntryMode.equals("BANDA") || posEntryMode.equals("MAGSTRIPE") || posEntryMode.equals("FALLBACK")){
                
                String account = pinpadReadCardResponseDTO.getAccountNumber();
                String expDate = pinpadReadCardResponseDTO.getExpirationDate();

                // formar el track2
                pinpadReadCardResponseDTO.setTrack2(account+"="+expDate);
            }
        }

        // firmas 
        if (pinEntry != null && pinEntry.equals("1")) {
            // Only a PIN_ENTRY of "1" sets the electronic-signature flag; other values leave the
            // DTO default.
            pinpadReadCardResponseDTO.setFirmaElectronica(Boolean.TRUE);
        }
        
        // A chip offline decline shows "Declinada Offline" on the pinpad and sends an error event;
        // a failure to show the text is only logged so the event is still sent.
        if ("1".equals(declinadaChip)) {

            logger.error("La transacción fue declinada offline");

            try {
                pinpad.desplegarTexto("Declinada Offline");
            } catch (BanorteException e) {
                logger.error("Error en Declinada Offline: " + e, e);
            }
            sendDeviceErrorEvent("Declinada Offline");
            return;
        }

        // Code "00" with the stored read data goes to the listener, which then answers with
        // sendMessageConfirm or sendCancelPayment.
        pinpadResponseDTO.setResponseCode("00");
        sendDeviceEvent();
    }



    private void logMessage(String tittle, HashMap params)
    {
    }

    /**
     * Confirms with a host-approved outcome ("A") and then always ends the device transaction,
     * whatever the confirmation result.
     */
    public void sendMessageConfirm(PinpadConfirmDTO dto)
    {
        sendConfirmPinpad(dto, "A");
        terminarTransaccion();
    }
    
    /**
     * resultadoPayw is the host outcome: "A" approved, "D" declined, anything else no response.
     * For chip reads the outcome, auth code and EMV data go to notificarResultado, and the chip's
     * EMV_RESULT also decides the answer; for other reads only the host outcome matters. It needs
     * the pinpadResponseDTO left by a prior read. Success sends "00" and clears the DTO.
     */
    private void sendConfirmPinpad(PinpadConfirmDTO dto, String resultadoPayw)
    {
        try {
            // Confirmando...
            pinpadResponseDTO.setPinpadConfirmDTO(dto);
            
            PinpadConfirmResponseDTO pinpadConfirmResponseDTO = new PinpadConfirmResponseDTO();
            pinpadResponseDTO.setPinpadConfirmResponseDTO(pinpadConfirmResponseDTO);
            
            if (pinpadResponseDTO.getPinpadReadCardResponseDTO() != null
                    && pinpadResponseDTO.getPinpadReadCardResponseDTO().getInput() != null
                    && pinpadResponseDTO.getPinpadReadCardResponseDTO().getInput().equals(PinpadConstant.SMART_CHIP))
            {
                
                HashMap parametrosNotifyEntrada = new HashMap(20);
                HashMap parametrosNotifySalida = new HashMap(20);
                
                // CHIP
                String codigoAut = dto.getAuthorization();
                String datosEMV = dto.getChipTokens();
                
                if (resultadoPayw != null) {
                    if (datosEMV != null)
                        parametrosNotifyEntrada.put("EMV_DATA", datosEMV);
                    
                    if (resultadoPayw.equals("A")) {
                        parametrosNotifyEntrada.put("RESULT", "APPROVED");
                        // The authorization code is left-padded with zeros to six characters, so
                        // "1234" becomes "001234"; a longer code passes unchanged.
                        parametrosNotifyEntrada.put("AUTH_CODE", StringUtils.leftPad(codigoAut, 6, '0'));
                    } else if (resultadoPayw.equals("D")) {
                        parametrosNotifyEntrada.put("RESULT", "DECLINED");
                    } else {
                        parametrosNotifyEntrada.put("RESULT", "NO_RESPONSE");
                    }
                } else {
                    parametrosNotifyEntrada.put("RESULT", "NO_RESPONSE");
                }
                
                logMessage("[REQUEST notificarResultado]", parametrosNotifyEntrada);
                
                // Notificar CHIP
                try {
                    pinpad.notificarResultado(parametrosNotifyEntrada, parametrosNotifySalida);
                }
                catch (BanorteException e) {
                    logger.error("Error confirmando: " + e, e);
                    // The error event keeps the partly filled DTO, so the listener still receives
                    // the confirm request alongside the message.
                    sendDeviceErrorEvent("ERROR: " + e.getMessage(), pinpadResponseDTO);
                    return;
                }
                
                logMessage("[RESPONSE notificarResultado]", parametrosNotifySalida);
                
                String resultadoEMV = (String) parametrosNotifySalida.get("EMV_RESULT");

                // TVR and TSI are stored before the decision below, so they reach the listener on
                // declines as well as approvals.
                pinpadResponseDTO.getPinpadConfirmResponseDTO().setTvr((String) parametrosNotifySalida.get("TVR"));
                pinpadResponseDTO.getPinpadConfirmResponseDTO().setTsi((String) parametrosNotifySalida.get("TSI"));

                
                // si el chip declina una transaccion aprobada se marca para reverso
                // A payment the host did not approve is declined even when the chip reports no
                // result.
                if (null != resultadoEMV || !resultadoPayw.equals("A")) {
                    
                    // Traced cases: host "A" with EMV "D" marks a reversal with cause "[100|06]"
                    // and reports DECLINADA EMV; host "A" with EMV "A" shows APROBADA and falls
                    // through to "00"; host "A" with no EMV result skips this block and also
                    // succeeds, with no text shown; host "A" with any other EMV value, or any
                    // non-"A" host outcome, shows DECLINADA.
                    if ("D".equals(resultadoEMV) && resultadoPayw.equals("A")) {

                        pinpad.desplegarTexto("DECLINADA EMV");
                        pinpadResponseDTO.getPinpadConfirmResponseDTO().setReverseForty(true);
                        pinpadResponseDTO.getPinpadConfirmResponseDTO().setCause("[100|06]");  
                        sendDeviceErrorEvent("DECLINADA EMV", pinpadResponseDTO);
                        return;

                    } else if (!"A".equals(resultadoEMV) || !resultadoPayw.equals("A")) {
                        pinpad.desplegarTexto("DECLINADA");
                        sendDeviceErrorEvent("DECLINADA", pinpadResponseDTO);
                        return;
                    }
                    
                    pinpad.desplegarTexto("APROBADA");
                }
                
            } else {
                // BAND
                if (!resultadoPayw.equals("A")) {
                    // For non-chip reads only "A" continues; any other outcome sends an error
                    // event on a fresh DTO, so the stored read data is not included.
                    pinpad.desplegarTexto("DECLINADA");
                    sendDeviceErrorEvent("DECLINADA");
                    return;
                }
                
                String codAut = dto.getAuthorization();
                // The approval text shows the authorization code as given, without the zero
                // padding used for chip notification.
                pinpad.desplegarTexto("APROBADA: " + codAut);
            }
            
            pinpadResponseDTO.setResponseCode("00");
            sendDeviceEvent();
            // Clearing the state means the next payment must start again with sendMessageReadCard.
            pinpadResponseDTO = null;
        }
        catch (BanorteException e) {
            // The BanorteException caught here comes from the desplegarTexto calls, since
            // notificarResultado has its own handler above.
            sendDeviceErrorEvent("ERROR CONFIRMANDO", pinpadResponseDTO);
        }
    }
    
    /**
     * Builds a confirm DTO holding only the token as EMV data; isoCode "-1" becomes "x", which
     * sendConfirmPinpad treats as no response, and any other value becomes "D", a decline. The
     * transaction is ended afterwards in every case.
     */
    public void sendCancelPayment(String code, String isoCode, String token)
    {
        PinpadConfirmDTO dto = new PinpadConfirmDTO();
        dto.setChipTokens(token);

        if ("-1".equals(isoCode)) {
            sendConfirmPinpad(dto, "x");
        } else {
            sendConfirmPinpad(dto, "D");
        }
        
        terminarTransaccion();
    }
    
    /**
     * A failure is only logged, so confirm and cancel still return normally after their events
     * have been sent.
     */
    private void terminarTransaccion()
    {
        try {
            pinpad.terminarTransaccion();

        }catch (BanorteException e){
            logger.error("No se puede terminar la transaccion, pero el pago finalizo correcto: " + e, e);
        }

    }
    
    /**
     * First step of key injection: reads the serial number and the selector, keeps both on a new
     * DTO and reports them with code "62". sendMessageInject and cancelMessageInject read the
     * stored serial number, so this call must come first.
     */
    public void sendMessageStartInject()
    {
        pinpadResponseDTO = new PinpadResponseDTO();

        HashMap informacion = new HashMap(5);
        try {
            pinpad.obtenerInformacion(informacion);

            String numeroSerie = (String) informacion.get("SERIAL_NUMBER");
            pinpadResponseDTO.setSerialNumber(numeroSerie);
        }
        catch (BanorteException e) {
            logger.error("Falla al obtener la informacion: " + e, e);
            sendDeviceErrorEvent(e.getMessage());
            return;
        }

        HashMap selectorSalida = new HashMap();
        try {
            // The selector is requested only after the serial number was read; either failure ends
            // the step with an error event.
            pinpad.obtenerSelector(selectorSalida);

            String selector = (String) selectorSalida.get("SELECTOR");
            pinpadResponseDTO.setTokenInject(selector);
        } catch (BanorteException e) {
            logger.error("Falla al obtener selector: " + e, e);
            sendDeviceErrorEvent(e.getMessage());
            return;
        }
        
        pinpadResponseDTO.setResponseCode("62");
        sendDeviceEvent();
    }
    
    /**
     * Loads the tokens as MASTER_KEY for the serial number stored by sendMessageStartInject;
     * success sends "00" and clears the DTO, so a new injection starts over with
     * sendMessageStartInject.
     */
    public void sendMessageInject(String tokens)
    {
        HashMap cargarLlave = new HashMap();
        cargarLlave.put("SERIAL_NUMBER", pinpadResponseDTO.getSerialNumber());
        cargarLlave.put("MASTER_KEY", tokens);
        try {
            pinpad.cargarLlaveMaestra(cargarLlave);
        } catch (BanorteException e) {
            logger.error("Falla al cargar llave: " + e, e);
            sendDeviceErrorEvent(e.getMessage());
            return;
        }
        
        pinpadResponseDTO.setResponseCode("00");
        sendDeviceEvent();
        pinpadResponseDTO = null;
    }

    /**
     * Cancels key loading for the stored serial number; a successful cancel still reaches the
     * listener as code "02" with the message key "error.pinpad.inject.keys", then the DTO is
     * cleared.
     */
    public void cancelMessageInject(String code, String isoCode, String token)
    {
        HashMap cancelarCarga = new HashMap(); 
        cancelarCarga.put("SERIAL_NUMBER", pinpadResponseDTO.getSerialNumber());
        
        try {
            pinpad.cancelarCargaLlave(cancelarCarga);
        }
        catch (BanorteException e) {
            logger.error("Falla al cancelar la carga: " + e, e);
            sendDeviceErrorEvent(e.getMessage());
            return;
        }

        pinpadResponseDTO.setResponseCode("02");
        pinpadResponseDTO.setMessage("error.pinpad.inject.keys");
        sendDeviceEvent();
        pinpadResponseDTO = null;
    }

    /**
     * Must be set before any operation that sends an event, because sendDeviceEvent calls the
     * listener directly.
     */
    public void setListener(IListener listener)
    {
        this.listener = listener;
    }

    public void sendMessageContactless(String value)
    {
        throw new BcException("Contactless no implementado.", 0);
    }
    public void sign(PinpadSignDTO signDTO)
    {
        throw new BcException("sign no implementado.", 0);
    }
    /**
     * First step of BIN loading: stores the device serial number on a new DTO and reports "00".
     * sendMessageBines sends its tokens as EXCEP_BINS with that serial number and does not clear
     * the DTO, so it can be called again.
     */
    public void startUpdateBins()
    {
        pinpadResponseDTO = new PinpadResponseDTO();
        HashMap informacion = new HashMap(5);
        try {
            pinpad.obtenerInformacion(informacion);
            String numeroSerie = (String) informacion.get("SERIAL_NUMBER");
            pinpadResponseDTO.setSerialNumber(numeroSerie);
        }
        catch (BanorteException e) {
            logger.error("Falla al obtener la informacion: " + e, e);
            sendDeviceErrorEvent(e.getMessage());
            return;
        }

        pinpadResponseDTO.setResponseCode("00");
        sendDeviceEvent();
    }

    public void sendMessageBines(String tokens)
    {
        HashMap entradaCargaBines = new HashMap();
        entradaCargaBines.put("SERIAL_NUMBER", pinpadResponseDTO.getSerialNumber());
        entradaCargaBines.put("EXCEP_BINS", tokens);

        try {
            pinpad.cargarBinesExcepcion(entradaCargaBines);
        } catch (BanorteException e) {
            logger.error("Falla al cargar bines: " + e, e);
            sendDeviceErrorEvent(e.getMessage());
            return;
        }

        pinpadResponseDTO.setResponseCode("00");
        sendDeviceEvent();
    }
    
    public void generalMessage(Map params)
    {
        throw new BcException("generalMessage no implementado.", 0);
    }
    

    /**
     * Send device event.
     */
    public void sendDeviceEvent()
    {
        // Wraps whatever the field currently holds as a message from "PINPAD" to "POS"; every
        // success and error path ends here.
        ResponseMessage message = new ResponseMessage("PINPAD", "POS", pinpadResponseDTO);

        this.listener.processResponse(message);
    }

    /**
     * Replaces the current DTO with an empty one, so the listener receives only the code and
     * message, with no read or confirm data.
     */
    private void sendDeviceErrorEvent(String message)
    {
        pinpadResponseDTO = new PinpadResponseDTO();

        sendDeviceErrorEvent(message, pinpadResponseDTO);
    }

    /**
     * sendDeviceEvent sends the field, not this parameter, so the code and message reach the
     * listener because every caller passes the field itself.
     */
    private void sendDeviceErrorEvent(String message, PinpadResponseDTO pinpadResponseDTO)
    {
        pinpadResponseDTO.setResponseCode("02");
        // Semicolons become periods, so "Timeout; retry" is sent as "Timeout. retry".
        pinpadResponseDTO.setMessage(message.replaceAll(";", "."));
        sendDeviceEvent();
    }
}
