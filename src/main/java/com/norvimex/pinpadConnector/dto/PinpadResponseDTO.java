/*
 * Mutable envelope that gathers a response code and message with one slot each for card-read,
 * confirm, sign and generic objects, plus loose strings, a flag and an untyped saveData value.
 * Nothing ties the slots together: any combination may be set or left null, and the class never
 * checks that a nested object matches the code. Nested objects are held by reference, so changes
 * made through them after setting show up here.
 */
package com.norvimex.pinpadConnector.dto;

public class PinpadResponseDTO {

	/**
	 * responseCode and message have no default, so a freshly built instance reports null for both.
	 */
	private String							responseCode;
	private String   						message;
	/**
	 * The request-side and result-side objects for the same operation live in separate fields, so
	 * setting one never fills the other.
	 */
	private PinpadReadCardDTO				pinpadReadCardDTO;
	private PinpadConfirmDTO				pinpadConfirmDTO;
	private PinpadReadCardResponseDTO		pinpadReadCardResponseDTO;
	private PinpadConfirmResponseDTO		pinpadConfirmResponseDTO;
	private String							tokenInject;
	private PinpadSignDTO					pinpadSignDTO;
	private PinpadSignResponseDTO			pinpadSignResponseDTO;
	private String							serialNumber;
	private String							pinpadInjectResponse;
	/**
	 * Declared as Object, so any value can be stored and whoever reads it must know and cast its
	 * real type.
	 */
	private Object	saveData;
	private String	pinBlock;

	private PinpadGernericDTO				pinpadGernericDTO;

	/**
	 * Primitive, so it reads false unless setCanceled(true) runs; unlike the Boolean cancel in
	 * PinpadReadCardDTO, it has no null state.
	 */
	private boolean canceled;

	public String getResponseCode() {
		return responseCode;
	}
	public void setResponseCode(String responseCode) {
		this.responseCode = responseCode;
	}
	public PinpadReadCardResponseDTO getPinpadReadCardResponseDTO() {
		return pinpadReadCardResponseDTO;
	}
	public void setPinpadReadCardResponseDTO(PinpadReadCardResponseDTO pinpadReadCardResponseDTO) {
		this.pinpadReadCardResponseDTO = pinpadReadCardResponseDTO;
	}
	public PinpadConfirmResponseDTO getPinpadConfirmResponseDTO() {
		return pinpadConfirmResponseDTO;
	}
	public void setPinpadConfirmResponseDTO(PinpadConfirmResponseDTO pinpadConfirmResponseDTO) {
		this.pinpadConfirmResponseDTO = pinpadConfirmResponseDTO;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public PinpadReadCardDTO getPinpadReadCardDTO() {
		return pinpadReadCardDTO;
	}
	public void setPinpadReadCardDTO(PinpadReadCardDTO pinpadReadCardDTO) {
		this.pinpadReadCardDTO = pinpadReadCardDTO;
	}
	public PinpadConfirmDTO getPinpadConfirmDTO() {
		return pinpadConfirmDTO;
	}
	public void setPinpadConfirmDTO(PinpadConfirmDTO pinpadConfirmDTO) {
		this.pinpadConfirmDTO = pinpadConfirmDTO;
	}
	public String getTokenInject() {
		return tokenInject;
	}
	public void setTokenInject(String tokenInject) {
		this.tokenInject = tokenInject;
	}
	public PinpadSignResponseDTO getPinpadSignResponseDTO() {
		return pinpadSignResponseDTO;
	}
	public void setPinpadSignResponseDTO(PinpadSignResponseDTO pinpadSignResponseDTO) {
		this.pinpadSignResponseDTO = pinpadSignResponseDTO;
	}
	public String getSerialNumber() {
		return serialNumber;
	}
	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}
	public String getPinpadInjectResponse() {
		return pinpadInjectResponse;
	}
	public void setPinpadInjectResponse(String pinpadInjectResponse) {
		this.pinpadInjectResponse = pinpadInjectResponse;
	}
	/**
	 * @return the saveData
	 */
	public Object getSaveData() {
		return saveData;
	}
	/**
	 * @param saveData the saveData to set
	 */
	public void setSaveData(Object saveData) {
		this.saveData = saveData;
	}
	public PinpadSignDTO getPinpadSignDTO() {
		return pinpadSignDTO;
	}
	public void setPinpadSignDTO(PinpadSignDTO pinpadSignDTO) {
		this.pinpadSignDTO = pinpadSignDTO;
	}
	public String getPinBlock() {
		return pinBlock;
	}
	public void setPinBlock(String pinBlock) {
		this.pinBlock = pinBlock;
	}
	public PinpadGernericDTO getPinpadGernericDTO() {
		return pinpadGernericDTO;
	}
	public void setPinpadGernericDTO(PinpadGernericDTO pinpadGernericDTO) {
		this.pinpadGernericDTO = pinpadGernericDTO;
	}

	public boolean isCanceled() {
		return canceled;
	}

	public void setCanceled(boolean canceled) {
		this.canceled = canceled;
	}
}
