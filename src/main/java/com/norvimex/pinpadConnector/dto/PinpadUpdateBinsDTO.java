/*
 * Carries a single tokenET string, null until setTokenET stores it.
 */
package com.norvimex.pinpadConnector.dto;

public class PinpadUpdateBinsDTO {

	private String	tokenET;

	public String getTokenET() {
		return tokenET;
	}
	public void setTokenET(String tokenET) {
		this.tokenET = tokenET;
	}

}
