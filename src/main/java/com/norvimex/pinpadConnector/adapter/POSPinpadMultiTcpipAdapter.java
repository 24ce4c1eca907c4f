/*
 * Base class for pinpad adapters that reach one or more devices over TCP. The constructor reads
 * comma-separated IP and port settings from the config map into SocketAdapter entries keyed by id.
 * Subclasses exchange messages by id through sendSynchronous, which falls back to the DEFAULT
 * entry. Each exchange opens or reuses the socket, writes, reads, and optionally closes it, and
 * the helpers log failures and return null instead of throwing. The serial hooks do nothing here.
 */
package com.norvimex.pinpadConnector.adapter;

import com.norvimex.pinpadConnector.dto.PinpadResponseDTO;
import com.norvimex.vtol.direct.adapter.POSSerialAdapter;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Clase con métodos comunes del adaptador pinpad
 * 
 */
public abstract class POSPinpadMultiTcpipAdapter implements IPOSPinpadAdapter {

	/**
	 * Key for the entry built from a single unkeyed IP or port, and the fallback for ids with no
	 * entry of their own.
	 */
	public static final String DEFAULT = "DEFAULT";

	/**
	 * Separates list entries; SEPARADOR_2 splits an entry into id and value, as in
	 * "A=host1,B=host2".
	 */
	public static final String SEPARADOR_1 = ",";
	public static final String SEPARADOR_2 = "=";

	protected Map config;

	/**
	 * Contiene todas las instancias de SocketAdapter con IP y PORT.
	 * Por key tiene el ID que viene en el mensaje.
	 */
	protected Map socketsAdapter = new HashMap();

	private static Logger logger = Logger.getLogger(POSPinpadMultiTcpipAdapter.class);

	public POSPinpadMultiTcpipAdapter(Map config) {
		this.config = config;
		
		// Each early return below happens before any entry is stored, so socketsAdapter stays
		// empty and getSocketConfig returns null for every id.
		String ips = (String) config.get("pinpad.tcpip.ips");
		if (ips == null) {
			logger.error("Error en configuracion IPs no configuradas");
			return;
		}

		String ports = (String) config.get("pinpad.tcpip.ports");
		if (ports == null) {
			logger.error("Error en configuracion PORTs no configurados");
			return;
		}

		String[] ipsConfig = ips.split(SEPARADOR_1);
		String[] portsConfig = ports.split(SEPARADOR_1);

		if (ipsConfig.length <= 0 || portsConfig.length <= 0) {
			logger.error("Error en configuracion IPs [" + ips + "] y PORTs [" + ports + "]");
			return;
		}

		// A single entry without "=" becomes DEFAULT. Anything else is read as id=ip pairs, so a
		// lone "A=host1" is keyed "A", and malformed pairs are logged and skipped.
		if (ipsConfig.length == 1 && ipsConfig[0].split(SEPARADOR_2).length == 1) {
			SocketAdapter socketAdapter = new SocketAdapter();
			socketAdapter.setIp(ipsConfig[0]);

			socketsAdapter.put(DEFAULT, socketAdapter);
		} else {
			for (int i = 0; i < ipsConfig.length; i++) {
				String[] ipConfig = ipsConfig[i].split(SEPARADOR_2);
				if (ipConfig.length != 2) {
					logger.error("Error en configuracion IP [" + ipsConfig[i] + "]");
					continue;
				}

				SocketAdapter socketAdapter = new SocketAdapter();
				socketAdapter.setIp(ipConfig[1]);

				// A repeated id replaces the earlier entry, and an id written as DEFAULT also
				// serves as the fallback.
				socketsAdapter.put(ipConfig[0], socketAdapter);
			}
		}

		// A single unkeyed port applies only to DEFAULT, so it needs the unkeyed IP form;
		// otherwise each id=port pair sets the entry with that id.
		if (portsConfig.length == 1 && portsConfig[0].split(SEPARADOR_2).length == 1) {

			SocketAdapter socketAdapter = (SocketAdapter) socketsAdapter.get(DEFAULT);
			if (socketAdapter == null) {
				logger.error("Error en configuracion PORT1 no existe DEFAULT");
			} else {
				try {
					// A non-numeric port throws NumberFormatException, which is logged and leaves
					// the port at 0.
					socketAdapter.setPort(new Integer(portsConfig[0]));
				} catch (Exception e) {
					logger.error("Error en configuracion PORT2 not int? [" + portsConfig[0] + "]");
				}
			}
		} else {
			for (int i = 0; i < portsConfig.length; i++) {
				String[] portConfig = portsConfig[i].split(SEPARADOR_2);
				if (portConfig.length != 2) {
					logger.error("Error en configuracion PORT3 [" + portsConfig[i] + "]");
					continue;
				}

				SocketAdapter socketAdapter = (SocketAdapter) socketsAdapter.get(portConfig[0]);
				if (socketAdapter == null) {
					logger.error("Error en configuracion PORT4 no existe [" + portConfig[0] + "]");
				} else {
					try {
						socketAdapter.setPort(new Integer(portConfig[1]));
					} catch (Exception e) {
						logger.error("Error en configuracion PORT5 not int? [" + portConfig[1] + "]");
					}
				}
			}
		}

		// Once DEFAULT has a positive port, every entry still at 0 inherits it. Example: ips
		// "DEFAULT=h0,A=h1,B=h2" with ports "DEFAULT=9000,A=9100" gives A 9100 and B 9000.
		SocketAdapter defaultSocketAdapter = (SocketAdapter) socketsAdapter.get(DEFAULT);
		if (defaultSocketAdapter != null) {
			if (defaultSocketAdapter.getPort() <= 0) {
				logger.error("Error en configuracion PORT6, port DEFAULT no configurado");
			} else {
				Iterator it = socketsAdapter.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry entry = (Map.Entry) it.next();
					SocketAdapter socketAdapter = (SocketAdapter) entry.getValue();
					if (socketAdapter.getPort() == 0) {
						socketAdapter.setPort(defaultSocketAdapter.getPort());
					}
				}
			}
		}
	}

	/**
	 * Returns null, with a log line, only when neither the id nor DEFAULT has an entry.
	 */
	public SocketAdapter getSocketConfig(String id) {
		SocketAdapter socketAdapter = (SocketAdapter) socketsAdapter.get(id);
		if (socketAdapter == null) {
			socketAdapter = (SocketAdapter) socketsAdapter.get(DEFAULT);
		}

		if (socketAdapter == null) {
			logger.error("Error en configuracion no hay configuracion para ID=[" + id + "]");
			return null;
		}
		return socketAdapter;
	}

	/**
	 * @param id id de la configuracion de socket; si no existe se usa DEFAULT.
	 * @param message
	 * @param recvBytes
	 * @param close
	 * @return la respuesta leida, o null si hubo error.
	 */
	public byte[] sendSynchronous(String id, byte[] message, int recvBytes, boolean close) {
		SocketAdapter socketAdapter = getSocketConfig(id);
		if (socketAdapter == null) {
			return null;
		}
		return sendSynchronous(socketAdapter, message, recvBytes, close);
	}

	/**
	 * Abre el socket, envia el mensaje y lee la respuesta.
	 * 
	 * @param socketAdapter
	 * @param message
	 * @param recvBytes
	 * @param close
	 * @return la respuesta leida, o null si hubo error.
	 */
	public byte[] sendSynchronous(SocketAdapter socketAdapter, byte[] message, int recvBytes, boolean close) {
		// send, readBytes and close catch their own IOExceptions, so these catches only see
		// failures from open(), such as a connect timeout. A failed read returns null. With close
		// false, the socket stays open and the next open() reuses it.
		try {
			socketAdapter.open();
			send(socketAdapter, message);
			
			byte[] response = readBytes(socketAdapter, recvBytes);
			
			if (close) {
				close(socketAdapter);
			}
			
			return response;
		} catch (SocketTimeoutException e) {
			logger.error("SocketTimeoutException exception sendSynchronous - e:" + e);
		} catch (IOException e) {
			logger.error("Socket exception sendSynchronous - e:" + e, e);
		}

		return null;
	}

	/**
	 * @param socketAdapter
	 * @param message
	 */
	public void send(SocketAdapter socketAdapter, byte[] message) {
		try {
			// Logged before writing; a write failure is only logged, and the caller is not told.
			logger.info("Message WRITE [" + POSSerialAdapter.logByte("", message) + "]");

			socketAdapter.write(message);
		} catch (IOException e) {
			logger.error("Socket exception send - e:" + e, e);
		}
	}

	/**
	 * Devuelve lo leido del socket hasta completar recvBytes.
	 * 
	 * @param recvBytes
	 * @return
	 */
	public byte[] readBytes(SocketAdapter socketAdapter, int recvBytes) {
		try {
			// With one length, the read waits for exactly recvBytes bytes (10000 when recvBytes is
			// 0 or less). It returns null if the stream ends first.
			byte[] message = socketAdapter.read(recvBytes);
			if (message != null) {
				logger.info("Message READ  [" + POSSerialAdapter.logByte("", message) + "]");
			}

			return message;
		} catch (SocketException e) {
			logger.error("SocketException exception read - e: " + e);
		} catch (SocketTimeoutException e) {
			logger.error("SocketTimeoutException exception read - e: " + e);
		} catch (IOException e) {
			logger.error("Socket exception read - e: " + e, e);
		}

		return null;
	}

	/**
	 * Devuelve lo leido del socket cuando se alcance alguna de las longitudes
	 * indicadas.
	 * 
	 * @param recvBytes
	 * @return
	 */
	public byte[] readBytesArray(SocketAdapter socketAdapter, int[] recvBytes) {
		try {
			// The first length sizes the buffer and caps the read; any later length that the count
			// reaches ends it early.
			byte[] message = socketAdapter.read(recvBytes);
			if (message != null) {
				logger.info("Message READ  [" + POSSerialAdapter.logByte("", message) + "]");
			}

			return message;
		} catch (SocketException e) {
			logger.error("SocketException exception read - e: " + e);
		} catch (SocketTimeoutException e) {
			logger.error("SocketTimeoutException exception read - e: " + e);
		} catch (IOException e) {
			logger.error("Socket exception read - e: " + e, e);
		}

		return null;
	}

	/**
	 * Devuelve lo leido del socket cuando incluya el endTag.
	 * 
	 * @param endTag
	 * @return
	 */
	public byte[] readEndTag(SocketAdapter socketAdapter, byte[] endTag) {
		try {
			// Reads until the received bytes contain endTag, up to 10000 bytes.
			byte[] message = socketAdapter.read(endTag);
			if (message != null) {
				logger.info("Message READ  [" + POSSerialAdapter.logByte("", message) + "]");
			}

			return message;
		} catch (SocketException e) {
			logger.error("SocketException exception read - e: " + e);
		} catch (SocketTimeoutException e) {
			logger.error("SocketTimeoutException exception read - e: " + e);
		} catch (IOException e) {
			logger.error("Socket exception read - e: " + e, e);
		}

		return null;
	}

	/**
	 * Cierra el socket.
	 * 
	 * @param socketAdapter
	 */
	public void close(SocketAdapter socketAdapter) {
		try {
			socketAdapter.close();
		} catch (IOException e) {
			logger.error("Socket exception close - e:" + e, e);
		}
	}

	/**
	 * TCP has no serial port, so openSerial reports false and closeSerial leaves sockets
	 * untouched.
	 */
	public boolean openSerial() {
		return false;
	}

	public void closeSerial() {
	}

	/**
	 * Hands the adapter's response to its listener.
	 */
	public abstract void sendDeviceEvent(PinpadResponseDTO pinpadResponseDTO);

}
