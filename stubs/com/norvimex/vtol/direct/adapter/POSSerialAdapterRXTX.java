/* Stand-in for the POS framework's class of the same name (the host program is not here): only the members the connector calls. */
package com.norvimex.vtol.direct.adapter;

import com.fazecast.jSerialComm.SerialPort;

import java.util.Arrays;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * A real serial port through jSerialComm, set by pinpad.rxtx.serialPort, pinpad.rxtx.baultRate,
 * pinpad.rxtx.parity (N, E, O), pinpad.rxtx.stopBits and pinpad.rxtx.dataBits.
 */
public class POSSerialAdapterRXTX implements IPOSSerial {
	private static Logger logger = Logger.getLogger(POSSerialAdapterRXTX.class);

	private final String portName;
	private final int baudRate;
	private final int parity;
	private final int stopBits;
	private final int dataBits;
	private int readTimeout = 100;
	private int writeTimeout = 100;
	private volatile SerialPort port;

	public POSSerialAdapterRXTX(Map config) {
		portName = setting(config, "pinpad.rxtx.serialPort", "COM5");
		baudRate = Integer.parseInt(setting(config, "pinpad.rxtx.baultRate", "19200"));
		parity = "EO".indexOf(setting(config, "pinpad.rxtx.parity", "N").toUpperCase()) + 1;
		stopBits = Integer.parseInt(setting(config, "pinpad.rxtx.stopBits", "1"));
		dataBits = Integer.parseInt(setting(config, "pinpad.rxtx.dataBits", "8"));
	}

	private static String setting(Map config, String key, String defaultValue) {
		String value = (String) config.get(key);
		return value == null || value.trim().length() == 0 ? defaultValue : value.trim();
	}

	public void setTimeoutMiliseconds(int open, int read, int write) {
		readTimeout = read;
		writeTimeout = write;
	}

	public boolean openSerial() {
		SerialPort serialPort = SerialPort.getCommPort(portName);
		serialPort.setComPortParameters(baudRate, dataBits,
				stopBits == 2 ? SerialPort.TWO_STOP_BITS : SerialPort.ONE_STOP_BIT,
				parity == 1 ? SerialPort.EVEN_PARITY : parity == 2 ? SerialPort.ODD_PARITY : SerialPort.NO_PARITY);
		serialPort.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING | SerialPort.TIMEOUT_WRITE_BLOCKING,
				readTimeout, writeTimeout);
		if (!serialPort.openPort()) {
			logger.error("No se pudo abrir el puerto " + portName);
			return false;
		}
		port = serialPort;
		return true;
	}

	public void closeSerial() {
		SerialPort serialPort = port;
		port = null;
		if (serialPort != null)
			serialPort.closePort();
	}

	public boolean isOpen() {
		SerialPort serialPort = port;
		return serialPort != null && serialPort.isOpen();
	}

	public boolean isCts() {
		SerialPort serialPort = port;
		return serialPort != null && serialPort.getCTS();
	}

	public byte[] synchronousWriteData(byte[] data) {
		if (data != null)
			writeData(data);
		SerialPort serialPort = openPort();
		byte[] buffer = new byte[4096];
		int read = serialPort.readBytes(buffer, buffer.length);
		if (read < 0)
			openPort();
		return Arrays.copyOf(buffer, Math.max(read, 0));
	}

	public void writeData(byte[] data) {
		if (openPort().writeBytes(data, data.length) != data.length)
			throw new IllegalStateException("Error escribiendo en " + portName);
	}

	private SerialPort openPort() {
		SerialPort serialPort = port;
		if (serialPort == null || !serialPort.isOpen())
			throw new IllegalStateException("Puerto cerrado " + portName);
		return serialPort;
	}
}
