/*
 * Builds the byte commands for a pinpad and passes each one to the inherited
 * sendMessageWithThread. Most builders follow the same steps: the ASCII command code, then a
 * payload that usually has a two-byte length header in front, then the whole message goes through
 * agregaExtremos and is sent. State shared across the builders is welcomeMessage, read once from
 * configuration, and the inherited TIMEOUT_MILISECONDS, which sets the timeout field of the C30
 * and Z20 commands. The synchronize steps and the C30, C31, C34, C20 and Z20 builders are
 * protected, so subclasses choose the order in which they run.
 */
package com.norvimex.pinpadConnector.adapter.paradox;

import com.norvimex.pinpadConnector.adapter.POSPinpadAdapter;
import com.norvimex.pinpadConnector.dto.PinpadSignDTO;
import com.norvimex.vtol.direct.entities.Pack;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public abstract class POSPinpadEMVNotEncryptionAdapter extends POSPinpadAdapter{

	/**
	 * Starts out empty so the Z2 messages can append it without a null check, and it is replaced
	 * only when the configuration holds the property.
	 */
	protected String welcomeMessage = "";
	public static final String CMD_72 = "72";
	public static final String CMD_Z2 = "Z2";
	public static final String CMD_I02 = "I02";
	public static final String CMD_C23 = "C23";
	public static final String CMD_C30 = "C30";
	public static final String CMD_C31 = "C31";
	public static final String CMD_C33 = "C33";
	public static final String CMD_C34 = "C34";
	public static final String CMD_C20 = "C20";
	public static final String CMD_Z20 = "Z20";
	
	public POSPinpadEMVNotEncryptionAdapter(Map config) {
		// The superclass is handed the config first and supplies properties, which this
		// constructor then reads; a null properties map or a missing key keeps the empty default.
		super(config);
		if(properties!=null && properties.get("pinpad.welcomeMessage")!=null){
			this.welcomeMessage = (String)properties.get("pinpad.welcomeMessage");
		}
	}
	
	protected void synchronize1(){
		logger.debug("send synchronize1");
		byte[] message = null;
		
		// The single byte 0x05 is sent on its own before the framed commands and, unlike them, is
		// not passed through agregaExtremos.
		message = new byte[]{0x05};
		sendMessageWithThread(message,false,true);

		message = CMD_72.getBytes();
		message = agregaExtremos(message);
		sendMessageWithThread(message,false);

		// The Z2 payload is the command code, the byte 0x1A, then the welcome text, all framed
		// together; with an empty welcome message the frame holds only Z2 and 0x1A.
		message = CMD_Z2.getBytes();
		message = concatenarBytes(message,new byte[]{0x1A});
		// welcomeMessage comes from configuration; if the property is missing, the constructor
		// leaves it empty.
		message = concatenarBytes(message, welcomeMessage.getBytes()); 
		message = agregaExtremos(message);
		sendMessageWithThread(message,false);
		
	}

	/**
	 * Opens like synchronize1 but ends with I02 instead of Z2, and in this method only the I02
	 * send sets the second flag to true.
	 */
	protected void synchronize2(){
		logger.debug("send synchronize2");
		byte[] message = null;
		
		message = new byte[]{0x05};
		sendMessageWithThread(message,false,true);

		message = CMD_72.getBytes();
		message = agregaExtremos(message);
		sendMessageWithThread(message,false);
		
		message = CMD_I02.getBytes();
		message = agregaExtremos(message);
		sendMessageWithThread(message,true);
	}

	protected void synchronize3(){
		logger.debug("send synchronize3");
		byte[] message = null;
		
		message = CMD_C23.getBytes();
		message = agregaExtremos(message);
		sendMessageWithThread(message,true,true);
	}
	
	/**
	 * Repeats only the Z2 step of synchronize1, without the leading 0x05 byte and the 72 command.
	 */
	protected void synchronize4(){
		logger.debug("send synchronize4");
		byte[] message = null;
		
		message = CMD_Z2.getBytes();
		message = concatenarBytes(message,new byte[]{0x1A});
		message = concatenarBytes(message, welcomeMessage.getBytes()); 
		message = agregaExtremos(message);
		sendMessageWithThread(message,false,true);
	}
	
    /**
     * Passes a null amount, so the C30 payload has no amount field.
     */
    protected void sendMessageC30(){
    	sendMessageC30(null);
    }
	
    protected void sendMessageC30(String amount){
		logger.debug("send sendMessageC30");
		byte[] message = null;
    	byte[] messageData = null;
		
    	// Default opening used when the timeout is outside the accepted range; the in-range case
    	// keeps the same trailing C1 01 01.
    	byte[] inicio = {(byte)0xC1,0x01,0x00,(byte)0xC1,0x01,0x01};
		byte[] separador = {(byte)0xC1,0x03};
		int to = 0;
		// Both bounds are exclusive: 30000 ms gives 30 seconds, packed by Pack between the two
		// prefixes, while 1000 or 99000 keep the default.
		if(TIMEOUT_MILISECONDS>1000 && TIMEOUT_MILISECONDS<99000){
			to = TIMEOUT_MILISECONDS/1000;
			inicio = new byte[]{(byte)0xC1,0x01};
			inicio = concatenarBytes(inicio,new Pack(to).writeValue());
			inicio = concatenarBytes(inicio,new byte[]{(byte)0xC1,0x01,0x01});
		}
		
		// A single Date feeds both the date and the time fields, so they always describe the same
		// instant.
		Date date = new Date();
    	SimpleDateFormat formato = null;
    	formato = new SimpleDateFormat("yyMMdd"); 
    	byte[] fecha = new Pack(formato.format(date)).writeValue();

    	formato = new SimpleDateFormat("HHmmss"); 
    	byte[] hora = new Pack(formato.format(date)).writeValue();
    	
    	messageData = inicio;
    	messageData = concatenarBytes(messageData,separador);
    	messageData = concatenarBytes(messageData,fecha);
    	messageData = concatenarBytes(messageData,separador);
    	messageData = concatenarBytes(messageData,hora);
    	// A null or empty amount leaves the field out; "1500" adds C1 04 followed by 00 00 05 DC.
    	// If parsing fails the error is logged, nothing is appended and the message is still sent
    	// without an amount.
    	if(amount!=null && !amount.equals("")){
	    	try {
				int amountInt = Integer.valueOf(amount).intValue();
		    	messageData = concatenarBytes(messageData,new byte[]{(byte)0xC1,0x04});
		    	messageData = concatenarBytes(messageData,obtieneImporte(amountInt));
			} catch (Exception e) {
				logger.error("Error convirtiendo monto: "+e,e);
			}
    	}
    	// The header counts only the payload, not the command code, and is computed last so that
    	// it includes the optional amount.
    	messageData = concatenarBytes(obtieneHeaderLongitud(messageData.length),messageData);
    	
    	message = CMD_C30.getBytes();
    	message = concatenarBytes(message, messageData); 
    	message = agregaExtremos(message);
		sendMessageWithThread(message,true,false);
    }

    protected void sendMessageC31(int amount){
		logger.debug("send sendMessageC31 - amount:"+amount);
		byte[] message = null;
    	byte[] messageData = null;
		
		byte[] separador1 = {(byte)0xC1,0x01,0x00};
		byte[] separador2 = {(byte)0xC1,0x01,0x01};
		// The one-byte length written in front of this list is objetos.length (42 now), so the
		// list must stay within 255 bytes.
		byte[] objetos = {(byte)0x9F,0x39,0x5F,0x34,(byte)0x8A,0x5F,0x2A,(byte)0x82,(byte)0x84,(byte)0x95,(byte)0x9A,(byte)0x9C,(byte)0x9F,0x02,(byte)0x9F,0x03,(byte)0x9F,0x09,(byte)0x9F,0x10,(byte)0x9F,0x1A,(byte)0x9F,0x1E,(byte)0x9F,0x26,(byte)0x9F,0x27,(byte)0x9F,0x33,(byte)0x9F,0x34,(byte)0x9F,0x35,(byte)0x9F,0x36,(byte)0x9F,0x37,(byte)0x9F,0x41,(byte)0x9F,0x53};
		messageData = separador2;
    	messageData = concatenarBytes(messageData,new byte[]{(byte)0xC1,0x04});
    	// The amount goes out as four big-endian bytes after its C1 04 marker, just as in C30.
    	messageData = concatenarBytes(messageData,obtieneImporte(amount));
    	messageData = concatenarBytes(messageData,new byte[]{(byte)0xC1,0x04,0x00,0x00,0x00,0x00});
    	messageData = concatenarBytes(messageData,new byte[]{(byte)0xC1,0x02,0x04,(byte)0x84});
    	messageData = concatenarBytes(messageData,separador1);
    	messageData = concatenarBytes(messageData,separador1);
    	messageData = concatenarBytes(messageData,separador1);
	    messageData = concatenarBytes(messageData,new byte[]{(byte)0xE1,(byte)objetos.length});
    	messageData = concatenarBytes(messageData,objetos);
    	messageData = concatenarBytes(messageData,new byte[]{(byte)0xC1,0x00,(byte)0xE1,0x00});

    	messageData = concatenarBytes(obtieneHeaderLongitud(messageData.length),messageData);

    	message = CMD_C31.getBytes();
    	message = concatenarBytes(message, messageData); 
    	message = agregaExtremos(message);
		sendMessageWithThread(message,true,true);
    }

    /**
     * The payload is nested: the inner section is tag, length, value entries, and the outer
     * section is C1 01 status E1 followed by the inner section's length. Every length here is a
     * single byte, so each field and the whole inner section must fit in 255 bytes. A null
     * authorization or code throws NullPointerException, while a null tlv becomes empty with
     * length 0.
     */
    protected void sendMessageC34(int status,String authorization,String code,String tlv){
		logger.debug("send sendMessageC34 - status:"+status+" authorization:"+authorization+" code:"+code+" tlv:"+tlv);
		byte[] message = null;
    	byte[] messageData = null;
    	byte[] messageData2 = null;
		
    	//Seccion 3
		messageData = new byte[]{(byte)0x89,(byte)authorization.length()};
		messageData = concatenarBytes(messageData,authorization.getBytes());
		messageData = concatenarBytes(messageData,new byte[]{(byte)0x8A,(byte)code.length()});
		messageData = concatenarBytes(messageData,code.getBytes());
		if(tlv==null){
			tlv="";
		}
		messageData = concatenarBytes(messageData,new byte[]{(byte)0x91,(byte)tlv.length()});	
		messageData = concatenarBytes(messageData,tlv.getBytes());	
		Date date = new Date();
    	SimpleDateFormat formato = null;
    	formato = new SimpleDateFormat("yyMMdd"); 
    	byte[] fecha = new Pack(formato.format(date)).writeValue();
		// The date and time lengths come from the packed arrays, not from the formatted strings.
		messageData = concatenarBytes(messageData,new byte[]{(byte)0x9A,(byte)fecha.length});	
		messageData = concatenarBytes(messageData,fecha);
		formato = new SimpleDateFormat("HHmmss"); 
    	byte[] hora = new Pack(formato.format(date)).writeValue();
		messageData = concatenarBytes(messageData,new byte[]{(byte)0x9F,0x21,(byte)hora.length});	
		messageData = concatenarBytes(messageData,hora);
		
		//Seccion 2
		messageData2 = new byte[]{(byte)0xC1,0x01,(byte)status,(byte)0xE1};
		// The inner section's length is written as one byte directly after E1.
		messageData2 = concatenarBytes(messageData2,new byte[]{(byte)messageData.length});
		messageData2 = concatenarBytes(messageData2,messageData);
		// The two-byte header covers the whole outer section, status byte included.
		messageData2 = concatenarBytes(obtieneHeaderLongitud(messageData2.length),messageData2);
		
    	message = CMD_C34.getBytes();
    	message = concatenarBytes(message, messageData2); 
    	message = agregaExtremos(message);
		sendMessageWithThread(message,true,true);
    }

    protected void sendMessageC20(){
		logger.debug("send sendMessageC20");
		byte[] message = null;
		// A fixed ASCII payload is appended with no length header, unlike the other payload
		// commands.
		String messageData = "069F269F279F3695009F349F10";

    	message = CMD_C20.getBytes();
    	message = concatenarBytes(message, messageData.getBytes()); 
    	message = agregaExtremos(message);
		sendMessageWithThread(message,true,true);
    }

    protected void sendSign(PinpadSignDTO signDTO){
		logger.debug("send sendMessage Z20");
		byte[] message = null;
		
		message = CMD_Z20.getBytes();		
		// The timeout field is built like the opening of C30: C1 01 00 by default, or C1 01 plus
		// the packed seconds when TIMEOUT_MILISECONDS is strictly between 1000 and 99000.
		byte[] timeout = {(byte)0xC1,0x01,0x00};
		int to = 0;
		if(TIMEOUT_MILISECONDS>1000 && TIMEOUT_MILISECONDS<99000){
			to = TIMEOUT_MILISECONDS/1000;
			timeout = new byte[]{(byte)0xC1,0x01};
			timeout = concatenarBytes(timeout,new Pack(to).writeValue());
		}
     	
		// The order is command code, then a length header that counts only the timeout block, then
		// the block itself.
		message = concatenarBytes(message, obtieneHeaderLongitud(timeout.length));
		message = concatenarBytes(message, timeout); 
    	message = agregaExtremos(message);
		sendMessageWithThread(message,true,false);
    }
    
	/**
	 * Returns a new array holding data1 then data2, and neither input is changed; a null argument
	 * throws NullPointerException.
	 */
	protected byte[] concatenarBytes(byte[]data1, byte[]data2){
		byte[] result = new byte[data1.length+data2.length];
		for(int i=0;i<data1.length;i++){
			result[i] = data1[i];
		}
		for(int i=0;i<data2.length;i++){
			result[data1.length+i] = data2[i];
		}
		return result;
	}

    /**
     * Big-endian two-byte length: 300 gives 01 2C. Values above 65535 lose their high bits.
     */
    protected byte[] obtieneHeaderLongitud(int length){
		byte[] header = new byte[2];
		header[0] = (byte)(length/256);
		header[1] = (byte)(length%256);
		return header;
    }

    /**
     * Big-endian four-byte amount: 1500 gives 00 00 05 DC.
     */
    protected byte[] obtieneImporte(int amount){
		byte[] importeByte = new byte[4];
		importeByte[0] = (byte)(((amount/16777216))%256);
		importeByte[1] = (byte)(((amount/65536))%256);
		importeByte[2] = (byte)(((amount/256))%256);
		importeByte[3] = (byte)(((amount))%256);
		return importeByte;
    }
}
