/* Stand-in for the bank's pinpad SDK exception (the SDK is not here). */
package com.banorte;

public class BanorteException extends Exception {
	public BanorteException(String message) {
		super(message);
	}
}
