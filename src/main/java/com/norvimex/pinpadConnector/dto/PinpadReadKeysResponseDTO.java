package com.norvimex.pinpadConnector.dto;

/**
 * Holds two key strings read from the pinpad; both stay null until set.
 */
public class PinpadReadKeysResponseDTO {
	
	private String tokenES;
	private String rsaPK;
	/**
	 * @return the tokenES
	 */
	public String getTokenES() {
		return tokenES;
	}
	/**
	 * @param tokenES the tokenES to set
	 */
	public void setTokenES(String tokenES) {
		this.tokenES = tokenES;
	}
	/**
	 * @return the rsaPK
	 */
	public String getRsaPK() {
		return rsaPK;
	}
	/**
	 * @param rsaPK the rsaPK to set
	 */
	public void setRsaPK(String rsaPK) {
		this.rsaPK = rsaPK;
	}

}
