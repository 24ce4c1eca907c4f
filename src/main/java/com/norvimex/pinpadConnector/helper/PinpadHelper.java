/*
 * Wraps a pinpad controller as a lazily built singleton and turns its callback-based replies into
 * blocking calls. getCurrent loads the configuration, derives both wait periods from it, then
 * creates the controller, initializes it with the configuration map and registers this helper as
 * its listener. Each command method clears the stored response, may raise an announce, hands the
 * request to the controller and polls until processResponse stores a final reply or the wait
 * period ends. Announce codes become localized text through a cached reflection table of the
 * EmvkitErrorCodes int constants.
 */
package com.norvimex.pinpadConnector.helper;

import com.norvimex.bridge.bcore.i18n.Messages;
import com.norvimex.pinpadConnector.IPinpadController;
import com.norvimex.pinpadConnector.PinpadController;
import com.norvimex.pinpadConnector.dto.PinpadConfirmDTO;
import com.norvimex.pinpadConnector.dto.PinpadInjectDTO;
import com.norvimex.pinpadConnector.dto.PinpadReadCardDTO;
import com.norvimex.pinpadConnector.dto.PinpadResponseDTO;
import com.norvimex.pinpadConnector.dto.PinpadSignDTO;
import com.norvimex.pinpadConnector.dto.PinpadUpdateBinsDTO;
import com.norvimex.vtol.direct.configurator.FileConfiguratorVtolDirect;
import com.norvimex.vtol.direct.configurator.PosConfiguratorVtolDirect;
import com.norvimex.vtol.direct.entities.EmvkitErrorCodes;
import com.norvimex.vtol.direct.entities.IListener;
import com.norvimex.vtol.direct.entities.Inactivity;
import com.norvimex.vtol.direct.entities.ResponseMessage;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 
 * Helper PinPad  
 *
 */
public class PinpadHelper implements IListener{
	/**
	 * Only getCurrent assigns this; sendAnnounce reads the configurator through it, so commands
	 * need getCurrent to have run first.
	 */
	private static PinpadHelper instance = null;
	private static Logger logger = Logger.getLogger(PinpadHelper.class);
	/**
	 * Shared lookup from error code to constant name, filled once on the first createMessage call.
	 */
	private static Map map;

		private IPinpadController controller;
		/**
		 * Volatile so the polling loop in waitResponse sees the reply that processResponse writes.
		 */
		private volatile PinpadResponseDTO dto;
		private PosConfiguratorVtolDirect configurator;
		
		/**
		 * Defaults used when the configuration lacks the keys; configured values replace them with
		 * 2000 added.
		 */
		private long timeOut = 32000;
		private long timeOutSign = 47000;
		
		public static synchronized PinpadHelper getCurrent() throws Exception{
			if(instance==null){
				try {
					logger.debug("Inicializando pinpadHelper");
					instance = PinpadHelper.createPinpadHelper();
				
					//Cargar Configuracion
					FileConfiguratorVtolDirect configuration = new FileConfiguratorVtolDirect();
					PinpadHelper.instance.setConfigurator(configuration.getConfiguration());
					Map config = PinpadHelper.instance.getConfigurator().getOriginalMap();
				
					String to = (String) config.get("pinpad.timeOut");
					if(to != null)
						PinpadHelper.instance.setTimeOut(Long.valueOf(to) +2000);

					String toSign = (String) config.get("pinpad.timeOut.sign");
					if(toSign != null)
						PinpadHelper.instance.setTimeOutSign(Long.valueOf(toSign) +2000);

					//Cargar el controlador
					PinpadHelper.instance.setController(new PinpadController());
					// The controller receives the same original map that the helper reads its own
					// keys from.
					PinpadHelper.instance.getController().initialize(PinpadHelper.instance.getConfigurator().getOriginalMap());
					PinpadHelper.instance.getController().setListener(PinpadHelper.instance);
				} catch (Exception e) {
					// A failed start leaves no instance, so the next call builds it again.
					instance = null;
					throw e;
				}
			}
			return instance;
		}
		
		public static PinpadHelper createPinpadHelper(){
			return new PinpadHelper();
		}
		
		public PinpadResponseDTO sendCommandReadCard(String command, PinpadReadCardDTO dto){
			/* reset dto */
			this.dto = null;

			// The announce uses 10107 before the card read, the same code as
			// sendCommandReadCardOnly.
			sendAnnounce(10107);
			this.controller.readCard(dto);
			return waitResponse();
		}
		
		public PinpadResponseDTO sendCommandReadCardOnly(String command, PinpadReadCardDTO dto){
			/* reset dto */
			this.dto = null;
			sendAnnounce(10107);
			this.controller.readCardOnly(dto);
			return waitResponse();
		}

		public PinpadResponseDTO startUpdateBins(PinpadUpdateBinsDTO dto){
			/* reset dto */
			this.dto = null;
			sendAnnounce(10116);
			this.controller.updateBins(dto);
			return waitResponse();
		}
		
		public PinpadResponseDTO sendCommandConfirm(String command, PinpadConfirmDTO dto){
			/* reset dto */
			this.dto = null;
			sendAnnounce(10108);
			this.controller.confirm(dto);
			return waitResponse();
		}
		
		public PinpadResponseDTO startResetKeys(){
			this.dto = null;
			sendAnnounce(10109);
			this.controller.startInjectKeys(null);
			return waitResponse();
		}
		
		public PinpadResponseDTO sendResetKeys(PinpadInjectDTO dtoInject){
			this.dto = null;
			sendAnnounce(10110);
			this.controller.injectKeys(dtoInject);
			return waitResponse();
		}

		/**
		 * A user-triggered cancel sends "-1" as the ISO code and raises no announce; any other
		 * cancel raises announce 10108 and keeps the given code.
		 */
		public PinpadResponseDTO sendCancelPayment(String isoCode, String token, String emvFullGradeIcc, boolean isUserEvent) {
			this.dto = null;
			
			if(isUserEvent){
				isoCode = "-1";
			}
			else{
				sendAnnounce(10108);
			}
			
			this.controller.cancelPayment(isoCode, token, emvFullGradeIcc);
			return waitResponse();
		}
		
		/**
		 * Unlike the other commands, this one neither announces nor waits, so callers get no reply
		 * from it.
		 */
		public void sendCancelInjectKeys(String isoCode, String token) {
			this.dto = null;
			this.controller.cancelInjectKeys(isoCode, token);
		}
		
		public PinpadResponseDTO sendSign(PinpadSignDTO signDTO){
			this.dto = null;
			sendAnnounce(10115);			
			this.controller.sign(signDTO);
			// Signing uses the longer timeOutSign period, 47000 by default, instead of timeOut.
			return waitResponse(this.timeOutSign);
		}
		
		/**
		 * Sends the parameters straight to the controller with no announce.
		 */
		public PinpadResponseDTO generalMessage(Map params){
			this.dto = null;
			this.controller.generalMessage(params);
			return waitResponse();
		}
		
		public PinpadResponseDTO setBinesID(String binesID){
			this.dto = null;
			this.controller.setBinesID(binesID);
			return waitResponse();
		}
		
		private PinpadResponseDTO waitResponse(){
			return waitResponse(this.timeOut);
		}
		
		private PinpadResponseDTO waitResponse(long timeOut){
			Inactivity inactivity = new Inactivity(timeOut);
			// Polls every 200 ms until processResponse stores a final response, the inactivity
			// period runs out or the thread is interrupted; the result is null when none came.
			while(this.dto == null && !inactivity.isIdle()){
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {			
					e.printStackTrace();
					Thread.currentThread().interrupt();
					break;
				}
			}
			// Only a timeout is logged; an interrupt that breaks the loop before the period ends
			// returns null silently.
			if(dto == null && inactivity.isIdle()){
				
				logger.error("TimeOut del PinpadHelper (" + timeOut + ")");				
			}
			return dto;
		}

		public IPinpadController getController() {
			return controller;
		}

		public void setController(IPinpadController controller) {
			this.controller = controller;
		}
		
		/**
		 * Called by the controller as its registered listener; the first reply whose code is not
		 * "01" becomes the result that ends waitResponse.
		 */
		public void processResponse(ResponseMessage message) {
			PinpadResponseDTO response = (PinpadResponseDTO) message.getMessage();
			// "01" marks an intermediate announce, not the final response
			if (response.getResponseCode().equals("01"))
				return;
			this.dto = response;
		}

		/**
		 * @param code
		 */
		private void sendAnnounce(int code) {
			
			// The announce is raised only when "tcpip.send.announce" equals "true" in any letter
			// case.
			String tcpipSendAnnounce = (String)PinpadHelper.instance.getConfigurator().getOriginalMap().get("tcpip.send.announce");
			if(tcpipSendAnnounce != null && tcpipSendAnnounce.equalsIgnoreCase(Boolean.TRUE.toString())){
				PinpadResponseDTO pinpadResponseDTO = new PinpadResponseDTO();
				pinpadResponseDTO.setResponseCode("01");
				pinpadResponseDTO.setMessage(createMessage(code));
				ResponseMessage message	= new ResponseMessage("PINPAD", "POS", pinpadResponseDTO);
				// Because the announce carries code "01", processResponse discards it, so dto
				// stays null and the caller still waits for the controller's reply.
				processResponse(message);
			}
		}
		
		/**
		 * Looks up the EmvkitErrorCodes constant whose value equals the code and returns the
		 * localized "error." message for its name.
		 */
		public String createMessage(int code){
			
			
	        if(map==null){
	            // maps each int constant of EmvkitErrorCodes to its field name
	            map = new HashMap();
	            Field[] fields = EmvkitErrorCodes.class.getDeclaredFields();
	            for (int i = 0;i < fields.length; i++) {
	                // Only int-typed fields enter the table; if two constants share a value, the
	                // later field in the array overwrites the earlier name.
	                if(int.class.isAssignableFrom(fields[i].getType())){
	                    String fieldName = fields[i].getName();
	                    try {
	                        // The object argument is ignored for static fields; a field that
	                        // cannot be read is printed and skipped.
	                        int fieldValue = fields[i].getInt(EmvkitErrorCodes.class);
	                        map.put(new Integer(fieldValue),fieldName);
	                    } catch (Exception e) {
	                        e.printStackTrace();
	                    }
	                }
	            }
	        }
			
			String msg = (String)map.get(new Integer(code));
			
			// A code with no matching constant falls back to "error.UNDEFINED_EXCEPTION"; a
			// constant named X yields the key "error.X".
			if(msg == null)
	    		msg = "error.UNDEFINED_EXCEPTION";
	    	else
	    		msg = "error." + msg;
			
			return Messages.get(msg);	    	
		}

		public PosConfiguratorVtolDirect getConfigurator() {
			return configurator;
		}

		public void setConfigurator(PosConfiguratorVtolDirect configurator) {
			this.configurator = configurator;
		}

		public long getTimeOut() {
			return timeOut;
		}

		public void setTimeOut(long timeOut) {
			this.timeOut = timeOut;
		}

		public long getTimeOutSign() {
			return timeOutSign;
		}

		public void setTimeOutSign(long timeOutSign) {
			this.timeOutSign = timeOutSign;
		}

			
	}
