/* Stand-in for the POS framework's class of the same name (the host program is not here): only the members the connector calls. */
package com.norvimex.vtol.direct.adapter;

public interface IPOSSerial {
	void setTimeoutMiliseconds(int open, int read, int write);
	boolean openSerial();
	void closeSerial();
	boolean isOpen();
	boolean isCts();
	/** Writes data when not null, then returns what arrived within the read timeout (empty when nothing). */
	byte[] synchronousWriteData(byte[] data);
	void writeData(byte[] data);
}
