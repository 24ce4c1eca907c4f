/*
 * Holds a single pinpadResponse string, null until set, with no other state.
 */
package com.norvimex.pinpadConnector.dto;

public class PinpadGernericDTO {

	private String pinpadResponse;

	public String getPinpadResponse() {
		return pinpadResponse;
	}

	public void setPinpadResponse(String pinpadResponse) {
		this.pinpadResponse = pinpadResponse;
	}
	
	
}
