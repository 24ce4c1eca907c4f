/*
 * Drives a pinpad over a serial link by sending framed messages and reporting every outcome as a
 * ControllerResponseEvent through the abstract sendDeviceEvent. The constructor reads config keys
 * to choose the port implementation, the timeouts and the mode. Open, send and close requests
 * either run inline under a lock on mQueue when pinpad.synchronized is true, or are queued for one
 * background worker thread. writeMessage does each exchange: it writes, reads ACK, EOT and NAK
 * bytes and data, resends on NAK, joins chunked Z20 replies, and stops once
 * validateCompleteMessage finds an ETX whose LRC matches the last byte.
 */
package com.norvimex.pinpadConnector.adapter;

import com.norvimex.vtol.direct.adapter.IPOSSerial;
import com.norvimex.vtol.direct.adapter.POSAdapterManager4690;
import com.norvimex.vtol.direct.adapter.POSSerialAdapter;
import com.norvimex.vtol.direct.adapter.POSSerialAdapterRXTX;
import com.norvimex.vtol.direct.entities.ControllerResponseEvent;
import com.norvimex.vtol.direct.entities.MessageQueue;
import com.norvimex.vtol.direct.util.EncodingUtils;
import com.norvimex.vtol.direct.util.POSUtil;
import com.norvimex.vtol.direct.util.Utils4690;

import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public abstract class POSPinpadAdapter implements IPOSPinpadAdapter {
	protected static Logger logger = Logger.getLogger(POSPinpadAdapter.class);

	private boolean validateCTS = false;
	
	/**
	 * Static, so a positive pinpad.timeOut in any instance's config changes the writeMessage
	 * timeout of every instance created afterwards in the JVM.
	 */
	protected static int   TIMEOUT_MILISECONDS = 30000;
	protected int   		  timeoutSign = 30000;
	
	private static final String OPEN = "OPEN";
	private static final String SEND = "SEND";
	private static final String CLOSE= "CLOSE";
	
	public static final String EMV_EOT_CMD = "EMV_EOT";
	public static final String EMV_ACK_CMD = "EMV_ACK";
	public static final String EMV_NAK_CMD =  "EMV_NAK";
	public static final String EMV_CTS_CMD =  "EMV_CTS";
	/**
	 * Number of NAK replies tolerated in one exchange; the count is restored to this value after
	 * any data or EOT.
	 */
	private static final int reintentosNAK = 5;
	
	private boolean open = false;
	private Thread               sendMessageThread;
	
	private MessageQueue         mQueue=new MessageQueue();
	private ProcessControl       control=new ProcessControl();
	/**
	 * Volatile because the caller's thread sets it while writeMessage runs on another thread; when
	 * true, writeMessage returns at its next loop pass and the worker skips queued messages that
	 * lack cancelOtherMessages.
	 */
	private volatile boolean     cancelMessages=false;
	
	protected Map properties=null;
	protected IPOSSerial adapter;
	protected boolean isSynchronized;
	
  /**
   * Config values must be Strings; a non-numeric timeout value makes Integer.valueOf throw,
   * aborting construction.
   */
  public POSPinpadAdapter(Map config) {
	  this.properties = config;
	  
	  boolean useManager = false;
	  String aux = (String)properties.get("pinpad.useManager");
	  if (aux!=null && aux.equals("true"))
		  useManager = true;
	  
	  // The manager adapter is used on OS 4690 or when pinpad.useManager is exactly "true";
	  // otherwise the RXTX serial adapter is used.
	  if (Utils4690.runsInOS4690() || useManager)
		  adapter = new POSAdapterManager4690(config,"pinpad");
	  else
		  adapter = new POSSerialAdapterRXTX(config);

		int timeoutMilisecondsOpen = 30000;
		int timeoutMilisecondsRead = 100;
		int timeoutMilisecondsWrite = 100;
		String timeoutAux = (String)properties.get("pinpad.timeoutMilisecondsOpen");
		if (timeoutAux!=null)
			timeoutMilisecondsOpen = Integer.valueOf(timeoutAux);
		timeoutAux = (String)properties.get("pinpad.timeoutMilisecondsRead");
		if (timeoutAux!=null)
			timeoutMilisecondsRead = Integer.valueOf(timeoutAux);
		timeoutAux = (String)properties.get("pinpad.timeoutMilisecondsWrite");
		if (timeoutAux!=null)
			timeoutMilisecondsWrite = Integer.valueOf(timeoutAux);
		
		adapter.setTimeoutMiliseconds(timeoutMilisecondsOpen, timeoutMilisecondsRead, timeoutMilisecondsWrite);
		
		
	  String validateConex = (String)this.properties.get("pinpad.validateCTS");
	  if (validateConex!=null && validateConex.equalsIgnoreCase("true"))
	  	validateCTS = true;
	  	
	  String timeout = (String)properties.get("pinpad.timeOut");
	  // Only a positive number replaces the current static value; empty, zero or negative values
	  // leave it unchanged.
	  if (timeout!=null && !timeout.equals("") && Integer.valueOf(timeout)>0)
			TIMEOUT_MILISECONDS = Integer.valueOf(timeout);

	  String value = (String)this.properties.get("pinpad.synchronized");
	  if (value!=null && !value.equals("")) {
	  	try {
	  		// Boolean.valueOf yields true only for "true" in any case, so any other text leaves
	  		// the mode asynchronous.
	  		isSynchronized = Boolean.valueOf(value);
	  	} catch (Exception e) {};
	  }	  
	  
	  String timeoutSign = (String)properties.get("pinpad.timeOut.sign");
		if (timeoutSign!=null && !timeoutSign.equals("") && Integer.valueOf(timeoutSign)>0)
			this.timeoutSign = Integer.valueOf(timeoutSign);
		
	}

	/**
	 * Returns true regardless of outcome: in asynchronous mode the open happens later and a
	 * failure arrives as an EMV_ERROR event, and in synchronized mode the result of openSerialNow
	 * is dropped.
	 */
	public boolean openSerial() {
		openWithThread();
		return true;
	}

	public void closeSerial(){
		closeWithThread();
	}

	public boolean openSerialNow() {
		// Closing first means a reopen always starts from a fresh port; the open flag then takes
		// the adapter's result, and a thrown error is logged and counts as false.
		closeSerialNow();
		
		boolean ok = false;
		
		try {
			ok = adapter.openSerial();
		} catch (Throwable e) {
			logger.error("Error open:"+e, e);
		}
		setOpen(ok);

		return open;
	}

	public void closeSerialNow(){
		logger.debug("closeSerialNow - isopen?:"+open);
		if (open) {
			try {
				adapter.closeSerial();
			} catch (Throwable e) {
				logger.error("Error close:"+e, e);
			}
			setOpen(false);
		}
	}	
	
	protected void sendMessageWithThread(byte[] messageToSend, boolean waitData) {
		sendMessageWithThread(messageToSend,  waitData, false);
	}
	
	private void processThread(SendMessageProcess sendMessageProcess ) {
	    	// The worker is started only once; later SendMessageProcess objects have already
	    	// pushed their request onto the shared queue and signalled control in their
	    	// constructor, so the first worker drains them.
	    	if (sendMessageThread==null){
	    		logger.debug("sendMessageWithThread - nuevo hilo para procesar comunicacion");
	    		sendMessageThread=new Thread(sendMessageProcess);
	    		sendMessageThread.setName("PinpadAdapter");
	    		sendMessageThread.start();
	    	}	  	
	}
	
	private void openWithThread() {
    	if (this.isSynchronized){
    		// Set before waiting for the lock so a writeMessage holding it returns at its next
    		// loop check and frees the lock for the open.
    		this.cancelMessages=true;
    		synchronized (this.mQueue) {
    			openSerialNow();	
			}
    	}else{
    		// OPEN is queued with cancelOtherMessages true, so it empties the queue and is
    		// processed even while cancellation is active.
    		SendMessageProcess sendMessageProcess=new SendMessageProcess(OPEN, null, false, true);
    		processThread(sendMessageProcess);
    	}    	
    }
	
	private void closeWithThread() {
    	if (this.isSynchronized){
    		// Clears any cancellation left by a previous open so later sends are not skipped.
    		this.cancelMessages=false;
    		synchronized (this.mQueue) {
    			closeSerialNow();
			}    		
    	}else{
    		SendMessageProcess sendMessageProcess=new SendMessageProcess(CLOSE, null, false, false);
    		processThread(sendMessageProcess);
    	}    	
    }
	
	protected void sendMessageWithThread(byte[] messageToSend, boolean waitData, boolean cancelOtherMessages) {
    	if (this.isSynchronized){
    		// Set before taking the lock so a running exchange can be aborted when this message
    		// cancels others, then cleared once the lock is held so this message itself runs.
    		this.cancelMessages=cancelOtherMessages;
    		synchronized (this.mQueue) {
    			this.cancelMessages=false;
    			writeMessage(messageToSend, waitData);
			}
    		
    	}else{
    		SendMessageProcess sendMessageProcess=new SendMessageProcess(SEND, messageToSend, waitData, cancelOtherMessages);
    		processThread(sendMessageProcess);
    	}
    }

	/**
	 * Returns false on open, CTS, NAK-limit, timeout or exception failure and true otherwise,
	 * including cancellation and the single 0x05 byte; results reach the caller only through
	 * events.
	 */
	public boolean writeMessage(byte[] message, boolean waitData) {
		byte[] messageToSend=message;
		long timeout = TIMEOUT_MILISECONDS;
		String typeMessage = "";
		if (messageToSend.length >= 4)
			typeMessage = new String(messageToSend).substring(1,4);

		if (!open) {
			logger.debug("writeMessage el pinpad no se encuentra abierto, lo hacemos");
			openSerialNow();
		}
		
		// Both the local flag and the adapter's own state must report open.
		if (!open || !adapter.isOpen()) {
			ControllerResponseEvent event = new ControllerResponseEvent();
			event.setEventType(ControllerResponseEvent.EVENT_TYPE_ERROR);
			event.setMessage("EMV_ERROR");
			sendDeviceEvent(event);
			return false;
		}
		if (this.validateCTS) {
			// When CTS is low the port is reopened once and CTS checked again before giving up
			// with an EMV_CTS error.
			if (!adapter.isCts()) {
				logger.debug("writeMessage - serialPort.isCTS()");
				openSerialNow();
				if (this.validateCTS) {
					if (!adapter.isCts()) {	
						logger.debug("writeMessage - pinpad desconectado");
						ControllerResponseEvent event = new ControllerResponseEvent();
						event.setEventType(ControllerResponseEvent.EVENT_TYPE_ERROR);
						event.setMessage(EMV_CTS_CMD);
						sendDeviceEvent(event);
						return false;
					}
				}
			}
		}
		String dataResponse = null;
		byte[] response = null;
		String parcialResponse=null;
		boolean processResponseCode = true;
		int reintentos=reintentosNAK;
        long initTime = System.currentTimeMillis();
        long currentTime=System.currentTimeMillis();
        // Ends when NAK retries run out or timeout milliseconds have passed since initTime; the
        // checks after the loop tell the two apart.
        while (reintentos>0 && currentTime<initTime+timeout) {
			try {
				if (cancelMessages) // si nos dijeron que debemos cancelar los mensajes de la cola
					return true;
			
				// Once data has accumulated, later leading bytes are no longer treated as ACK, EOT
				// or NAK codes.
				if (dataResponse!=null)
					processResponseCode = false;
				if (messageToSend!=null) 
					logger.debug("writeMessage WRITE: ["+POSSerialAdapter.logByte("",message)+"]");
				// After the first write messageToSend is null, so later passes only read, except
				// after a NAK when the original message is passed again.
				response = adapter.synchronousWriteData(messageToSend);
				if (messageToSend!=null && messageToSend.length==1 && messageToSend[0]==0x05) //SOLICITUD DE ESTADO
					return true;
				if (response==null || response.length==0)
	            {
					//NULL o Sin Respuesta MAC
					if (typeMessage.equals("Z20") && dataResponse!=null && dataResponse.length()>8) {
						// aux drops the STX; a block starting with "Z2000" carries two characters
						// that POSUtil.getAscToHex turns into a hex string, parsed base 16 as the
						// remaining length.
						String aux = dataResponse.substring(1);
						if (aux.startsWith("Z2000")) {
							//es parcial primera parte
							String signLength = POSUtil.getAscToHex(EncodingUtils.getBytesIso8859(aux.substring(5, 7)));
						    int length = Integer.parseInt(signLength, 16);
						    logger.debug("Z20 parcial ["+length+"] data: ["+dataResponse+"]");
						    if (length>0) {
								//Obtenemos Terceros
								try {
									// The ACK asks the pinpad for the next signature block.
									byte[] ack = new byte[]{6};
									logger.debug("writeMessage WRITE: ["+POSSerialAdapter.logByte("",ack)+"]");
									adapter.writeData(ack);
								} catch (Exception e) {
									logger.error("Error enviando Z20 ACK..."+e, e);
								}
								// The first block is kept with its header but without its last two
								// characters (ETX and LRC); later blocks also drop their
								// 8-character header, e.g. a 108-character block adds 98
								// characters.
								if (parcialResponse==null) {
									parcialResponse = dataResponse.substring(0, dataResponse.length()-2);
								} else {
									parcialResponse = parcialResponse.concat(dataResponse.substring(8, dataResponse.length()-2));
								}
								// Cleared so the next block is checked on its own.
								dataResponse=null;
						    } else {
						    	//Completo
						    	// The last block, with no length left, adds its data after its
						    	// 8-character header and ends the read.
						    	if (parcialResponse!=null)
						    		dataResponse=parcialResponse.concat(dataResponse.substring(8));
						    	break;
						    }
						}
					}
					// Nothing was read, so the loop keeps reading without writing again.
					messageToSend=null;
					currentTime=System.currentTimeMillis();
					continue;
	            }
				// index counts the leading control bytes that precede the data.
				int index = 0;
				boolean errorNak = false;
				if (processResponseCode) {
					boolean logByte = true;
					byte code = response[0];
					switch (code)
					{
						case 6: //ACK. EMV_TODO: Aqui deberiamos recibir el ESC o ACK
							dataResponse=EMV_ACK_CMD;
						break;
						case 4: //EOT
							dataResponse=EMV_EOT_CMD;
						break;					
						case 21: //NAK: Pinpad envia un NAK y el comando puede indicar que esperamos respuesta
							reintentos--;
							errorNak = true; //indicamos que debemos reenviar el mensaje original
						break;
						default: //Es Data
							processResponseCode = false;
							logByte = false;
					}
					if (logByte)
						logger.debug("writeMessage READ : ["+POSSerialAdapter.logByte("",new byte[]{code})+"]");
					
					// Counts the leading run of ACK, EOT and NAK bytes, e.g. response {6, 2, 'A'}
					// gives index 1 so the data starts at the STX.
					for (int i=0;i<response.length;i++) {
						code = response[i];
						if (code == 6 || code == 4 || code==21)
							index++;
						else
							break;
					}
					
					// ACK or EOT is reported as a status event; when no data is expected the
					// exchange ends there.
					if (processResponseCode && !errorNak) {
						ControllerResponseEvent event = new ControllerResponseEvent();
						event.setEventType(ControllerResponseEvent.EVENT_TYPE_STATUS);
						event.setMessage(dataResponse);
						sendDeviceEvent(event);						
						
						dataResponse=null;
						if (!waitData) //No Necesitamos DATA ... exit
							return true;
					}
				}
				
				if (errorNak) { //si es NAK enviamos nuevamente el mensaje
					// On NAK the next pass writes the original message again.
					messageToSend = message;
				} else {
					messageToSend=null;
					reintentos=reintentosNAK; //Data y EOT setamos reintentos al maximo
					
					if (response.length>index) {
						// Bytes after the control prefix are decoded as ISO-8859-1 and appended to
						// the data collected so far.
						String newData = EncodingUtils.getStringIso8859(response, index, response.length-index);
						if (dataResponse==null)
							dataResponse=newData;
						else 
							dataResponse=dataResponse.concat(newData);
						
						//Verificamos que dispongamos de un mensaje completo para salir del leer
						if (validateCompleteMessage(dataResponse, newData)) {
							break;
						}
					}	
				}
			} catch (IllegalStateException e) {
				// A closed port ends the exchange with false and no event.
				return false; //el puerto se cerro durante el procesamiento
			} catch (Exception e) {
				// Any other error is reported as EMV_ERROR and ends the exchange.
				logger.error("writeMessage - error:"+e, e);
				ControllerResponseEvent event = new ControllerResponseEvent();
				event.setEventType(ControllerResponseEvent.EVENT_TYPE_ERROR);
				event.setMessage("EMV_ERROR");
				sendDeviceEvent(event);
				return false;
			}		
			currentTime=System.currentTimeMillis();
        }
        // Running out of NAK retries is reported as an EMV_NAK status event.
        if (reintentos<=0) {
			ControllerResponseEvent event = new ControllerResponseEvent();
			event.setEventType(ControllerResponseEvent.EVENT_TYPE_STATUS);
			event.setMessage(EMV_NAK_CMD);
			sendDeviceEvent(event);
			return false;
        }
        // A timeout is reported with the same EMV_CTS error as a CTS failure.
        if (currentTime>=initTime+timeout){
        	logger.debug("processTimeOut - generamos evento TimeOut");
    		ControllerResponseEvent event = new ControllerResponseEvent();
    		event.setEventType(ControllerResponseEvent.EVENT_TYPE_ERROR);
    		event.setMessage(EMV_CTS_CMD);
    		sendDeviceEvent(event);
    		return false;
        }
        //El Puerto queda Abierto
        if (dataResponse!=null) {
			// Only the logged copy is masked; the event carries dataResponse unchanged.
			String dataResponseToLog = dataResponse;
			if (dataResponseToLog.length()>4) {
				// For a CC0 reply longer than 12 characters, the first 6 and last 6 are kept, e.g.
				// 30 characters log as 6, 18 stars, 6.
				if (dataResponseToLog.length()>12 && dataResponseToLog.substring(1,4).equals("CC0")) { //Credito o Debito
					dataResponseToLog = dataResponseToLog.substring(0,6)+StringUtils.repeat("*", dataResponseToLog.length()-12)+dataResponseToLog.substring(dataResponseToLog.length()-6);
				}
				if (dataResponseToLog.substring(1,4).equals("CC1")) { //Reuse
					// In a CC1 reply, 40 characters starting 79 characters past "! Q9" are
					// replaced by stars.
					int indexQ9 = dataResponseToLog.indexOf("! Q9");
					if (indexQ9>=0)
						dataResponseToLog = dataResponseToLog.substring(0,indexQ9+79)+StringUtils.repeat("*", 40)+dataResponseToLog.substring(indexQ9+79+40);	
				}
			}
			
			logger.debug("writeMessage READ : ["+POSSerialAdapter.logByte("",EncodingUtils.getBytesIso8859(dataResponseToLog))+"]");

			// The complete data is acknowledged before the data event; a failed ACK is only logged
			// and the event is still sent.
			try {
				byte[] ack = new byte[]{6};
				logger.debug("writeMessage WRITE: ["+POSSerialAdapter.logByte("",ack)+"]");

				adapter.writeData(ack);
			} catch (Exception e) {
				logger.error("Error enviando ACK..."+e, e);
			}
			ControllerResponseEvent event = new ControllerResponseEvent();
			event.setEventType(ControllerResponseEvent.EVENT_TYPE_DATA);
			event.setMessage(dataResponse);
			sendDeviceEvent(event);
        }
        return true;
	}	

	  protected boolean validateCompleteMessage(String dataResponse, String newData) {
			boolean procesa = true;
			int offsetETX = dataResponse.length() - newData.length() - 2;
			// Two or fewer characters cannot hold both an ETX and an LRC.
			if (dataResponse.length()>2) {
				while (procesa) {
					procesa = false;
					// busca el siguiente ETX y compara el LRC calculado hasta el con el ultimo byte recibido
					offsetETX = dataResponse.indexOf(EncodingUtils.getStringIso8859(new byte[]{3}), offsetETX+1);
					// An ETX at index 0 is ignored, and the loop ends when indexOf finds no
					// further ETX.
					if (offsetETX>0) {
						byte lrc = calculateLrc(EncodingUtils.getBytesIso8859(dataResponse.substring(0,offsetETX+1)));
						if (lrc==(byte)dataResponse.charAt(dataResponse.length()-1))
							return true;
						else
							procesa = true;	
					} 
				}
			}
		  return false;
	  }
	 
	  /**
	   * Receives every status, data and error result that this class produces.
	   */
	  public abstract void sendDeviceEvent(ControllerResponseEvent event);

	  /**
	   * Adapters that keep a manager per transaction create a new one here.
	   */
	  protected void initManager() {
	  }

	  /**
	   * Adapters that read a signature in parts ask here for the part numbered solicitud.
	   */
	  public void getSign(int solicitud) {
	  }
	  

	  
	public synchronized void setOpen(boolean open) {
		this.open = open;
	}

	/**
	 * Frames data as STX, data, ETX, LRC, e.g. {0x41} becomes {2, 0x41, 3, 0x42} since 0x41 ^ 0x03
	 * is 0x42.
	 */
	protected byte[] agregaExtremos(byte[] data){
		byte[] inicio = new byte[]{2};
		byte[] fin = new byte[]{3};
		byte[] result = ArrayUtils.addAll(inicio, data);
		result = ArrayUtils.addAll(result, fin);
		result = ArrayUtils.addAll(result, new byte[]{calculateLrc(result)});
		return result;
	}
	
    
    /**
     * XOR of all bytes from index 1 on, so the STX is excluded; an empty or one-byte array gives
     * 0.
     */
    public byte calculateLrc(byte[] data) {
    	int lrc = 0;
    	for (int i=1;i<data.length;i++)		
    		lrc = lrc ^ data[i];
    	return (byte)lrc;	
    }
	
	//Clase Interna
	private class ProcessControl {
        boolean        work=false;
        public synchronized void waitForWork(){
          if (!work){
            try{ wait(); }catch(Exception e){
            	logger.error("Error wait:"+e, e);
            }
          }
          work=false;
        }

        public synchronized void ready(){
          work=true;
          notify();
        }
      }

	  /**
	   * Each instance is both a request, pushed onto the shared queue by its constructor, and a
	   * possible worker body whose run drains that queue.
	   */
	  private class SendMessageProcess implements Runnable{

	        /**
	         * One queued request: its OPEN, SEND or CLOSE type plus the arguments to pass on.
	         */
	        private class NewMessage{
	        	    private byte[] messageToSend;
					boolean waitData;
					boolean cancelOtherMessages;
					String  type;
	                
					public NewMessage(String type, byte[] messageToSend, boolean waitData, boolean cancelOtherMessages){
	                    this.messageToSend=messageToSend;
	                    this.waitData=waitData;
	                    this.cancelOtherMessages=cancelOtherMessages;
	                    this.type=type;
	                }
	        }

	        public SendMessageProcess(String type, byte[] messageToSend, boolean waitData, boolean cancelOtherMessages){
	            // A cancelling request sets the flag and empties the queue first, so it is the
	            // only pending entry.
	            if (cancelOtherMessages){
	            	cancelMessages=cancelOtherMessages;
	                cleanQueue();
	            }
	            mQueue.push(new NewMessage(type, messageToSend, waitData, cancelOtherMessages));
	            // Wakes the worker, which then drains everything in the queue.
	            control.ready();
	        }

	        private void cleanQueue(){
	        	if (mQueue==null)
	                return;

	            while (!mQueue.isEmpty()){
	            	mQueue.pop();
	            }
	        }

	        public void run(){
	            // Runs for the life of the thread: waits for a signal, then processes queued
	            // requests until the queue is empty.
	            while(true){
	                try{
	                	control.waitForWork();
	                    while (!mQueue.isEmpty()){
	                    	NewMessage newMessage=(NewMessage)mQueue.pop();
	                        byte[] messageToSend=newMessage.messageToSend;
	                        boolean waitData=newMessage.waitData;
	                        boolean cancelOtherMessages=newMessage.cancelOtherMessages;
	                        String type=newMessage.type;

	                        // While cancellation is active, requests that do not cancel others are
	                        // dropped unprocessed.
	                        if (cancelMessages){
	                            if (!cancelOtherMessages){
	                            	continue; // si nos dijeron que debemos cancelar los mensajes de la cola
	                            }
	                        }
	                        if (cancelOtherMessages)
	                        	cancelMessages=false; // cada vez que sabemos que vamos a procesar el mensaje importante no se cancelan los mensajes

	                        boolean returnCode=true;
	                        if (type.equals(OPEN)) {
	                        	returnCode=openSerialNow();
	                        	if (!returnCode) {
	                        		//send error al pos
 								    ControllerResponseEvent event = new ControllerResponseEvent();
 								    event.setEventType(ControllerResponseEvent.EVENT_TYPE_ERROR);
 								    event.setMessage("EMV_ERROR");
									sendDeviceEvent(event);                        		
	                        	}
	                        }
	                        else if (type.equals(SEND))
	                           returnCode=writeMessage(messageToSend, waitData);
	                        else if (type.equals(CLOSE)) {
	                           closeSerialNow();
	                        }
                            // A failed open or send discards every request still queued.
                            if (!returnCode)
                            	cleanQueue();
	                        
	                    }
	                    
	                }catch(Exception e){
	                }
	            }
	        }
	 }	 
}
