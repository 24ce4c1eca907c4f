/*
 * Mutable holder of track, card, chip and device strings, four nullable Boolean flags, one
 * primitive flag, an Integer and an open map. Only setCvv changes its input, turning an empty
 * string into null; every other setter stores what it is given. PinpadResponseDTO carries one
 * instance in its pinpadReadCardResponseDTO field.
 */
package com.norvimex.pinpadConnector.dto;

import java.util.Map;

public class PinpadReadCardResponseDTO {

	/**
	 * All String fields start null, and none but cvv is normalized, so an empty track or account
	 * number stays an empty string.
	 */
	private String  track1;
	private String  track2;
	private String  track2BinExcepcion;
	private String	expirationDate;
	private String	cvv;
	private String  accountNumber;
	/**
	 * Boxed Integer, so null means never set, and unboxing it at a call site throws
	 * NullPointerException.
	 */
	private Integer input;
	private String  pinpadName;
	private String  communication;
	private String criptograma;
	/**
	 * nip, firmaElectronica, sinFirma and reverseForty are boxed Boolean, so each can be null as
	 * well as true or false, and their getters return the boxed value as stored.
	 */
	private Boolean nip;
	private Boolean firmaElectronica;
	private Boolean sinFirma;
	private Boolean reverseForty;
	private String bin;
	/**
	 * Primitive, unlike the boxed flags above, so it reads false until setBinResponse(true) runs
	 * and can never be null.
	 */
	private boolean binResponse;
	private String	cardSequenceNumber;
	private String	emvFullGradeIcc;
	private String	chipTokens;
	private String	applicationID;
	private String	applicationLabel;
	private String	preferredName;
	private String	emvEncryptedData;
	private String  printableExpirationDate;
	private String  pinpadResponse;
	private String  versionPinpad;
	private String  serialPinpad;
	/**
	 * Raw Map without type parameters, so entries are unchecked and readers must cast them; the
	 * setter stores the caller's map instance itself.
	 */
	private Map	additionalParams;

	public Map getAdditionalParams() {
		return additionalParams;
	}

	public void setAdditionalParams(Map additionalParams) {
		this.additionalParams = additionalParams;
	}

	public String getTrack1() {
		return track1;
	}
	public void setTrack1(String track1) {
		this.track1 = track1;
	}
	public String getTrack2() {
		return track2;
	}
	public void setTrack2(String track2) {
		this.track2 = track2;
	}

	public String getTrack2BinExcepcion() {
		return track2BinExcepcion;
	}

	public void setTrack2BinExcepcion(String track2BinExcepcion) {
		this.track2BinExcepcion = track2BinExcepcion;
	}

	public String getAccountNumber() {
		return accountNumber;
	}
	public void setAccountNumber(String accountNumber) {
		this.accountNumber = accountNumber;
	}
	public Integer getInput() {
		return input;
	}
	public void setInput(Integer input) {
		this.input = input;
	}
	public String getPinpadName() {
		return pinpadName;
	}
	public void setPinpadName(String pinpadName) {
		this.pinpadName = pinpadName;
	}
	public String getCommunication() {
		return communication;
	}
	public void setCommunication(String communication) {
		this.communication = communication;
	}
	public String getCardSequenceNumber() {
		return cardSequenceNumber;
	}
	public void setCardSequenceNumber(String cardSequenceNumber) {
		this.cardSequenceNumber = cardSequenceNumber;
	}
	public String getEmvFullGradeIcc() {
		return emvFullGradeIcc;
	}
	public void setEmvFullGradeIcc(String emvFullGradeIcc) {
		this.emvFullGradeIcc = emvFullGradeIcc;
	}
	public String getChipTokens() {
		return chipTokens;
	}

	public void setChipTokens(String chipTokens) {
		this.chipTokens = chipTokens;
	}
		
	public Boolean getNip() {
		return nip;
	}

	public void setNip(Boolean nip) {
		this.nip = nip;
	}

	public Boolean getFirmaElectronica() {
		return firmaElectronica;
	}

	public void setFirmaElectronica(Boolean firmaElectronica) {
		this.firmaElectronica = firmaElectronica;
	}

	/**
	 * Returns the boxed value, so a caller writing if (getReverseForty()) throws
	 * NullPointerException when it was never set.
	 */
	public Boolean getReverseForty() {
		return reverseForty;
	}

	public void setReverseForty(Boolean reverseForty) {
		this.reverseForty = reverseForty;
	}

	public String getExpirationDate() {
		return expirationDate;
	}

	public void setExpirationDate(String expirationDate) {
		this.expirationDate = expirationDate;
	}

	public Boolean getSinFirma() {
		return sinFirma;
	}
	
	public void setSinFirma(Boolean sinFirma) {
		this.sinFirma = sinFirma;
	}

	public String getCvv() {
		return cvv;
	}

	/**
	 * Normalizes an empty value so that getCvv yields only null or a non-empty string: "" becomes
	 * null, null stays null, and "123" or even " " is kept as given.
	 */
	public void setCvv(String cvv) {
		// The null check must come first, because calling length() on null would throw
		// NullPointerException.
		if (cvv != null) {
			if (cvv.length() == 0) {
				cvv = null;
			}
		}
		// Assigns the possibly replaced local, not the original argument, so the empty-to-null
		// change is what gets stored.
		this.cvv = cvv;
	}
	public String getApplicationID() {
		return applicationID;
	}

	public void setApplicationID(String applicationID) {
		this.applicationID = applicationID;
	}

	public String getCriptograma() {
		return criptograma;
	}

	public void setCriptograma(String criptograma) {
		this.criptograma = criptograma;
	}

	public boolean isBinResponse() {
		return binResponse;
	}

	/**
	 * The parameter sets binResponse, not the bin string field.
	 */
	public void setBinResponse(boolean binResponse) {
		this.binResponse = binResponse;
	}

	public String getBin() {
		return bin;
	}

	public void setBin(String bin) {
		this.bin = bin;
	}

	public String getApplicationLabel() {
		return this.applicationLabel;
	}

	public void setApplicationLabel(String applicationLabel) {
		this.applicationLabel = applicationLabel;
	}

	public String getPreferredName() {
		return this.preferredName;
	}

	public void setPreferredName(String preferredName) {
		this.preferredName = preferredName;
	}

  public String getEmvEncryptedData() {
    return emvEncryptedData;
  }

  public void setEmvEncryptedData(String emvEncryptedData) {
    this.emvEncryptedData = emvEncryptedData;
  }

	public String getPrintableExpirationDate() {
		return printableExpirationDate;
	}

	public void setPrintableExpirationDate(String printableExpirationDate) {
		this.printableExpirationDate = printableExpirationDate;
	}

	public String getPinpadResponse() {
		return pinpadResponse;
	}

	public void setPinpadResponse(String pinpadResponse) {
		this.pinpadResponse = pinpadResponse;
	}

	public String getVersionPinpad() {
		return versionPinpad;
	}

	public void setVersionPinpad(String versionPinpad) {
		this.versionPinpad = versionPinpad;
	}

	public String getSerialPinpad() {
		return serialPinpad;
	}

	public void setSerialPinpad(String serialPinpad) {
		this.serialPinpad = serialPinpad;
	}
}
