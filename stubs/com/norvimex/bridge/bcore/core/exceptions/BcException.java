/* Stand-in for the POS framework's class of the same name (the host program is not here): only the members the connector calls. */
package com.norvimex.bridge.bcore.core.exceptions;

public class BcException extends RuntimeException {
	public BcException(String message, int code) {
		super(message);
	}
}
