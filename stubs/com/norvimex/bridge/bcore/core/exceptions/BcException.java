/* Stand-in for the POS framework's class of the same name (the host program is not here): only the members the connector calls. */
package com.norvimex.bridge.bcore.core.exceptions;

public class BcException extends RuntimeException {
	private final int code;

	public BcException(String message, int code) {
		super(message);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
