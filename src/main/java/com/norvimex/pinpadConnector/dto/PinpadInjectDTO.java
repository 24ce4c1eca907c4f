/*
 * Mutable holder of three flags and a token string, built either empty or with the one-argument
 * constructor.
 */
package com.norvimex.pinpadConnector.dto;

public class PinpadInjectDTO {

	private boolean	inyection;
	private boolean	forceInjection;
	private String	token;
	private boolean	injecting;
	
	public PinpadInjectDTO() {
		
	}
	
	/**
	 * Sets inyection to true and copies force into forceInjection; injecting stays false and token
	 * null, so new PinpadInjectDTO(false) gives inyection true and forceInjection false.
	 */
	public PinpadInjectDTO(boolean force) {
		this.inyection = true;
		this.forceInjection = force;
	}
	
	
	public boolean isInyection() {
		return inyection;
	}
	public void setInyection(boolean inyection) {
		this.inyection = inyection;
	}
	public boolean isForceInjection() {
		return forceInjection;
	}
	public void setForceInjection(boolean forceInjection) {
		this.forceInjection = forceInjection;
	}
	public boolean isInjecting() {
		return injecting;
	}
	public void setInjecting(boolean injecting) {
		this.injecting = injecting;
	}
	public String getToken() {
		return token;
	}
	public void setToken(String token) {
		this.token = token;
	}
		
}
