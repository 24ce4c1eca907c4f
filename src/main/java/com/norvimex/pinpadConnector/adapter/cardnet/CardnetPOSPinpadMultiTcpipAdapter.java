/*
 * Drives a card payment on a networked pinpad through a two-connection handshake and reports the
 * outcome to a listener. sendMessageReadCard builds a request separated by FS for either a folio
 * authorization or a direct sale. sendMessage then runs the control-byte exchange, first on the
 * outgoing connection and then on a socket the pinpad opens back to a local server thread, and the
 * reply is split into named fields. The constructor starts the ThreadServerSocket, which
 * sendMessage arms with wakeup and disarms with sleep. Each path through sendMessageReadCard that
 * returns ends by raising an event to the listener, which must be set first.
 */
package com.norvimex.pinpadConnector.adapter.cardnet;

import com.norvimex.bridge.bcore.core.exceptions.BcException;
import com.norvimex.pinpadConnector.adapter.POSPinpadMultiTcpipAdapter;
import com.norvimex.pinpadConnector.adapter.SocketAdapter;
import com.norvimex.pinpadConnector.dto.PinpadConfirmDTO;
import com.norvimex.pinpadConnector.dto.PinpadReadCardDTO;
import com.norvimex.pinpadConnector.dto.PinpadReadCardResponseDTO;
import com.norvimex.pinpadConnector.dto.PinpadResponseDTO;
import com.norvimex.pinpadConnector.dto.PinpadSignDTO;
import com.norvimex.vtol.direct.entities.IListener;
import com.norvimex.vtol.direct.entities.ResponseMessage;

import java.net.Socket;
import java.net.SocketException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;

public class CardnetPOSPinpadMultiTcpipAdapter extends POSPinpadMultiTcpipAdapter {
    /**
     * Single-byte control codes exchanged with the pinpad; FS also separates fields in both the
     * request and the reply.
     */
    public static final byte[] EOT = {4};
    public static final byte[] ENQ = {5};
    public static final byte[] ACK = {6};
    public static final byte[] SYN = {22};
    public static final byte[] EOM = {25};
    public static final byte[] FS = {28};

    /**
     * Accepted reply lengths; readBytesArray is given both, and a reply of any other length is
     * logged.
     */
    private static final int BYTES_TO_RCV_DESLIZADA = 207;

    private static final int BYTES_TO_RCV_CHIP = 224;
    private static Logger logger = Logger.getLogger(CardnetPOSPinpadMultiTcpipAdapter.class);
    /**
     * Accept thread for the pinpad's callback connection, created and started once per adapter.
     */
    private ThreadServerSocket threadServerSocket;
    /**
     * Receives every device event; it is null until setListener is called, so it must be set
     * before any read-card request.
     */
    private IListener listener;

    /**
     * The remaining interface operations are left empty here: calling them sends nothing to the
     * device and raises no event.
     */
    @Override
    public void synchronize() {
    }

    @Override
    public void sendMessageReadCard() {
    }

    @Override
    public void sendMessageConfirm(PinpadConfirmDTO dto) {
    }

    @Override
    public void sendCancelPayment(String code, String isoCode, String token) {
    }

    @Override
    public void sendMessageStartInject() {
    }

    @Override
    public void sendMessageInject(String tokens) {
    }

    @Override
    public void cancelMessageInject(String code, String isoCode, String token) {
    }

    @Override
    public void sendMessageBines(String tagET) {
    }

    @Override
    public void sendMessageContactless(String value) {
    }

    @Override
    public void sign(PinpadSignDTO signDTO) {
    }

    @Override
    public void startUpdateBins() {
    }

    @Override
    public void generalMessage(Map params) {
        // Not supported by this adapter: every call throws.
        throw new BcException("generalMessage no implementado.", 0);
    }

    /**
     * Starts the accept thread at once, so the server port is opened as soon as the adapter
     * exists.
     */
    public CardnetPOSPinpadMultiTcpipAdapter(Map config) {
        super(config);
        this.listener = null;
        this.threadServerSocket = new ThreadServerSocket(config);
        // Set before the thread starts because run reads soTimeOut when it opens the server
        // socket. The same 90 s also bounds getSocket's wait and each accepted socket's reads.
        this.threadServerSocket.setSoTimeOut(90000);
        new Thread(this.threadServerSocket).start();
    }

    /**
     * Manual entry point: configures logging, builds an adapter with a fixed pinpad address and
     * ports, and sends one read-card request.
     */
    public static void main(String[] args) {
        DOMConfigurator.configure("log4j.xml");
        logger.fatal("START...");
        Map params = new HashMap();
        params.put("pinpad.tcpip.ips", "10.3.5.137");
        params.put("pinpad.tcpip.ports", "7060");
        params.put("pinpad.tcpip.server.port", "2018");
        CardnetPOSPinpadMultiTcpipAdapter adapter = new CardnetPOSPinpadMultiTcpipAdapter(params);
        PinpadReadCardDTO dto = new PinpadReadCardDTO();
        adapter.sendMessageReadCard(dto);
    }

    @Override
    public void setListener(IListener listener) {
        this.listener = listener;
    }

    /**
     * Builds the request for the transaction type, exchanges it with the pinpad named by the
     * Workstation parameter, and parses the reply into the additional params of the response DTO.
     * additionalParams must hold operaPinpadType; only CPFolioAuthorization, PayOnly and CPPayOnly
     * are accepted, and any other type raises an error event.
     */
    public void sendMessageReadCard(PinpadReadCardDTO dto) {
        PinpadResponseDTO pinpadResponseDTO = new PinpadResponseDTO();
        pinpadResponseDTO.setPinpadReadCardDTO(dto);
        Map additionalParams = dto.getAdditionalParams();
        String id = (String) additionalParams.get("Workstation");
        // The folio keeps the last 8 characters of SequenceNumber, and the ticket keeps the last 6
        // of those; for example, 1234567890 gives 34567890 and 567890.
        String numerofolio = StringUtils.right((String) additionalParams.get("SequenceNumber"), 8);
        String amount = dto.getAmount();
        // Both tax fields stay empty, so each is sent as twelve zeros.
        String itbis = "";
        String otherTax = "";
        String ticketFactura = StringUtils.right(numerofolio, 6);
        String type = (String) additionalParams.get("operaPinpadType");
        boolean isCheckin = type.equals("CPFolioAuthorization");
        boolean isDirectSale = type.equals("PayOnly") || type.equals("CPPayOnly");
        byte[] message;
        // Folio authorization layout: CH00, folio padded to 8, check-in and check-out as ddMMyy,
        // amount and two tax fields padded to 12, and ticket padded to 6, all joined by FS. A
        // missing or empty date is sent as an empty field.
        if (isCheckin) {
            String checkinDate = (String) additionalParams.get("CheckInDate");
            try {
                checkinDate = formatDate(checkinDate, "yyyyMMdd", "ddMMyy");
                String checkOutDate = (String) additionalParams.get("CheckOutDate");
                try {
                    checkOutDate = formatDate(checkOutDate, "yyyyMMdd", "ddMMyy");
                    message = "CH00".getBytes();
                    message = ArrayUtils.addAll(message, FS);
                    message = ArrayUtils.addAll(message, StringUtils.leftPad(numerofolio, 8, '0').getBytes());
                    message = ArrayUtils.addAll(message, FS);
                    message = ArrayUtils.addAll(message, checkinDate.getBytes());
                    message = ArrayUtils.addAll(message, FS);
                    message = ArrayUtils.addAll(message, checkOutDate.getBytes());
                    message = ArrayUtils.addAll(message, FS);
                    // The amount is sent as given, only zero-padded on the left: 1500 becomes
                    // 000000001500.
                    message = ArrayUtils.addAll(message, StringUtils.leftPad(amount, 12, '0').getBytes());
                    message = ArrayUtils.addAll(message, FS);
                    message = ArrayUtils.addAll(message, StringUtils.leftPad(itbis, 12, '0').getBytes());
                    message = ArrayUtils.addAll(message, FS);
                    message = ArrayUtils.addAll(message, StringUtils.leftPad(otherTax, 12, '0').getBytes());
                    message = ArrayUtils.addAll(message, FS);
                    message = ArrayUtils.addAll(message, StringUtils.leftPad(ticketFactura, 6, '0').getBytes());
                } catch (ParseException e) {
                    sendDeviceErrorEvent("Error parser checkOutDate", pinpadResponseDTO);
                    return;
                }
            } catch (ParseException e) {
                sendDeviceErrorEvent("Error parser checkinDate", pinpadResponseDTO);
                return;
            }
        } else if (isDirectSale) {
            // A direct sale uses the same layout without folio and dates, prefixed CN00.
            message = "CN00".getBytes();
            message = ArrayUtils.addAll(message, FS);
            message = ArrayUtils.addAll(message, StringUtils.leftPad(amount, 12, '0').getBytes());
            message = ArrayUtils.addAll(message, FS);
            message = ArrayUtils.addAll(message, StringUtils.leftPad(itbis, 12, '0').getBytes());
            message = ArrayUtils.addAll(message, FS);
            message = ArrayUtils.addAll(message, StringUtils.leftPad(otherTax, 12, '0').getBytes());
            message = ArrayUtils.addAll(message, FS);
            message = ArrayUtils.addAll(message, StringUtils.leftPad(ticketFactura, 6, '0').getBytes());
        } else {
            sendDeviceErrorEvent("Type no identificado con la TPV: " + type, pinpadResponseDTO);
            return;
        }
        // Blocks for the whole handshake; null means a control byte did not match or no callback
        // socket arrived.
        byte[] response = sendMessage(id, message);
        if (response == null) {
            sendDeviceErrorEvent("Respuesta invalida con la TPV", pinpadResponseDTO);
            return;
        }
        String resp = new String(response);
        // split drops trailing empty fields, so a reply ending in FS counts fewer fields.
        String[] campos = resp.split(new String(FS));
        // At least 15 fields are required, although the fixed part uses 13 for a direct sale and
        // 14 for a folio authorization.
        if (campos.length < 15) {
            sendDeviceErrorEvent("Campos de la respuesta inválida", pinpadResponseDTO);
            return;
        }
        // Fields are read in a fixed order; ID_COMERCIO appears only in folio-authorization
        // replies, which shifts every later field by one.
        int i = 0;
        Map params = new HashMap();
        params.put(OperaPinpadConstants.HOST, campos[i++]);
        params.put(OperaPinpadConstants.TIPO_TARJETA, campos[i++].trim());
        params.put(OperaPinpadConstants.MODO_TRX, campos[i++]);
        if (!isDirectSale) {
            params.put(OperaPinpadConstants.ID_COMERCIO, campos[i++]);
        }
        params.put(OperaPinpadConstants.TARJETA, campos[i++]);
        params.put(OperaPinpadConstants.LOTE_ABIERTO, campos[i++]);
        params.put(OperaPinpadConstants.FECHA, campos[i++]);
        params.put(OperaPinpadConstants.HORA, campos[i++]);
        params.put(OperaPinpadConstants.NOMBRE_TH, campos[i++]);
        params.put(OperaPinpadConstants.APROBACION, campos[i++]);
        params.put(OperaPinpadConstants.NUM_TERM_POS, campos[i++]);
        params.put(OperaPinpadConstants.NUM_REF, campos[i++]);
        params.put(OperaPinpadConstants.RRN, campos[i++]);
        params.put(OperaPinpadConstants.TID_MARCA, campos[i++]);
        // An optional field is read only when at least one more field follows it. With 15 fields,
        // a direct sale reads AID from index 13 and stops, while a folio authorization stops
        // before AID.
        if (campos.length > i + 1) {
            params.put(OperaPinpadConstants.AID, campos[i++]);
        }
        // Conversion fields are read only for direct sales, each under the same rule.
        if (isDirectSale) {
            if (campos.length > i + 1) {
                params.put(OperaPinpadConstants.DCC_ACEPTADO, campos[i++]);
            }
            if (campos.length > i + 1) {
                params.put(OperaPinpadConstants.PERCEN_MARGEN, campos[i++]);
            }
            if (campos.length > i + 1) {
                params.put(OperaPinpadConstants.DCC_TRX_AMOUNT, campos[i++]);
            }
            if (campos.length > i + 1) {
                params.put(OperaPinpadConstants.DISPLAY_RATE, campos[i++]);
            }
            if (campos.length > i + 1) {
                params.put(OperaPinpadConstants.SIMBOLO_MONEDA, campos[i++]);
            }
        }
        pinpadResponseDTO.setPinpadReadCardResponseDTO(new PinpadReadCardResponseDTO());
        pinpadResponseDTO.getPinpadReadCardResponseDTO().setAdditionalParams(params);
        // 00 marks success; error events use 02.
        pinpadResponseDTO.setResponseCode("00");
        sendDeviceEvent(pinpadResponseDTO);
    }

    @Override
    public void sendDeviceEvent(PinpadResponseDTO pinpadResponseDTO) {
        // Wraps the DTO with fixed source and target tags and calls the listener directly on the
        // calling thread.
        ResponseMessage message = new ResponseMessage("PINPAD", "POS", pinpadResponseDTO);
        this.listener.processResponse(message);
    }

    /**
     * Logs the text, marks the response 02 and replaces semicolons with periods in the message
     * before raising it like any other event.
     */
    private void sendDeviceErrorEvent(String message, PinpadResponseDTO pinpadResponseDTO) {
        logger.error("Error pinpad: " + message);
        pinpadResponseDTO.setResponseCode("02");
        pinpadResponseDTO.setMessage(message.replaceAll(";", "."));
        sendDeviceEvent(pinpadResponseDTO);
    }

    /**
     * Handshake order: on the outgoing connection, send ENQ and expect ACK, then SYN and expect
     * EOM. On the callback socket, read ENQ, send the message and expect ACK, read the reply, send
     * ACK and expect EOT, then read a final EOM. Returns the reply bytes only if every control
     * byte matches, otherwise null.
     */
    public byte[] sendMessage(String id, byte[] message) {
        byte[] response = sendSynchronous(id, ENQ, 1, true);
        if (response == null || response[0] != ACK[0]) {
            logger.error("sendMessageReadCard se esperaba ACK y recibo [" + (response == null ? "null" : response[0] + "") + "]");
            return null;
        }
        Socket callbackSocket = null;
        try {
            // The pinpad answers by connecting back to the local server socket
            this.threadServerSocket.wakeup();
            // The accept thread is armed before SYN, so accept is already running when the
            // callback connection comes in.
            response = sendSynchronous(id, SYN, 1, true);
            if (response == null || response[0] != EOM[0]) {
                logger.error("sendMessageReadCard se esperaba EOM y recibo [" + (response == null ? "null" : response[0] + "") + "]");
                return null;
            }
            // Waits up to the server thread's timeout for the accepted socket; each socket is
            // handed out only once.
            callbackSocket = this.threadServerSocket.getSocket();
            if (callbackSocket == null) {
                logger.error("sendMessageReadCard se esperaba server communication, no sucedió.");
                return null;
            }
        } finally {
            // Disarmed on every path, so the accept loop stops after its current accept and the
            // next wakeup is not left waiting.
            this.threadServerSocket.sleep();
        }
        byte[] result = null;
        try {
            // A failure to set the read timeout is only printed, and reading goes on with the
            // socket's current timeout.
            callbackSocket.setSoTimeout(90000);
        } catch (SocketException e) {
            e.printStackTrace();
        }
        // This adapter ends a read early on certain two-byte replies.
        SocketAdapter socketServerAdapter = new CardnetSocketAdapter(callbackSocket);
        try {
            response = readBytes(socketServerAdapter, 1);
            if (response == null || response[0] != ENQ[0]) {
                logger.error("sendMessageReadCard se esperaba EOM y recibo [" + (response == null ? "null" : response[0] + "") + "]");
                return null;
            }
            response = sendSynchronous(socketServerAdapter, message, 1, false);
            if (response == null || response[0] != ACK[0]) {
                logger.error("sendMessageReadCard se esperaba ACK y recibo [" + (response == null ? "null" : response[0] + "") + "]");
                return null;
            }
            // Reads until either accepted length is reached.
            result = readBytesArray(socketServerAdapter, new int[]{BYTES_TO_RCV_CHIP, BYTES_TO_RCV_DESLIZADA});
            if (result == null || (result.length != BYTES_TO_RCV_CHIP && result.length != BYTES_TO_RCV_DESLIZADA)) {
                logger.error("sendMessageReadCard respuesta inválida");
            }
            response = sendSynchronous(socketServerAdapter, ACK, 1, false);
            if (response == null || response[0] != EOT[0]) {
                logger.error("sendMessageReadCard se esperaba EOT y recibo [" + (response == null ? "null" : response[0] + "") + "]");
                return null;
            }
            response = readBytes(socketServerAdapter, 1);
            if (response != null && response[0] == EOM[0]) {
                return result;
            }
            logger.error("sendMessageReadCard se esperaba EOM y recibo [" + (response == null ? "null" : response[0] + "") + "]");
            return null;
        } finally {
            // The callback socket is closed whatever the outcome.
            close(socketServerAdapter);
        }
    }

    /**
     * Reparses a date from one pattern to another with a single formatter; a null or empty input
     * gives an empty string instead of a ParseException. Converting yyyyMMdd to ddMMyy keeps day,
     * month and the last two digits of the year.
     */
    private String formatDate(String date, String fromFormat, String toFormat) throws ParseException {
        if (date == null || date.length() == 0) {
            return "";
        }
        SimpleDateFormat sdf = new SimpleDateFormat(fromFormat);
        Date d = sdf.parse(date);
        sdf.applyPattern(toFormat);
        return sdf.format(d);
    }
}
