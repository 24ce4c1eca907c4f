/*
 * Plain mutable holder of one flag and seven strings, filled by setters and read back by getters
 * with no transformation; PinpadResponseDTO carries one in its pinpadConfirmResponseDTO field.
 */
package com.norvimex.pinpadConnector.dto;

public class PinpadConfirmResponseDTO {

	/**
	 * Primitive here, so it reads false when never set, unlike the Boolean reverseForty in
	 * PinpadReadCardResponseDTO, which can be null.
	 */
	private boolean reverseForty;
	/**
	 * Each string stays null until its setter is called.
	 */
	private String arqc;
	private String token;
	private String cause;
	private String tvr;
	private String tsi;
	private String pinpadResponse;
	private String script;
	
	public boolean isReverseForty() {
		return reverseForty;
	}
	public void setReverseForty(boolean reverseForty) {
		this.reverseForty = reverseForty;
	}
	public String getArqc() {
		return arqc;
	}
	public void setArqc(String arqc) {
		this.arqc = arqc;
	}
	public String getToken() {
		return token;
	}
	public void setToken(String token) {
		this.token = token;
	}
	public String getCause() {
		return cause;
	}
	public void setCause(String cause) {
		this.cause = cause;
	}
	public String getTvr() {
		return tvr;
	}
	public void setTvr(String tvr) {
		this.tvr = tvr;
	}
	public String getTsi() {
		return tsi;
	}
	public void setTsi(String tsi) {
		this.tsi = tsi;
	}
	public String getPinpadResponse() {
		return pinpadResponse;
	}
	public void setPinpadResponse(String pinpadResponse) {
		this.pinpadResponse = pinpadResponse;
	}
	public String getScript() {
		return script;
	}
	public void setScript(String script) {
		this.script = script;
	}
	

}
