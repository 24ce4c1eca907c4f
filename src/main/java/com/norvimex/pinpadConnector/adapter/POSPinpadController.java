package com.norvimex.pinpadConnector.adapter;

import com.norvimex.pinpadConnector.dto.PinpadConfirmDTO;
import com.norvimex.pinpadConnector.dto.PinpadDTO;
import com.norvimex.pinpadConnector.dto.PinpadInjectDTO;
import com.norvimex.pinpadConnector.dto.PinpadReadCardDTO;
import com.norvimex.pinpadConnector.dto.PinpadResponseDTO;
import com.norvimex.pinpadConnector.dto.PinpadSignDTO;
import com.norvimex.pinpadConnector.dto.PinpadUpdateBinsDTO;
import com.norvimex.vtol.direct.entities.ControllerResponseEvent;
import com.norvimex.vtol.direct.entities.IListener;
import com.norvimex.vtol.direct.entities.ResponseMessage;
import com.norvimex.vtol.direct.util.InstanceUtil;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Each pinpad operation is forwarded to the adapter named in the configuration. Only some entry
 * points call checkInit, so readCardOnly, confirm, injectKeys, cancelInjectKeys, updateBins, sign,
 * startUpdateBins and generalMessage need an adapter created by an earlier initialize or
 * checkInit.
 */
public class POSPinpadController implements IPOSPinpadController {

	private IPOSPinpadAdapter pinpadAdapter;
	private Object param;
	private IListener listener;

	Logger logger = Logger.getLogger(this.getClass());

	/**
	 * Crea el adaptador pinpad indicado en la configuracion. En entorno de
	 * pruebas se usa la clase de test configurada.
	 * 
	 * @param param
	 *            Map de configuracion.
	 * @return Boolean.TRUE si se pudo crear el adaptador, Boolean.FALSE si no.
	 */
	public Object initialize(Object param) {
		// Keep the map before creating the adapter so checkInit can retry with the same
		// configuration after a failed attempt.
		this.param = param;
		Map config = (Map) param;
		String className = (String) config.get("pinpad.classNameImpl");
		// The test class replaces the configured one only when the system property is exactly
		// "true"; any other value or no value keeps pinpad.classNameImpl.
		String pinpadAdapterTest = System.getProperty("jUnitsEnviroment", "false");
		if (pinpadAdapterTest.equals("true")) {
			className = (String) config.get("pinpad.className.test");
		}
		
		pinpadAdapter = (IPOSPinpadAdapter) InstanceUtil.getInstance(className, config);
		
		// Failure is reported to the listener with code "02"; if no listener is set yet, nothing
		// is sent and only FALSE comes back.
		if (pinpadAdapter == null) {
			sendError("error.pinpad.communication");
			return Boolean.FALSE;
		} 
		// A listener set before the adapter existed is only stored, so it is handed over here once
		// the adapter is created.
		if (listener != null) {
			pinpadAdapter.setListener(listener);
		}

		return Boolean.TRUE;
	}

	/**
	 * True when there is an adapter; if it still cannot be created, initialize reports the error
	 * and the callers stop.
	 */
	private boolean checkInit() {
		if (pinpadAdapter != null) {
			return true;
		}
		initialize(param);
		return pinpadAdapter != null;
	}

	/**
	 * No ejecuta ningun comando; siempre devuelve null.
	 */
	public Object execute(String command, Object params) {
		return null;
	}

	/**
	 * Lee la informacion de la tarjeta: abre el puerto, sincroniza con el
	 * pinpad y envia la lectura.
	 */
	public void readCard(PinpadReadCardDTO dto) {
		if (!checkInit())
			return;
		// Order matters: the port is opened and synchronized before the read command is sent.
		pinpadAdapter.openSerial();
		
		pinpadAdapter.synchronize();

		// With readBin the no-argument read is used and the DTO fields are not passed.
		if (dto.isReadBin()) {
			pinpadAdapter.sendMessageReadCard();
		} else {
			pinpadAdapter.sendMessageReadCard(dto);
		}
	}
	
	/**
	 * Lee la informacion de la tarjeta; solo envia la lectura, no abre el
	 * puerto ni sincroniza.
	 */
	public void readCardOnly(PinpadReadCardDTO dto) {
		pinpadAdapter.sendMessageReadCard(dto);
	}

	/**
	 * Envia la confirmacion de la transaccion al pinpad y cierra el puerto.
	 */
	public void confirm(PinpadConfirmDTO dto) {
		pinpadAdapter.sendMessageConfirm(dto);
		pinpadAdapter.closeSerial();
	}

	/**
	 * Envia el comando de cancelar pago al pinpad y cierra el puerto.
	 * 
	 * @param code
	 * @param isoCode
	 * @param token
	 * @param emvFullGradeIcc
	 */
	public void cancelPayment(String code, String isoCode, String token,
			String emvFullGradeIcc) {
		if (!checkInit())
			return;
		// emvFullGradeIcc is accepted but not passed to the adapter.
		pinpadAdapter.sendCancelPayment(code, isoCode, token);
		pinpadAdapter.closeSerial();
	}

	/**
	 * Envia el comando de pasaje al modo de injeccion de claves.
	 * 
	 * @param dto
	 */
	public void startInjectKeys(PinpadInjectDTO dto) {
		if (!checkInit())
			return;
		pinpadAdapter.openSerial();
		pinpadAdapter.sendMessageStartInject();
		pinpadAdapter.closeSerial();
	}

	/**
	 * Envia al pinpad el token de injeccion de claves.
	 * 
	 * @param dto
	 */
	public void injectKeys(PinpadInjectDTO dto) {
		pinpadAdapter.openSerial();
		pinpadAdapter.sendMessageInject(dto.getToken());
		pinpadAdapter.closeSerial();
	}

	/**
	 * Cancela el pasaje al modo de injeccion de claves.
	 */
	public void cancelInjectKeys(String code, String isoCode, String token) {

		// POS -> PINPAD cancelar inject.
		pinpadAdapter.openSerial();
		pinpadAdapter.cancelMessageInject(code, isoCode, token);
		pinpadAdapter.closeSerial();
	}

	/**
	 * Envia comandos para cargar los bines a la pinpad.
	 */
	public void updateBins(PinpadUpdateBinsDTO dto) {
		pinpadAdapter.openSerial();
		pinpadAdapter.sendMessageBines(dto.getTokenET());
		pinpadAdapter.closeSerial();
	}

	/**
	 * Envia al pinpad los datos de firma.
	 * 
	 * @param signDTO
	 */
	public void sign(PinpadSignDTO signDTO) {
		pinpadAdapter.sign(signDTO);
	}

	public void showError(String message) {
	}

	public void processResponse(ControllerResponseEvent event) {
	}

	private void sendError(String error) {
		if (listener != null) {
			PinpadResponseDTO response = new PinpadResponseDTO();
			// Error responses always carry code "02", sent from "PINPAD" to "POS".
			response.setResponseCode("02");
			response.setMessage(error);
			ResponseMessage msg = new ResponseMessage("PINPAD", "POS", response);
			listener.processResponse(msg);
		}
	}

	public void setListener(IListener listener) {
		// The listener is stored, so a later re-initialize hands it over again, and passed straight
		// to an adapter that already exists.
		this.listener = listener;
		if (pinpadAdapter != null) {
			pinpadAdapter.setListener(listener);
		}
	}
	
	public void startUpdateBins() {
		pinpadAdapter.startUpdateBins();
	}
	
	public void setBinesID(String binesID) {
	}

	@Override
	public void generalMessage(Map params) {
		pinpadAdapter.generalMessage(params);
	}

	@Override
	public void keysValidation(PinpadDTO dto) {
	}

	@Override
	public void transportKey() {
	}

	@Override
	public void masterKeyInjection(PinpadDTO dto) {
	}

	@Override
	public void injectKeyRSA(PinpadDTO dto) {
	}

	@Override
	public void sendMessageZ9(PinpadDTO dto) {
	}

	@Override
	public void sendMessageZ1(PinpadDTO dto) {
	}

	@Override
	public void sendMessageCC1(PinpadDTO dto) {
	}

}
