/*
 * Plain mutable holder for seven strings and two flags, with no logic of its own, so every String
 * starts null and both booleans start false until a setter runs; PinpadResponseDTO can carry one
 * in its pinpadConfirmDTO field.
 */
package com.norvimex.pinpadConnector.dto;

public class PinpadConfirmDTO {
	/**
	 * Strings are stored exactly as given; no setter trims, validates or replaces null.
	 */
	private String		code;
	private String		isoCode;
	private String		authorization;
	private String		optionalKeys;
	private String		trxId;
	private String		chipTokens;
	private String		emvFullGradeIcc;
	private boolean		queryPan;
	/**
	 * The getter isPointsLookup and setter setPointsLookup pair up as the bean property
	 * pointsLookup, not under the field name isPointsLookup.
	 */
	private boolean 	isPointsLookup;

	public boolean isPointsLookup() {
		return isPointsLookup;
	}

	public void setPointsLookup(boolean pointsLookup) {
		isPointsLookup = pointsLookup;
	}

	public String getChipTokens() {
		return chipTokens;
	}
	
	public void setChipTokens(String chipTokens) {
		this.chipTokens = chipTokens;
	}

	public String getEmvFullGradeIcc() {
		return emvFullGradeIcc;
	}

	public void setEmvFullGradeIcc(String emvFullGradeIcc) {
		this.emvFullGradeIcc = emvFullGradeIcc;
	}

	public String getCode() {
		return code;
	}
	public void setCode(String code) {
		this.code = code;
	}
	public String getAuthorization() {
		return authorization;
	}
	public void setAuthorization(String authorization) {
		this.authorization = authorization;
	}
	public String getTrxId() {
		return trxId;
	}
	public void setTrxId(String trxId) {
		this.trxId = trxId;
	}
	public String getOptionalKeys() {
		return optionalKeys;
	}
	public void setOptionalKeys(String optionalKeys) {
		this.optionalKeys = optionalKeys;
	}

	public String getIsoCode() {
		return isoCode;
	}

	public void setIsoCode(String isoCode) {
		this.isoCode = isoCode;
	}

	public boolean isQueryPan() {
		return queryPan;
	}

	public void setQueryPan(boolean queryPan) {
		this.queryPan = queryPan;
	}
}
