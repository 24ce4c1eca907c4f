package com.norvimex.pinpadConnector.dto;

/**
 * Carries the arguments of the sign prompt, formatted into pinpad.sign.message; null until set.
 */
public class PinpadSignDTO {

	/**
	 * Kept by reference: later changes to the caller's array show through.
	 */
	private Object[]	args;

	public Object[] getArgs() {
		return args;
	}
	public void setArgs(Object[] args) {
		this.args = args;
	}

}
