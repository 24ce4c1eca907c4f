/*
 * Builds and sends the byte frames for a pinpad's synchronization steps and its C30, C31, C34 and
 * C20 commands, handing I/O to sendMessageWithThread and the checksum to calculateLrc from the
 * parent class. Each command starts from its ASCII code and appends a payload; C30, C31 and C34
 * prefix it with a two-byte length from obtieneHeaderLongitud. agregaExtremos wraps the whole
 * frame. Arrays are joined with concatenarBytes, which returns a new array each time, so every
 * step reassigns its local. The welcome and NIP status texts come from the property map given to
 * the constructor.
 */
package com.norvimex.pinpadConnector.adapter.bancomer;

import com.norvimex.bridge.bcore.core.exceptions.BcException;
import com.norvimex.pinpadConnector.adapter.POSPinpadAdapter;
import com.norvimex.vtol.direct.entities.Pack;
import com.norvimex.vtol.direct.util.EncodingUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.apache.log4j.Logger;

public abstract class POSPinpadEMVBancomerAdapterSynchronize extends POSPinpadAdapter implements IPOSPinpadEMVBancomerAdapter{
	
	protected static Logger  	logger					 			= Logger.getLogger(POSPinpadEMVBancomerAdapterSynchronize.class);
	protected static final String EMV_CMD_72 						= "72";
	protected static final String EMV_CMD_Z2 						= "Z2";
	private static final String EMV_CMD_I02 						= "I02";
	private static final String EMV_CMD_C23 						= "C23";
	private static final String EMV_CMD_C30 						= "C30";
	private static final String EMV_CMD_C31 						= "C31";
	private static final String EMV_CMD_C34 						= "C34";
	private static final String EMV_CMD_C20 						= "C20";
	
	/**
	 * Starts empty but is overwritten from the map whenever a map is given, even when its key is
	 * absent.
	 */
	protected String welcomeMessage									= "";
	protected String statusNIPOK									= "";
	protected String statusNIPERR									= "";

	public POSPinpadEMVBancomerAdapterSynchronize(Map prop) {
		super(prop);
		
		if(this.properties != null){
			
			this.welcomeMessage = (String) this.properties.get("pinpad.welcomeMessage");
			this.statusNIPOK = (String) this.properties.get("pinpad.statusNIPOK");
			this.statusNIPERR = (String) this.properties.get("pinpad.statusNIPERR");
			
			// Only the two NIP texts fall back to built-in defaults when their keys are missing.
			if(this.statusNIPOK == null){
				this.statusNIPOK = "NIP ACTIVO";
			}
			
			if(this.statusNIPERR == null){
				this.statusNIPERR = "NIP NO EXITOSO";
			}
		}
	}
	
	/**
	 * Sends three frames in a fixed order: the lone byte 5, the framed 72 command, then the framed
	 * Z2 command carrying the welcome text after a 0x1a separator.
	 */
	public void synchronize1(){
		logger.debug("send synchronize1");
		
		byte []bytesSend	= null;
		
		bytesSend = new byte[1];
		
		// This byte goes out without agregaExtremos, so it carries no STX, ETX or LRC.
		bytesSend[0] = 5;
		sendMessageWithThread(bytesSend,false,true);
		
		bytesSend = EncodingUtils.getBytesIso8859(EMV_CMD_72);
		
		bytesSend = agregaExtremos(bytesSend);
		
		sendMessageWithThread(bytesSend,false);
		
		bytesSend = EncodingUtils.getBytesIso8859(EMV_CMD_Z2);
		
		byte[] separador = new byte[1];
		
		separador[0] = (byte) 0x1a;
		
		bytesSend = concatenarBytes(bytesSend,separador);
		
		bytesSend = concatenarBytes(bytesSend,EncodingUtils.getBytesIso8859(this.welcomeMessage));
		
		bytesSend = agregaExtremos(bytesSend);
		
		sendMessageWithThread(bytesSend,false);
    }
	
	/**
	 * Begins like synchronize1 with byte 5 and the 72 frame, then sends I02, the only frame here
	 * that passes true as the second flag.
	 */
	public void synchronize2(){
		logger.debug("send synchronize2");
		
		byte []bytesSend	= null;
		
		bytesSend = new byte[1];
		
		bytesSend[0] = 5;
		
		sendMessageWithThread(bytesSend,false,true);
		
		bytesSend = EncodingUtils.getBytesIso8859(EMV_CMD_72);
		
		bytesSend = agregaExtremos(bytesSend);
		
		sendMessageWithThread(bytesSend,false);
		
		bytesSend = EncodingUtils.getBytesIso8859(EMV_CMD_I02);
		
		bytesSend = agregaExtremos(bytesSend);
		
		sendMessageWithThread(bytesSend,true);
    }
	
	public void synchronize3(){
		logger.debug("send synchronize3");
		
		byte []bytesSend	= null;
		
		bytesSend = EncodingUtils.getBytesIso8859(EMV_CMD_C23);
		
		bytesSend = agregaExtremos(bytesSend);
		
		sendMessageWithThread(bytesSend,true,true);
    }
	
	/**
	 * Sends the same Z2 welcome frame as the last step of synchronize1, by itself and with true as
	 * the third flag.
	 */
	public void synchronize4(){
		logger.debug("send synchronize4");
		
		byte []bytesSend	= null;
		
		bytesSend = EncodingUtils.getBytesIso8859(EMV_CMD_Z2);
		
		byte[] separador = new byte[1];
		
		separador[0] = (byte) 0x1a;
		
		bytesSend = concatenarBytes(bytesSend,separador);
		
		bytesSend = concatenarBytes(bytesSend,EncodingUtils.getBytesIso8859(this.welcomeMessage));
		
		bytesSend = agregaExtremos(bytesSend);
		
		sendMessageWithThread(bytesSend,false,true);
    }

	/**
	 * Payload is six fixed bytes, then c1 03 and the Pack-written yyMMdd date, then c1 03 and the
	 * HHmmss time.
	 */
	public void sendMessageC30() {
		
		logger.debug("send sendMessageC30");
		
		byte []bytesSend	= null;
		byte[] datos 		= null;
		
		byte[] inicio = {(byte) 0xc1, 0x01, 0x00, (byte) 0xc1, 0x01, 0x01};
		byte[] separador = {(byte) 0xc1, 0x03};
		
		// Both fields are read from one Date, so date and time cannot fall on either side of
		// midnight.
		Date date = new Date();
		SimpleDateFormat sdf = null;
		
		sdf = new SimpleDateFormat("yyMMdd");
		byte[] fechaInicio = new Pack(sdf.format(date)).writeValue();
		
		sdf = new SimpleDateFormat("HHmmss");
		byte[] horaInicio = new Pack(sdf.format(date)).writeValue();
		
		datos = inicio;
		datos = concatenarBytes(datos, separador);
		datos = concatenarBytes(datos, fechaInicio);
		datos = concatenarBytes(datos, separador);
		datos = concatenarBytes(datos, horaInicio);
		
		// The length covers only the payload, not the C30 code; for example, a 16-byte payload
		// gets 0x00 0x10.
		datos = concatenarBytes(obtieneHeaderLongitud(datos.length), datos);
		bytesSend = EncodingUtils.getBytesIso8859(EMV_CMD_C30);
		
		bytesSend = concatenarBytes(bytesSend, datos);
		bytesSend = agregaExtremos(bytesSend);
		
		sendMessageWithThread(bytesSend,true, false);
	}

	public void sendMessageC31(int amount) {

		logger.debug("send sendMessageC31 - amount:" + amount);
		
		byte []bytesSend	= null;
		byte[] datos 		= null;
		
		byte[] separador = {(byte) 0xc1, 0x01, 0x00};
		byte[] separador1 = {(byte) 0xc1, 0x01, 0x01};
		// The 0xe1 length byte below is taken from this array's length, now 42 (0x2A), so editing
		// the list keeps it right while it stays at 255 bytes or under.
		byte[] tlvData1 = {(byte) 0x9f, 0x39, (byte) 0x5f, 0x34, (byte) 0x8a, 
				  					(byte) 0x5f, 0x2a, (byte) 0x82, (byte) 0x84, (byte) 0x95, 
				  					(byte) 0x9a, (byte) 0x9c, (byte) 0x9f, 0x02, (byte) 0x9f, 
				  					0x03, (byte) 0x9f, 0x09, (byte) 0x9f, 0x10, 
				  					(byte) 0x9f, 0x1a, (byte) 0x9f, 0x1e, (byte) 0x9f, 0x26, 
				  					(byte) 0x9f, 0x27, (byte) 0x9f, 0x33, (byte) 0x9f, 0x34,
				  					(byte) 0x9f, 0x35, (byte) 0x9f, 0x36, (byte) 0x9f, 0x37,
				  					(byte) 0x9f, 0x41, (byte) 0x9f, 0x53};

		datos = separador1;
		datos = concatenarBytes(datos, new byte[]{(byte) 0xc1, 0x04});
		datos = concatenarBytes(datos, obtieneImporte(amount));
		
		datos = concatenarBytes(datos, new byte[]{(byte) 0xc1, 0x04, 0x00, 0x00, 0x00, 0x00});
		datos = concatenarBytes(datos, new byte[]{(byte) 0xc1, 0x02, 0x04, (byte) 0x84});
		
		// Three identical c1 01 00 fields follow in a row; their count is part of the layout.
		datos = concatenarBytes(datos, separador);
		datos = concatenarBytes(datos, separador);
		datos = concatenarBytes(datos, separador);
		
		datos = concatenarBytes(datos, new byte[]{(byte) 0xe1, (byte) tlvData1.length});
		datos = concatenarBytes(datos, tlvData1);
		// Closes the payload with empty c1 and e1 fields before the length header is added.
		datos = concatenarBytes(datos, new byte[]{(byte) 0xc1, 0x0, (byte) 0xe1, 0x0});
		
		datos = concatenarBytes(obtieneHeaderLongitud(datos.length), datos);
		
		bytesSend = EncodingUtils.getBytesIso8859(EMV_CMD_C31);
		
		bytesSend = concatenarBytes(bytesSend, datos);
		bytesSend = agregaExtremos(bytesSend);
		
		sendMessageWithThread(bytesSend,true, true);
	}

	/**
	 * Builds tag, one-byte length, value fields: 0x89 authorization, 0x8a code, 0x91 tlv, 0x9A
	 * date, 0x9F21 time. Each length comes from the string's character count, so a null argument
	 * throws NullPointerException.
	 */
	public void sendMessageC34(int status, String authorization, String code, String tlv) {

		logger.debug("send sendMessageC34 - status:" + status + 
					" authorization:" + authorization + " code:" + code + " tlv:" + tlv);
		
		byte []bytesSend	= null;
		byte[] datos 		= null;
		byte[] datos_c1 		= null;
		
		datos = new byte[]{(byte)0x89, (byte) authorization.length()}; 
		datos = concatenarBytes(datos, EncodingUtils.getBytesIso8859(authorization));
		datos = concatenarBytes(datos, new byte[]{(byte) 0x8a, (byte) code.length()});
		datos = concatenarBytes(datos, EncodingUtils.getBytesIso8859(code));
		datos = concatenarBytes(datos, new byte[]{(byte) 0x91, (byte) tlv.length()});
		datos = concatenarBytes(datos, EncodingUtils.getBytesIso8859(tlv));
		
		Date date = new Date();
		SimpleDateFormat sdf = null;
		
		sdf = new SimpleDateFormat("yyMMdd");
		byte[] fechaInicio = new Pack(sdf.format(date)).writeValue();
		
		datos = concatenarBytes(datos, new byte[]{(byte) 0x9A, (byte) fechaInicio.length});
		datos = concatenarBytes(datos, fechaInicio);
		
		sdf = new SimpleDateFormat("HHmmss");
		byte[] horaInicio = new Pack(sdf.format(date)).writeValue();
		
		datos = concatenarBytes(datos, new byte[]{(byte) 0x9F, 0x21, (byte) horaInicio.length});
		datos = concatenarBytes(datos, horaInicio);
		
		// status is cut to its low byte; the 0xe1 block length is one byte, so datos must stay
		// at 255 bytes or under or the length wraps.
		datos_c1 = new byte[]{(byte) 0xc1, 0x01, (byte) status, (byte) 0xe1};
		datos_c1 = concatenarBytes(datos_c1, new byte[]{(byte) datos.length});
	    		
		datos_c1 = concatenarBytes(datos_c1, datos);
		
		// This header counts the c1 status field and e1 block together, unlike the e1 length byte,
		// which counts only datos.
		datos_c1 = concatenarBytes(obtieneHeaderLongitud(datos_c1.length), datos_c1);
		
		bytesSend = EncodingUtils.getBytesIso8859(EMV_CMD_C34);
		
		bytesSend = concatenarBytes(bytesSend, datos_c1);
		bytesSend = agregaExtremos(bytesSend);
		
		sendMessageWithThread(bytesSend,true, true);
	}

	/**
	 * Unlike C30, C31 and C34, the payload is fixed ASCII text with no two-byte length header.
	 */
	public void sendMessageC20() {
		
		logger.debug("send sendMessageC20");
		
		byte []bytesSend	= null;
		String datos 		= null;
		
		datos = "069F269F279F3695009F349F10";
		
		bytesSend = EncodingUtils.getBytesIso8859(EMV_CMD_C20);
		
		bytesSend = concatenarBytes(bytesSend, EncodingUtils.getBytesIso8859(datos));
		
		bytesSend = agregaExtremos(bytesSend);
		
		sendMessageWithThread(bytesSend,true, true);
	}

	/** Frames the data as STX + data + ETX followed by the LRC byte. */
	protected byte[] agregaExtremos(byte[] data){
		
		byte []inicio 		= null;
		byte []fin 			= null;
		
		inicio = new byte[1];
		inicio[0] = 0x02;
		
		fin = new byte[1];
		fin[0] = 0x03;
		
		data = concatenarBytes(inicio,data);
		data = concatenarBytes(data,fin);
		// The LRC is computed over an array that already holds STX and ETX, so both markers count
		// toward it.
		data = concatenarBytes(data,new byte[]{calculateLrc(data)});
		
		return data;
	}

	/**
	 * Splits a length into big-endian high and low bytes; for example, 300 gives 0x01 0x2C.
	 * Lengths of 65536 or more lose their upper bits.
	 */
	protected byte[] obtieneHeaderLongitud(int longitud){
		
		byte []longitudByte 	= null;
		
		longitudByte = new byte[2];
		
		longitudByte[0] = (byte) (longitud / 256);
		longitudByte[1] = (byte) (longitud % 256);
		
		return longitudByte;
	}
	
	/**
	 * Splits an amount into four big-endian bytes by division and remainder; for non-negative
	 * values this matches the int's bytes, for example 1500 gives 00 00 05 DC.
	 */
	protected byte[] obtieneImporte(int amount){
		
		byte []importeByte 	= null;
		
		importeByte = new byte[4];
		
		importeByte[0] = (byte) (amount / 16777216 % 256);
		importeByte[1] = (byte) (amount / 65536 % 256);
		importeByte[2] = (byte) (amount / 256 % 256);
		importeByte[3] = (byte) (amount % 256);
		
		return importeByte;
	}
	
	/**
	 * Returns a new array holding matriz1 followed by matriz2 and leaves both inputs unchanged; a
	 * null argument throws NullPointerException.
	 */
	protected byte[] concatenarBytes(byte[] matriz1, byte[] matriz2){
		
		byte []matrizFinal 		= null;
		
		matrizFinal = new byte[matriz1.length + matriz2.length];
		
		for(int i = 0;i < matriz1.length;i++)
			matrizFinal[i] = matriz1[i];
		
		for(int i = 0;i < matriz2.length;i++)
			matrizFinal[matriz1.length + i] = matriz2[i];
		
		return matrizFinal;
	}
	
	/**
	 * An interrupt is printed and swallowed, so the caller is not told that the pause ended early.
	 */
	protected void serialSleep(int time){
		
		try{
			Thread.sleep(time);
		}catch(InterruptedException iE){
			iE.printStackTrace();
		}			
	}

	/**
	 * Always throws BcException with code 0; callers must use the specific send methods.
	 */
	public void generalMessage(Map parameters) {
		throw new BcException("generalMessage no implementado.", 0);
	}
	
	/**
	 * Keeps only the low eight bits; for example, 300 becomes 0x2C.
	 */
	protected byte[] obtieneLongitud(int longitud){
		
		byte []longitudByte 	= null;
		
		longitudByte = new byte[1];
		
		longitudByte[0] = (byte) longitud;
		
		return longitudByte;
	}
}
