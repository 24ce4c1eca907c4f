/* Stand-in for com.banorte.BanorteException of the bank's pinpad SDK (not here): the checked error of every SDK call, always with a message. */
package com.banorte;

public class BanorteException extends Exception {
	public BanorteException(String message) {
		super(message);
	}
}
