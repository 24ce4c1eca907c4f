/*
 * Adapts generic pinpad operations to a text command protocol in which each request is a command
 * code (CC0, CC1, CC4, CA0, CA1, CA2, CA5, S30, S31) followed by fixed-width fields, framed by
 * agregaExtremos and sent through sendMessageWithThread. Before each send the manager is told
 * which command is pending via setSendType, so it can interpret the device's reply. Read-card and
 * injection requests first call initManager, which replaces the manager and its accumulated
 * response DTO. Replies come back through sendDeviceEvent, which hands them to the manager and
 * forwards the result to the listener. Optional settings read in the constructor shape the
 * messages and the CC4 waiting flags.
 */
package com.norvimex.pinpadConnector.adapter.banamex;

import com.norvimex.bridge.bcore.core.exceptions.BcException;
import com.norvimex.pinpadConnector.adapter.POSPinpadAdapter;
import com.norvimex.pinpadConnector.dto.PinpadConfirmDTO;
import com.norvimex.pinpadConnector.dto.PinpadConfirmResponseDTO;
import com.norvimex.pinpadConnector.dto.PinpadReadCardDTO;
import com.norvimex.pinpadConnector.dto.PinpadSignDTO;
import com.norvimex.pinpadConnector.util.PinpadUtil;
import com.norvimex.vtol.direct.BaseConstants;
import com.norvimex.vtol.direct.entities.ControllerResponseEvent;
import com.norvimex.vtol.direct.entities.IListener;
import com.norvimex.vtol.direct.entities.ResponseMessage;
import com.norvimex.vtol.direct.util.POSUtil;

import java.text.MessageFormat;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class POSPinpadBanamexAdapter extends POSPinpadAdapter {

  protected IListener listener = null;

  protected POSPinpadBanamexManager manager;
  /**
   * Flag appended to the CC1 message; the constructor only accepts 0 or 1, and a request can
   * override it through additionalParams.
   */
  private int cvv = 1;
  /**
   * Flag appended as the last character of CC1; like cvv, only 0 or 1 is accepted from
   * configuration.
   */
  private int vencimiento = 1;
  /**
   * Copied into every new manager, both in the constructor and in initManager, so it survives
   * manager replacement.
   */
  private String token_C0_dummy = null;
  private String id_token_ES = "";
  private Boolean contactless = Boolean.FALSE;
  /**
   * When false, sendMessageContactless sends nothing, which also removes the CA0 step from
   * synchronize.
   */
  private Boolean checkContactless = Boolean.TRUE;
  /**
   * These three flags default to true, true and false, can be overridden from configuration, and
   * are exposed through public getters.
   */
  private boolean queryPanWaitCC4Response = true;
  private boolean refundChipWaitCC4Response = true;
  private boolean contactlessWaitCC4Response = false;
  /**
   * MessageFormat pattern filled with the sign arguments and left-padded with spaces to 25
   * characters in the S30 message.
   */
  private String signMessage = "";
  /**
   * Always four characters; a configured value of "12" becomes "0012".
   */
  private String currencyCode = "0000";

  public static final String CMD_CC0 = "CC0";
  public static final String CMD_CC1 = "CC1";
  public static final String CMD_CC4 = "CC4";
  public static final String CMD_CC4_EOT = "CC4_EOT";
  public static final String CMD_CA0 = "CA0";
  public static final String CMD_CA1 = "CA1";
  public static final String CMD_CA2 = "CA2";
  public static final String CMD_CA5 = "CA5";
  public static final String CMD_S30 = "S30";
  public static final String CMD_S31 = "S31";

  /**
   * The manager is created before the properties are read, so the token setters below apply to it.
   * A malformed or out-of-range value is logged and the default is kept.
   */
  public POSPinpadBanamexAdapter(Map config) {
    super(config);
    manager = new POSPinpadBanamexManager(this);
    if (properties != null) {
      if (properties.get("pinpad.cvv") != null) {
        try {
          // Integer.valueOf throws on non-numeric text, which is caught; a numeric value other
          // than 0 or 1, such as 2, is silently ignored.
          int cvv = Integer.valueOf((String)properties.get("pinpad.cvv"));
          if (cvv == 0 || cvv == 1)
            this.cvv = cvv;
        } catch (Exception e) {
          logger.error("Error en parámetro pinpad.cvv");
        }
      }
      if (properties.get("pinpad.vencimiento") != null) {
        try {
          int vencimiento = Integer.valueOf((String)properties.get("pinpad.vencimiento"));
          if (vencimiento == 0 || vencimiento == 1)
            this.vencimiento = vencimiento;
        } catch (Exception e) {
          logger.error("Error en parámetro pinpad.vencimiento");
        }
      }
      if (properties.get("pinpad.dummy.token.c0") != null) {
        token_C0_dummy = (String) properties.get("pinpad.dummy.token.c0");
        manager.setToken_C0_dummy(token_C0_dummy);
      }
      if (properties.get("pinpad.id.token.ES") != null) {
        id_token_ES = (String) properties.get("pinpad.id.token.ES");
        manager.setId_token_es(id_token_ES);
      }
      if (properties.get("pinpad.contactless") != null) {
        try {
          // Boolean.valueOf on a String yields false for anything but a case-insensitive "true";
          // the catch only covers a value that is not a String.
          setContactless(Boolean.valueOf((String)properties.get("pinpad.contactless")));
        } catch (Exception e) {
          logger.error("Error en parámetro pinpad.contactless");
        }
      }
      if (properties.get("pinpad.checkContactless") != null) {
        try {
          checkContactless = Boolean.valueOf((String)properties.get("pinpad.checkContactless"));
        } catch (Exception e) {
          logger.info("Error en parámetro pinpad.checkContactless");
        }
      }
      if (properties.get("pinpad.queryPan.waitCC4Response") != null) {
        try {
          setQueryPanWaitCC4Response(Boolean.valueOf((String)properties.get("pinpad.queryPan.waitCC4Response")));
        } catch (Exception e) {
          logger.info("Error en parámetro pinpad.queryPan.waitCC4Response");
        }
      }
      if (properties.get("pinpad.refund.chip.waitCC4Response") != null) {
        try {
          setRefundChipWaitCC4Response(
              Boolean.valueOf((String)properties.get("pinpad.refund.chip.waitCC4Response")));
        } catch (Exception e) {
          logger.info("Error en parámetro pinpad.refund.chip.waitCC4Response");
        }
      }
      if (properties.get("pinpad.contactless.waitCC4Response") != null) {
        try {
          setContactlessWaitCC4Response(
              Boolean.valueOf((String)properties.get("pinpad.contactless.waitCC4Response")));
        } catch (Exception e) {
          logger.info("Error en parámetro pinpad.contactless.waitCC4Response");
        }
      }
      if (properties.get("pinpad.sign.message") != null) {
        try {
          signMessage = (String) properties.get("pinpad.sign.message");
        } catch (Exception e) {
          logger.info("Error en parámetro pinpad.sign.message");
        }
      }
      if (properties.get("pinpad.currency") != null) {
        String cc = (String)properties.get("pinpad.currency");
        // Empty values and values longer than four characters are ignored, leaving "0000".
        if(!cc.equals("") && cc.length()<=4) {
          currencyCode = StringUtils.leftPad(cc, 4, '0');
        }
      }
    }
  }

  @Override
  protected void initManager() {
    manager = new POSPinpadBanamexManager(this);
    manager.setId_token_es(this.id_token_ES);
    manager.setToken_C0_dummy(this.token_C0_dummy);
  }

  @Override
  public void synchronize() {
    byte[] message = null;

    message = new byte[] { 0x05 };
    sendMessageWithThread(message, false);
    sendMessageContactless("2");
  }

  public void sendMessageContactless(String value) {
    if (!checkContactless) {
      return;
    }
    String messageCA0 = POSPinpadBanamexAdapter.CMD_CA0 + value;
    manager.setSendType(POSPinpadBanamexAdapter.CMD_CA0);
    byte[] message = this.agregaExtremos(messageCA0.getBytes());
    // Value "2" uses the two-argument send; any other value uses the overload with an extra true
    // argument.
    if(value.equals("2")) {
      sendMessageWithThread(message, true);
    } else {
      sendMessageWithThread(message, true, true);
    }
  }

  @Override
  public void sendMessageReadCard() {
    initManager();
    manager.setSendType(POSPinpadBanamexAdapter.CMD_CC0);

    // A timeout of 1000 ms or less falls back to 60 seconds; 45000 ms gives 45, sent as "045".
    int timeOut = 60;
    if (TIMEOUT_MILISECONDS > 1000)
      timeOut = TIMEOUT_MILISECONDS / 1000;

    String messageCc0 = POSPinpadBanamexAdapter.CMD_CC0 + StringUtils.leftPad(String.valueOf(timeOut), 3, '0');
    byte[] message = this.agregaExtremos(messageCc0.getBytes());
    sendMessageWithThread(message, true);
  }

  @Override
  public void sendMessageReadCard(PinpadReadCardDTO dto) {
    initManager();
    manager.setSendType(POSPinpadBanamexAdapter.CMD_CC1);
    manager.getPinpadResponseDTO().setPinpadReadCardDTO(dto);

    // dto.getTransactionType() must be non-null; any type other than a sale is coded "20".
    boolean venta = dto.getTransactionType().equals(BaseConstants.TransactionType.VENTA);

    // The amount must be numeric text in integer range, or Integer.valueOf throws before anything
    // is sent.
    int amount = Integer.valueOf(dto.getAmount());
    int cashBackAmount = 0;
    if (dto.getCashBackAmount() != null)
      cashBackAmount = Integer.valueOf(dto.getCashBackAmount());

    String trancode = (venta) ? "00" : "20";

    // Cashback with a purchase amount gives "09" and cashback alone gives "01"; without cashback,
    // a QPS sale gives "04". For example, amount 1500 with cashback 500 yields "09".
    if (cashBackAmount > 0) {
      if (amount > 0) {
        trancode = "09";
      } else {
        trancode = "01";
      }
    } else {
      if (venta && dto.isQps()) {
        trancode = "04";
      }
    }

    String date = POSUtil.GetDateFormat("yyMMddHHmmss");

    String terminalDecision = "1";

    int timeOut = 60;
    if (TIMEOUT_MILISECONDS > 1000)
      timeOut = TIMEOUT_MILISECONDS / 1000;

    int cvv = this.cvv;
    if (dto.getAdditionalParams() != null) {
      if (dto.getAdditionalParams().get("pinpad.cvv") != null) {
        // The override must be an Integer or the cast fails; 0 disables the flag and any other
        // value enables it.
        Integer validatesCvv = (Integer) dto.getAdditionalParams().get("pinpad.cvv");
        if (validatesCvv == 0) {
          cvv = 0;
        } else {
          cvv = 1;
        }
      }
    }

    // Layout: 3-digit timeout, 12-character yyMMddHHmmss date, 2-character code, 12-digit amount,
    // 12-digit cashback, 4-character currency, decision, cvv and vencimiento digits; amount 1500
    // becomes "000000001500".
    String messageCc1 = POSPinpadBanamexAdapter.CMD_CC1
        + StringUtils.leftPad(String.valueOf(timeOut), 3, '0')
        + date
        + trancode
        + StringUtils.leftPad(String.valueOf(amount), 12, '0')
        + StringUtils.leftPad(String.valueOf(cashBackAmount), 12, '0')
        + currencyCode
        + terminalDecision
        + cvv
        + vencimiento;

    byte[] message = this.agregaExtremos(messageCc1.getBytes());
    sendMessageWithThread(message, true);
  }

  @Override
  public void sendCancelPayment(String code, String isoCode, String token) {
    // Only the B5 and B6 tokens are kept and concatenated; a null token sends no token data.
    if (token == null)
      token = "";
    else
      token = PinpadUtil.getToken(token, "! B5") + PinpadUtil.getToken(token, "! B6");

    // Code "2" is used when code is "02", isoCode is "-1", or both are null; code "05" with
    // isoCode "51" gives "1".
    String banamexCode = "1";
    if (code != null && code.equals("02"))
      banamexCode = "2";
    else if (isoCode != null && isoCode.equals("-1"))
      banamexCode = "2";
    else if (code == null && isoCode == null)
      banamexCode = "2";

    sendCC4(banamexCode, token);
  }

  @Override
  public void sendMessageConfirm(PinpadConfirmDTO dto) {
    if (dto.getChipTokens() != null) {
      String tags = PinpadUtil.getToken(dto.getChipTokens(), "! B5") + PinpadUtil.getToken(dto.getChipTokens(), "! B6");
      dto.setChipTokens(tags);
    }
    // Stored before sendCC4, which then overwrites its code with the mapped single-digit value.
    manager.getPinpadResponseDTO().setPinpadConfirmDTO(dto);

    String code = "1";
    // dto.getCode() must be non-null: "00" maps to "0", "02" or "03" to "2", anything else to "1".
    if (dto.getCode().equals("00")) {
      code = "0";
    } else if (dto.getCode().equals("02") || dto.getCode().equals("03")) {
      code = "2";
    }
    sendCC4(code, dto.getChipTokens());
  }

  private void sendCC4(String code, String tokens) {
    manager.setSendType(POSPinpadBanamexAdapter.CMD_CC4);

    // Validar información de entrada
    if (!code.equals("0") && !code.equals("1") && !code.equals("2"))
      code = "1";

    // Se agrega información de respuesta por si no viene una respuesta del pinpad.
    if (manager.getPinpadResponseDTO().getPinpadConfirmDTO() == null)
      manager.getPinpadResponseDTO().setPinpadConfirmDTO(new PinpadConfirmDTO());
    // Recording the code here means a confirm result exists even when the device sends no CC4
    // reply.
    manager.getPinpadResponseDTO().getPinpadConfirmDTO().setCode(code);

    // Obtener si espera respuesta del pinpad
    boolean waitResponse = manager.cc4WaitResponse();

    // Verificar si es necesario enviar EOT antes de finalizar la tx
    if (manager.getPinpadResponseDTO().getPinpadReadCardResponseDTO() != null
        && manager.getPinpadResponseDTO().getPinpadReadCardResponseDTO().getAccountNumber() == null) {
      byte[] message = new byte[] { 0x04 };
      if (! waitResponse)
        // Se indica que CC4 es el último comando de la tx
        manager.setSendType(POSPinpadBanamexAdapter.CMD_CC4_EOT);
      sendMessageWithThread(message, false);
    }

    // Construir mensaje para pinpad.
    if (tokens == null)
      tokens = "";

    String messageCc4 = POSPinpadBanamexAdapter.CMD_CC4 + code + tokens;
    byte[] message = this.agregaExtremos(messageCc4.getBytes());

    if (! waitResponse) {
      // An empty confirm response is stored in advance, since no reply will fill it.
      manager.getPinpadResponseDTO().setPinpadConfirmResponseDTO(new PinpadConfirmResponseDTO());
    }

    sendMessageWithThread(message, waitResponse);
  }

  public void sendMessageStartInject() {
    // Triggered automatically from sendDeviceEvent when the manager reports a key-injection
    // request; the command has no payload.
    initManager();
    manager.setSendType(POSPinpadBanamexAdapter.CMD_CA1);
    byte[] message = this.agregaExtremos(POSPinpadBanamexAdapter.CMD_CA1.getBytes());
    sendMessageWithThread(message, true);
  }

  @Override
  public void sendMessageInject(String tokens) {
    initManager();
    manager.setSendType(POSPinpadBanamexAdapter.CMD_CA2);

    // Only the EX token is forwarded to the device; other tokens in the string are dropped.
    String tokenEX = PinpadUtil.getToken(tokens, "! EX");
    String messageCa2 = POSPinpadBanamexAdapter.CMD_CA2 + tokenEX;
    byte[] message = this.agregaExtremos(messageCa2.getBytes());
    sendMessageWithThread(message, true);
  }

  @Override
  public void cancelMessageInject(String code, String isoCode, String token) {
    // Goes through the same code mapping and CC4 path as a payment cancellation.
    sendCancelPayment(code, isoCode, token);
  }

  @Override
  public void sendMessageBines(String tagET) {
    // No initManager here, so the reply is interpreted against the current transaction's manager
    // state.
    manager.setSendType(POSPinpadBanamexAdapter.CMD_CA5);

    String messageCa5 = POSPinpadBanamexAdapter.CMD_CA5 + tagET;
    byte[] message = this.agregaExtremos(messageCa5.getBytes());
    sendMessageWithThread(message, true);
  }

  @Override
  public void sign(PinpadSignDTO signDTO) {
    manager.setSendType(POSPinpadBanamexAdapter.CMD_S30);
    manager.getPinpadResponseDTO().setPinpadSignDTO(signDTO);
    String messageS30 = POSPinpadBanamexAdapter.CMD_S30;
    int timeOut = 60;
    // Same rule as the read timeout, but using timeoutSign: 1000 ms or less gives 60 seconds.
    if (timeoutSign > 1000)
      timeOut = timeoutSign / 1000;

    messageS30 = messageS30
        + StringUtils.leftPad(String.valueOf(timeOut), 3, '0');

    messageS30 = messageS30
            + StringUtils.leftPad(MessageFormat.format(signMessage,signDTO.getArgs()), 25, ' ');

    byte[] message = this.agregaExtremos(messageS30.getBytes());
    sendMessageWithThread(message, true);
  }

  @Override
  public void getSign(int solicitud) {
    manager.setSendType(POSPinpadBanamexAdapter.CMD_S31);
    int type = 1;

    // Both values are cast to bytes, so only the low 8 bits of solicitud are kept; solicitud 1
    // sends bytes 0x01 and 0x01.
    String messageS31 = POSPinpadBanamexAdapter.CMD_S31 + new String(new byte[] { (byte)solicitud, (byte) type });

    byte[] message = this.agregaExtremos(messageS31.getBytes());
    sendMessageWithThread(message, true);
  }

  @Override
  public void startUpdateBins() {
    // Always throws; this adapter does not support bin updates by this route.
    throw new RuntimeException("Funcionalidad no permitida...");
  }

  @Override
  public void setListener(IListener listener) {
    this.listener = listener;
  }

  @Override
  public void sendDeviceEvent(ControllerResponseEvent event) {
    ResponseMessage message = manager.processResponse(event);
    if (message != null) {
      if (message.getCommand() != null && message.getCommand().equals(POSPinpadBanamexManager.MSG_INJECT_KEYS)) {
        sendMessageStartInject();
      } else {
        listener.processResponse(message);
      }
    }
  }

  public Boolean getContactless() {
    return contactless;
  }

  public void setContactless(Boolean contactless) {
    this.contactless = contactless;
  }

  /**
   * setContactless can store null, so this accessor substitutes FALSE, unlike getContactless.
   */
  public Boolean isContactless() {
    return contactless != null ? contactless : Boolean.FALSE;
  }

  public boolean isQueryPanWaitCC4Response() {
    return queryPanWaitCC4Response;
  }

  public void setQueryPanWaitCC4Response(boolean queryPanWaitCC4Response) {
    this.queryPanWaitCC4Response = queryPanWaitCC4Response;
  }

  @Override
  public void generalMessage(Map params) {
    throw new BcException("generalMessage no implementado.", 0);
  }

  public boolean isRefundChipWaitCC4Response() {
    return refundChipWaitCC4Response;
  }

  public void setRefundChipWaitCC4Response(boolean refundChipWaitCC4Response) {
    this.refundChipWaitCC4Response = refundChipWaitCC4Response;
  }

  public boolean isContactlessWaitCC4Response() {
    return contactlessWaitCC4Response;
  }

  public void setContactlessWaitCC4Response(boolean contactlessWaitCC4Response) {
    this.contactlessWaitCC4Response = contactlessWaitCC4Response;
  }
}
