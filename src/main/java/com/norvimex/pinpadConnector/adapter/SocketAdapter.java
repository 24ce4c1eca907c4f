/*
 * Holds one TCP connection to a device host and port and reads responses of a fixed length, one of
 * several lengths, or up to an end tag. open() connects only when no live socket is held, so
 * several exchanges can share a connection until close().
 */
package com.norvimex.pinpadConnector.adapter;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.apache.log4j.Logger;

public class SocketAdapter {

	private static Logger logger = Logger.getLogger(POSPinpadMultiTcpipAdapter.class);

	protected String ip;
	protected int port;

	protected Socket socket;

	/**
	 * Milliseconds: soTimeout bounds each blocking read, and connectionTimeout bounds the connect.
	 */
	protected int soTimeout = 30000;
	protected int connectionTimeout = 10000;

	/**
	 * Cleared for a supplied socket so that open() never replaces it.
	 */
	protected boolean validateOpen = true;

	public SocketAdapter() {
	}

	public SocketAdapter(String ip, int port) {
		this.ip = ip;
		this.port = port;
	}

	/**
	 * @param socket socket ya abierto; open() no lo vuelve a abrir.
	 */
	public SocketAdapter(Socket socket) {
		this.socket = socket;
		validateOpen = false;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void open() throws IOException {
		if (!validateOpen) {
			return;
		}

		if (socket != null && !socket.isClosed()) {
			return;
		}

		socket = new Socket();
		socket.setSoTimeout(soTimeout);
		socket.connect(new InetSocketAddress(ip, port), connectionTimeout);
	}

	public void write(byte[] message) throws IOException {
		socket.getOutputStream().write(message);
	}

	public byte[] read(byte[] endTag) throws IOException {
		return read(new int[] {-1}, endTag);
	}

	public byte[] read(int _iLength) throws IOException {
		return read(new int[] {_iLength}, null);
	}

	public byte[] read(int[] _iLength) throws IOException {
		return read(_iLength, null);
	}

	/**
	 * The first length sets the buffer size (10000 when missing or 0 or less). Example: lengths
	 * {20, 5} return a 5-byte copy once five bytes arrive, while {5, 20} never read past 5.
	 */
	public byte[] read(int[] _iLengths, byte[] endTag) throws IOException {
		int _iLengthMax = 0;
		if (_iLengths != null && _iLengths.length > 0) {
			_iLengthMax = _iLengths[0];
		}

		if (_iLengthMax <= 0) {
			_iLengthMax = 10000;
		}

		byte[] _aiByte = new byte[ _iLengthMax ];
		int _iRead = 0;
		while (_iRead < _iLengthMax) {

			// A read that stops early returns a copy trimmed to the bytes received. Filling the
			// buffer exits the loop and returns the whole buffer.
			if (_iRead > 0) {
				if (!waitMoreBytes(_aiByte, _iRead, _iLengths, endTag)) {
					byte[] result = new byte[_iRead];
					System.arraycopy(_aiByte, 0, result, 0, _iRead);
					return result;
				}

				logger.debug("Incomplete message. wait more ... [" + new String(_aiByte, 0, _iRead) +  "]");
			}

			int _iauxRead;
			// Throws SocketTimeoutException if no data arrives within soTimeout.
			_iauxRead = socket.getInputStream().read(_aiByte, _iRead, _iLengthMax - _iRead);
			if (_iauxRead <= 0){
				try {
					// Adormecer 10ms antes de leer de nuevo.
					Thread.sleep(10);
				} catch (InterruptedException e) {

				}

				// If the stream ends before the buffer fills, the result is null, not the partial
				// bytes.
				if (_iauxRead == -1) {
					if (_iRead < _iLengthMax) {
						String logEndTag = "";
						if (endTag != null) {
							logEndTag = " or endTag [" + new String(endTag) + "]";
						}

						logger.error("Incomplete message. We was wait max [" + _iLengthMax + "] bytes" + logEndTag + ", but we read [" + _iRead + "] bytes.");
						//Error de IO: Proporciona un número de bytes inferior a los esperados

						return null;
					}
					break;
				} else {
					continue;
				}
			} else {
				_iRead += _iauxRead;
			}
		}

		return _aiByte;
	}

	/**
	 * Stops on a matching byte count or when endTag occurs anywhere in the buffer, using the
	 * default charset.
	 */
	protected boolean waitMoreBytes(byte[] aiByte, int iRead, int[] iLengths, byte[] endTag) {

		if (iLengths != null && iLengths.length > 0) {
			for (int i=0; i<iLengths.length; i++) {
				if (iLengths[i] == iRead) {
					return false;
				}
			}
		}

		if (endTag != null && endTag.length > 0 && aiByte.length >= endTag.length) {
			int index = new String(aiByte).indexOf(new String(endTag));
			if (index >= 0) {
				return false;
			}
		}
		return true;
	}

	public void close() throws IOException {
		socket.close();

	}
}
