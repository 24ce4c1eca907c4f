package com.norvimex.pinpadConnector.adapter.paradox;

import com.norvimex.pinpadConnector.PinpadConstant;
import com.norvimex.pinpadConnector.adapter.AbstractPinpadManager;
import com.norvimex.pinpadConnector.dto.PinpadConfirmResponseDTO;
import com.norvimex.pinpadConnector.dto.PinpadReadCardResponseDTO;
import com.norvimex.pinpadConnector.dto.PinpadSignResponseDTO;
import com.norvimex.pinpadConnector.util.PinpadUtil;
import com.norvimex.vtol.direct.util.POSUtil;

import org.apache.log4j.Logger;

/**
 * Este Manager define la política mediante la cual se obtienen los datos de una 
 * transacción mediante el pinpad Paradox
 *
 */
public class POSPinpadParadoxManager extends AbstractPinpadManager {

	/** logger. */
	protected static Logger logger = Logger
		.getLogger(POSPinpadParadoxManager.class);

	/** adapter. */
	private POSPinpadParadoxAdapter adapter = null;
	
	private String code34;
	
	/** Maximo de intentos de fallback antes de tomar accion. */
	public final static int MAX_INTENTOS_FALLBACK = 1;
	
	/** La cantidad de intentos de fallback realizados. */
	private int intentosFallback = 0;
	
	/**
	 * Constructor.
	 * @param adapter	adapter.
	 */
	public POSPinpadParadoxManager(POSPinpadParadoxAdapter adapter) {
		this.adapter = adapter;
	}
	
	/**
	 * Procesa el response. Esta a la espera de una respuesta por parte del
	 * PinPad y dependiendo de la misma, se hace determinado procesamiento.
	 * @param response	mensaje recibido por el pinPad
	 */
	public void processMessageResponse(String response) {
		// This check only makes sure the type can be read. The handlers below also read characters
		// 4 and 5.
		if (response.length() < 4) {
			logger.error("Respuesta incorrecta del pinpad: " + response);
			setearError();
			return;
		}
		
		// The first character is skipped, so characters 1 to 3 hold the message type and
		// characters 4 and 5 hold the status code. For example, a response whose characters 1 to 5
		// are "C3000" gives type "C30" and status "00".
		responseType = response.substring(1, 4);
		
		// The response type must match the last message sent. The one exception is a C31, which
		// the pinpad answers with a C33. Anything else ends the flow with an error.
		if (!sendType.equals(responseType) 
				&& !(sendType.equals(POSPinpadEMVNotEncryptionAdapter.CMD_C31) 
					&& responseType.equals(POSPinpadEMVNotEncryptionAdapter.CMD_C33))) {
			logger.warn("No esperado: Envio " + sendType 
					+ " y recibo " + responseType);
			setearError();
			return;
		}
		
        //Transaccion de carga 
		if (responseType.equals(POSPinpadEMVNotEncryptionAdapter.CMD_C30)) {
			processResponseC30(response);
		} else if (responseType.equals(POSPinpadEMVNotEncryptionAdapter.CMD_C33)) {
			processResponseC33(response);
		} else if (responseType.equals(POSPinpadEMVNotEncryptionAdapter.CMD_C34)) {
			processResponseC34(response);
		} else if (responseType.equals(POSPinpadEMVNotEncryptionAdapter.CMD_C20)) {
			processResponseC20(response);
		// Transaccion de Sincronizacion
		} else if (responseType.equals(POSPinpadEMVNotEncryptionAdapter.CMD_I02)) {
			processResponseSynchronize2();
		} else if (responseType.equals(POSPinpadEMVNotEncryptionAdapter.CMD_C23)) {
			processResponseSynchronize3();
		} else if (responseType.equals(POSPinpadEMVNotEncryptionAdapter.CMD_Z20)) {
			processResponseZ20(response);
		} else {
			logger.error("PinPad Mensaje " + responseType + " desconocido");
			setearError();
		}
	}	

	/**
	 * Procesa respuesta del pinpad a mensaje de lectura de pinpad (C30).
	 * @param response	mensaje recibido por el pinPad
	 */
	private void processResponseC30(String response) {
        String responseCode = response.substring(4, 6);
        
        /************* CHIP*******************************/        
        if (responseCode.equals("00")) {
        	 PinpadReadCardResponseDTO dto = new PinpadReadCardResponseDTO();
        	 pinpadResponseDTO.setPinpadReadCardResponseDTO(dto);
        	 dto.setInput(PinpadConstant.SMART_CHIP);
        	 // The counter counts retries already made. With a maximum of 1, a new C30 is sent
        	 // while the counter is 0 or 1, so at most two retries happen before this limit is
        	 // hit.
        	 if (intentosFallback > MAX_INTENTOS_FALLBACK) {
        		 setearError(PinpadConstant.ERROR_FALLBACK_MAX);
        	 } else {
        		 // The amount is parsed from the read-card request, so it must hold a plain
        		 // integer string or the parse throws.
        		 sendC31(Integer.parseInt(pinpadResponseDTO.getPinpadReadCardDTO().getAmount()));
        	 }
         /************* BANDA*******************************/     	
        } else if (responseCode.equals("21")){
        	PinpadReadCardResponseDTO dto = new PinpadReadCardResponseDTO();
		 	pinpadResponseDTO.setPinpadReadCardResponseDTO(dto);
		 	dto.setInput(PinpadConstant.PINPAD_BAND);
			// Once the retries are used up, a swiped card is marked as a fallback swipe rather
			// than a normal one.
			if (intentosFallback > MAX_INTENTOS_FALLBACK) {
				dto.setInput(PinpadConstant.FALLBACK_BAND);
			 }
        	bandaDivideTracks(response);
	   		// The track 2 stays null when the band data has no length byte or no 0x01 separator
	   		// after a non-empty track 2.
	   		if (dto.getTrack2() == null) {
	   			logger.error("Error obteniendo tracks por banda");
	   			setearError(PinpadConstant.ERROR_DATA_BAND);
	   		} else { 
	   			synchronize2Aprobada();
	   		}
	    	 /************* TARJETA SINCRONIZACION FALLIDA *******************************/ 
	    } else if (responseCode.equals("10") || responseCode.equals("22") || responseCode.equals("42")) {
	    	//En este caso reintentamos la sincronizacion de la tarjeta
	   		if (intentosFallback <= MAX_INTENTOS_FALLBACK) {
	   			// The counter goes up before the resend, so each failed read uses one attempt.
	   			intentosFallback++;
	   			sendC30();
	   		} else {
	   			setearError(PinpadConstant.ERROR_FALLBACK_MAX);
	   		}
	    /************* TARJETA FALLIDA RETIRAR *******************************/ 
	    } else if (responseCode.equals("23")) {
	    	logger.info("Mensaje C30 - Code:" + responseCode + " TARJETA REMOVIDA");
	   		setearError(PinpadConstant.ERROR_CARD_REMOVED);
	    /************* SE DEBE RETIRAR  *************************************/ 
	    } else if (responseCode.equals("99")) {
	    	logger.info("Mensaje C30 - Code:" + responseCode + " RETIRAR TARJETA");
	   		setearError(PinpadConstant.ERROR_READ_CARD);
	    /************* CASO DEFAULT     *************************************/
	    } else {
	    	logger.info("Mensaje C30 - Code:" + responseCode + " FALLA TARJETA CHIP");
	   		setearError(PinpadConstant.ERROR_READ_CARD);
	    } 
	}	
	
	/**
	 * Procesa respuesta del pinpad a mensaje de Solicitud de Card Data (C33).
	 * @param response	mensaje recibido por el pinPad
	 */
	private void processResponseC33(String response) {
        String responseCode = response.substring(4, 6);
        /********************Respuesta OK ****************************/
        if (responseCode.equals("00")) {
        	PinpadReadCardResponseDTO dto = pinpadResponseDTO.getPinpadReadCardResponseDTO();
        	//Verifica el tag 9f27 para ver si es ok la transaccion.
        	byte[] tlv9f27 = {(byte)0x9f,0x27};
        	String aux = POSUtil.getAscToHex(POSUtil.getTLV(tlv9f27, response).getBytes());
        	// 80 = Aprobada
        	if (aux.substring(0, 1).equals("8")) {
        		//Se limpia el campo track1
				dto.setTrack1(null);
				// The track 1 is cleared so that only the chip track 2 is used.
				dto.setTrack2(new String(obtieneTrack2Chip(response)));
				aux = POSUtil.getTLV(new byte[]{(byte)0x5f,0x20}, response).trim();
				if (aux.length() > 0) {
        			dto.setPinpadName(aux);
        		}
				aux = POSUtil.getTLV(new byte[]{(byte)0xe2}, response);
				dto.setCriptograma(POSUtil.getAscToHex(POSUtil.getTLV(new byte[]{(byte)0x9f,0x26}, response).getBytes()));
				dto.setNip(obtieneNip(response));
			    dto.setAccountNumber(getAccountNumber(dto.getTrack2()));
			    dto.setApplicationID(POSUtil.getAscToHex(POSUtil.getTLV(new byte[]{(byte)0x4f}, response).getBytes()));				
				// The E2 check comes after the other chip fields are set, so they are already
				// filled in even when this error is raised. The first two characters of E2 are
				// dropped before the hex conversion.
				if (aux == null || aux.length() <= 2) {
					logger.warn("No se encontró campo E2 en respuesta del PinPad");
	    			setearError(PinpadConstant.ERROR_READ_CHIP);
					return;
				} 
				dto.setChipTokens(PinpadUtil.pinPadResponseToHexa(aux.substring(2).getBytes()));
				logger.debug("E2: "+dto.getChipTokens());

	  			logger.debug("Mensaje C33 procesado correctamente");
	  			if (dto.getTrack1() != null) {
	  				logger.debug("Mensaje C33 - track1:" + dto.getTrack1() + " nombre:" + dto.getPinpadName());
	    		}
	  			if (dto.getTrack2() != null) {
	  				logger.debug("Mensaje C33 - track2: ***********");
	    		}
	  			logger.debug("Mensaje C33 - tokens:" + aux + " secuence:" + dto.getCardSequenceNumber() + " criptograma:" + dto.getCriptograma());
        	/******************** 40 = Aprobacion offline **************************/
        	} else if (aux.substring(0, 2).equals("40")) {
        		logger.info("Error datos TLV 9F27 " + aux + " Aprobación offline no habilitada");
        		setearError(PinpadConstant.ERROR_REMOVE_CARD);
        	/******************* 00 = Trx rechazada ************************/
        	 } else if (aux.substring(0, 2).equals("00")) {
       			//Verifica el tag 95 para saber causa del error
        		aux = POSUtil.getAscToHex(POSUtil.getTLV(new byte[]{(byte)0x95}, response).getBytes());
       			// Tag 95 is turned into hex text: its first and third bytes pick the error shown.
       			if (aux.substring(0, 2).equals("40")) {
       				logger.info("Error Datos Campo TLV 95 " + aux + " FALLA TARJETA CHIP");
       				setearError(PinpadConstant.ERROR_READ_CHIP);
       			} else if (aux.substring(4, 6).equals("A0")) {
       				logger.info("Error Datos Campo TLV 95 " + aux + " TARJETA BLOQUEADA");
       				setearError(PinpadConstant.ERROR_CARD_BLOCKED);
       			} else {
       				logger.info("Error Datos Campo TLV 95 " + aux + " FALLA TARJETA CHIP");
       				setearError(PinpadConstant.ERROR_REMOVE_CARD);
       				
       			}
        	 
        	
        	/********************  Otros ERRORES **************************/
        } else { 
       			logger.info("Error Datos Campo TLV 9F27 " + aux + " debe retirar la tarjeta");
       			setearError(PinpadConstant.ERROR_REMOVE_CARD);
       	}
       /********************Casos de fallback****************************/     
    } else if (responseCode.equals("10") || responseCode.equals("21") || responseCode.equals("22") || responseCode.equals("42")) {
	    	
	    	//En este caso reintentamos la sincronizacion de la tarjeta
	   		if (intentosFallback <= MAX_INTENTOS_FALLBACK) {
	   			intentosFallback++;
	   		/**
    			 * Se intenta con fallback por lo que debe enviar el C30
    			 */
	   			sendC30();
	   		} else {
	   			setearError(PinpadConstant.ERROR_FALLBACK_MAX);
	   		}	    	
	    	
        /********************Tarjeta Removida****************************/ 
        } else if (responseCode.equals("23")) {
        	logger.info("Error Status Mensaje " + responseCode + " TARJETA REMOVIDA");
 	   		setearError(PinpadConstant.ERROR_CARD_REMOVED);
         /********************Debe Remover Tarjeta****************************/ 
        } else if (responseCode.equals("99")) {
    	   	logger.info("Error Status Mensaje " + responseCode + " RETIRAR TARJETA");
 	   		setearError(PinpadConstant.ERROR_REMOVE_CARD);
         /********************** Otros Errores *****************************/
        } else {
    		logger.info("Error Status Mensaje " + responseCode + " FALLA TARJETA CHIP");
	   		setearError(PinpadConstant.ERROR_READ_CHIP);
        }
	}	
	
	/**
	 * Procesa respuesta del pinpad a mensaje de Confirm (C34).
	 * @param response	mensaje recibido por el pinPad
	 */
	private void processResponseC34(String response) {
		String responseCode = response.substring(4, 6);
		/********************Respuesta OK****************************/
		if (responseCode.equals("00")) {
			// A fresh confirm DTO is created on every OK status, before the checks below decide
			// whether it is kept.
			pinpadResponseDTO.setPinpadConfirmResponseDTO(new PinpadConfirmResponseDTO());

			/********* Para los casos que no es chip, no se envia el C20 *****/
			if (!pinpadResponseDTO.getPinpadReadCardResponseDTO().getInput().equals(PinpadConstant.SMART_CHIP)) {
				return;
			}
			/*****************************************************************/
			String tag9F27 = POSUtil.getAscToHex(POSUtil.getTLV(new byte[]{(byte)0x9f,0x27}, response).getBytes());
			String tag8A = POSUtil.getTLV(new byte[]{(byte)0x8a}, response);
	        /******************VALIDA CODIGO DE RESPUESTA******************/
			if (getCode34().equals("00") || getCode34().equals("01")) {
				/********************Respuesta AUTORIZADA************************************/
				if (getCode34().equals("00") && tag9F27.substring(0, 1).equals("0")) {
					logger.info("REVERSO 40, 9F27 " + tag9F27 + " autorizacion:" + code34);
					setearError(PinpadConstant.ERROR_CONFIRM_REVERSE40);
			     	pinpadResponseDTO.getPinpadConfirmResponseDTO().setReverseForty(true);
				} else if (tag8A.equals("00")) {
					// Se blanquea el pinpadConfirmResponseDTO antes de enviar el C20
					pinpadResponseDTO.setPinpadConfirmResponseDTO(null);
					sendC20();
	        	/******************Tag ERROR******************/
				} else {
					logger.info("Mensaje C34 C8AH " + tag8A + " RETIRE TARJETA");
			   		setearError(PinpadConstant.ERROR_REMOVE_CARD);
	        	}
	        /*********************Respuesta NO AUTORIZADA*********************************/
			} else if (!code34.equals(tag8A)) {
				logger.info("Mensaje C34 code " + code34 + " RETIRE TARJETA");
		   		setearError(PinpadConstant.ERROR_REMOVE_CARD);
			}
        /********************Errores de lectura del chip****************************/     
		} else if (responseCode.equals("10") || responseCode.equals("21") || responseCode.equals("22") || responseCode.equals("42")) {
			logger.info("Mensaje C34 Error Status Mensaje: " + responseCode);
	   		setearError(PinpadConstant.ERROR_CONFIRM);
        /********************Tarjeta Removida****************************/ 
        } else if (responseCode.equals("23")) {
        	logger.info("Mensaje C34 Error Status Mensaje: " + responseCode + " TARJETA REMOVIDA");
	   		setearError(PinpadConstant.ERROR_CARD_REMOVED);
        /********************Debe Remover Tarjeta****************************/ 
		} else {
			logger.info("Mensaje C34 Error Status Mensaje: " + responseCode + " RETIRAR TARJETA");
	   		setearError(PinpadConstant.ERROR_CONFIRM_EMV);
		}
	}	

	/**
	 * Separa el track2 y el nombre del tarjetahabiente de la respuesta de banda.
	 * @param response	mensaje recibido por el pinPad
	 */
	private void bandaDivideTracks(String response) {
		String strABuscar = new String(new byte[]{(byte)0x00});
		int offset = response.indexOf(strABuscar);
		int offsetT2 = 0;
		int lengthT2 = 0;
		if (offset >= 0) {
			offsetT2 = offset + strABuscar.length();
			// The length byte is cast to a signed byte, so values of 0x80 and above become
			// negative and are skipped by the check below.
			lengthT2 = (byte) response.charAt(offsetT2);
			
			if (lengthT2 > 0) {
				String messageData = response.substring(offsetT2 + 1, offsetT2 + 1 + lengthT2);
				
				//separa el track2 de los restantes
				int ofset01 = messageData.indexOf(0x01);
				// The separator must come after at least one character, so an empty track 2 is
				// ignored.
				if (ofset01 > 0) {
					String track2 = messageData.substring(0, ofset01);
					this.pinpadResponseDTO.getPinpadReadCardResponseDTO().setTrack2(track2);
					this.pinpadResponseDTO.getPinpadReadCardResponseDTO().setAccountNumber(
							getAccountNumber(track2));
					
					/* *********************************************************
					 * busca el nombre
					 **********************************************************/
					String track1 = messageData.substring(ofset01 + 1);
					// 0x5E is the '^' field separator. The name is the text between the first and
					// second '^' of track 1, trimmed. It is stored only when it is not empty.
					String charSombrero = new String(new byte[]{(byte)0x5e});
					
					int offset5e = track1.indexOf(charSombrero);
					
					if (offset5e >= 0) {
						String name = track1.substring(offset5e + 1);
						
						offset5e = name.indexOf(charSombrero);
						if (offset5e >= 0) {
							
							name = name.substring(0, offset5e).trim();
							if (name.length() > 0) {
								this.pinpadResponseDTO.getPinpadReadCardResponseDTO().setPinpadName(name);
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Procesa respuesta del pinpad a mensaje de Autorization (C20).
	 * El caso normal es el OK, ya que si otro no se continua con el flujo, sino que se termina.
	 * @param response mensaje recibido por el pinPad
	 */
	private void processResponseC20(String response) {
		String responseCode = response.substring(4, 6);
		// The confirm DTO is always replaced, even on error, so that the reversal flag can be set
		// on it.
		pinpadResponseDTO.setPinpadConfirmResponseDTO(new PinpadConfirmResponseDTO());
		if (responseCode.equals("00")) {
			obtieneValoresC20(response);
			/***************Sincroniza se tiene o no la venta*********************/
			synchronize2Aprobada();
        } else {
        	logger.info("Mensaje C20 Error Status Mensaje" + responseCode + " FALLA TARJETA CHIP");
	   		setearError(PinpadConstant.ERROR_READ_CHIP);
	     	pinpadResponseDTO.getPinpadConfirmResponseDTO().setReverseForty(true);
        }
	}	
	
	/**
	 * Procesa respuesta del pinpad a mensaje de firma digital (Z20).
	 * @param response mensaje recibido por el pinPad
	 */
	private void processResponseZ20(String response) {
		String responseCode = response.substring(4, 6);
		pinpadResponseDTO.setPinpadSignResponseDTO(new PinpadSignResponseDTO());
		if (responseCode.equals("00")) {
			// The signature bytes start at character 8 and end before the ETX and LRC. The two
			// characters after the status code are not included.
			byte[] sign = response.substring(8, response.length() - 2).getBytes();
			pinpadResponseDTO.getPinpadSignResponseDTO().setSign(sign);
        } else if (responseCode.equals("06")) {
			logger.info("Mensaje Z20 TIME OUT - FALLA FIRMA DGITAL");
	   		setearError(PinpadConstant.ERROR_SIGN_TIME_OUT);
        } else if (responseCode.equals("08")) {
			logger.info("Mensaje Z20 CANCELADO - FALLA FIRMA DGITAL");
	   		setearError(PinpadConstant.ERROR_SIGN_CANCEL);
        } else {
        	logger.info("Mensaje Z20 Error Status Mensaje" + responseCode + " FALLA FIRMA DGITAL");
	   		setearError(PinpadConstant.ERROR_SIGN);
	     }
	}	
	
	/**
	 * Procesa la respuesta al I02 y continua la sincronizacion con el C23.
	 */
	private void processResponseSynchronize2() {
		// The sync chain runs in order: the I02 answer triggers a C23, and the C23 answer triggers
		// the final step.
		synchronize3();
	}
	
	/**
	 * Procesa la respuesta al C23 y continua la sincronizacion.
	 */
	private void processResponseSynchronize3() {
		synchronize4();
		// After an error the POS already has its answer, so this one is not sent.
		if (responseMessage != null) {
			responseType = null;
			responseMessage = null;
		}
	}
	
	/**
	 * Envia mensaje al pinpad para la lectura de tarjeta (C30).
	 */
	private void sendC30() {
		sendType = POSPinpadEMVNotEncryptionAdapter.CMD_C30;
		adapter.sendMessageC30();
		// responseType is cleared after every send, so that a stale type is not seen before the
		// next response.
		responseType = null;
	}	
	
	/**
	 * Envia mensaje C31 al pinpad con el monto.
	 * @param amount monto a pagar
	 */
	private void sendC31(int amount) {
		sendType = POSPinpadEMVNotEncryptionAdapter.CMD_C31;
		adapter.sendMessageC31(amount);
		responseType = null;
	}
	
	/**
	 * Envia mensaje al pinpad para Question the Issuer (C20) 
	 */
	private void sendC20() {
		sendType = POSPinpadEMVNotEncryptionAdapter.CMD_C20;
		adapter.sendMessageC20();
		responseType = null;
	}	

	/**
	 * Envia mensaje al pinpad para finalizar la transacion.
	 */
	private void synchronize2() {
		sendType = POSPinpadEMVNotEncryptionAdapter.CMD_I02;
		// Unlike the other senders, this one leaves responseType as it is. Callers that need it
		// cleared do so themselves.
		adapter.synchronize2();
	}
	
	/**
	 * Termina la transaccion. Se tiene o no la venta.
	 */
	private void synchronize2Aprobada() {
		// TODO Mejorar el manejo de datos globales
		synchronize2();
		responseType = null;
	}
	
	/**
	 * Envia el mensaje de sincronizacion C23.
	 */
	private void synchronize3() {
		// TODO Mejorar el manejo de datos globales 
		sendType = POSPinpadEMVNotEncryptionAdapter.CMD_C23;
		adapter.synchronize3();
		responseType = null;
	}

	/**
	 * Sincroniza con el pinpad para ver si se termina o no la venta.
	 */
	private void synchronize4() {
		adapter.synchronize4();
	}

	/**
	 * Registra el error y sincroniza con el pinpad.
	 */
	protected void setearError(String error) {	
		// Every error also sends an I02, so the pinpad is always told that the transaction is
		// over.
		super.setearError(error);
		synchronize2();
	}

	/**
	 * Extrae los diferentes valores que se reciben al consultar el Arqc. 
	 * @param response	la respuesta de C20
	 */
	private void obtieneValoresC20(String response) {
		int length;
		int index = 6;
		String aux = null;
		// Exactly six fields are read. A shorter response throws from substring.
		for (int i = 0; i < 6; i++) {
			// Para saber siempre cuantas posiciones se deben tomar del mensaje
			length = new Integer(response.substring(index, index + 3)).intValue() * 2;
			aux = response.substring(index + 3, index + 3 + length);
			index = index + 3 + length;
			// Posicion 0 = ARQC
			if (i == 0) {
				pinpadResponseDTO.getPinpadReadCardResponseDTO().setCriptograma(aux);
			}
			// Posicion 4 = CVV
			if (i == 4) {
				pinpadResponseDTO.getPinpadReadCardResponseDTO().setCvv(aux);
			}
		}	
	}	
	
	/**
	 * Obtiene el track2 desde el tag 57, buscandolo despues del tag 5f20
	 * si este esta presente.
	 */
	private byte[] obtieneTrack2Chip(String response) {
		
		byte[] tlv57 = {(byte)0x57};
		String aux = POSUtil.getTLV(tlv57, response);
		
		String strABuscar = new String(new byte[]{(byte)0x5f,0x20});
		int offset = response.indexOf(strABuscar);
		if (offset >= 0) {
			// This value is read as a signed byte and is used as an offset from the start of tag
			// 5F20 to skip forward before searching for tag 57.
			int length = (byte) response.charAt(offset + strABuscar.length());
			String subStringAux = response.substring(offset + length);
			
			strABuscar = new String(new byte[]{(byte)0x57});
			offset = subStringAux.indexOf(strABuscar);
			// Tag 57 is taken only when it is found after the first character of the rest of the
			// response. Otherwise the first tag 57 of the whole response is kept.
			if (offset > 0) {
				
				length = (byte)subStringAux.charAt(offset+strABuscar.length());
				
				aux = subStringAux.substring(offset + strABuscar.length() + 1
								, offset + strABuscar.length() + 1 + length);
			}
		}
		
		// The track is turned into hex text, and the 'D' separator becomes '='. For example, hex
		// "4111D2512" becomes "4111=2512".
		aux = POSUtil.getAscToHex(aux.getBytes()).replace('D', '=');
		
		//truncar si hay una F a la izquierda
		int index = aux.indexOf(0x46);
		if (index >= 0) {
			aux = aux.substring(0, index);
		}
		return aux.getBytes();
	}
	
	/**
	 * Indica si se verifico NIP.
	 */
	private Boolean obtieneNip(String response) {
		
		String cvmResults = POSUtil.getTLV(new byte[]{(byte)0x9f, 0x34}, response);
		
		/*
		 * es necesario ver que en el 9f34 tercer posición hay un 
		 * <02> y que dos posiciones despues del segundo <c2> hay un <00>.
		 */
		char valueAfterSecondC2 = ' ';
		
		String strABuscar = new String(new byte[]{(byte)0xc2});
		int offset = response.indexOf(strABuscar);
		if (offset >= 0) {
			
			int offset2 = response.substring(offset + 1).indexOf(strABuscar);
			if (offset2 >= 0) {
				// This takes the character two places after the second 0xC2 found in the response.
				valueAfterSecondC2 = response.charAt(offset + 1 + offset2 + 2);
			}
		}
		
		// A 9F34 value of three characters or fewer gives FALSE.
		if (cvmResults.length() > 2) {
			char cvmResult = cvmResults.charAt(2);
			
			// Both tests compare raw character values 2 and 0, not the digits '2' and '0'. The NIP
			// counts as verified only when both hold.
			if (cvmResult == 2 && valueAfterSecondC2 == 0) {
				return Boolean.TRUE;
			}
		}
		return Boolean.FALSE;
	}
	
	/**
	 * Obtiene el numero de cuenta del track2.
	 * @param track2 el track2
	 */
	public String getAccountNumber(String track2) {
		// The account number is whatever comes before '='. If there is no '=' at all, or the track
		// starts with '=', the whole track is returned.
		int ind=track2.indexOf("=");
		if (ind > 0 ){
			return track2.substring(0, ind);
		}else {
			return track2;
		}
	}

	public String getCode34() {
		return code34;
	}

	public void setCode34(String code34) {
		this.code34 = code34;
	}

	/**
	 * @return the intentosFallback
	 */
	public int getIntentosFallback() {
		return intentosFallback;
	}

	/**
	 * @param intentosFallback the intentosFallback to set
	 */
	public void setIntentosFallback(int intentosFallback) {
		this.intentosFallback = intentosFallback;
	}

}
