/*
 * Mutable holder for a set of flags, a few strings and several raw byte arrays, with no
 * validation. Setters and getters pass values straight through, except removeOptionalKeys, which
 * reads the optionalKeys flag and clears it in one call so the flag is consumed once. Byte arrays
 * are kept by reference in both directions, so anyone holding an array can change what this object
 * reports.
 */
package com.norvimex.pinpadConnector.dto;

public class PinpadDTO {
	private boolean firstInitialization;
	private boolean injection;
	private boolean forceKeysInjection;
	private boolean optionalKeys;
	private boolean updateBins;
	private String tokenET;
	private boolean nipExitoso;
	/**
	 * Every byte[] field starts null, and nothing here checks lengths or contents, so callers
	 * decide any expected size.
	 */
	private byte[] workingKey;
	private String keyType;
	private String keyRSA;
	private byte[] versionRsa;
	private byte[] moduloRsa;
	private byte[] exponenteRsa;
	private byte[] crc32Rsa;
	private byte[] masterKey;
	private byte[] checkValue;
	private byte[] crc32;
	private boolean confirmNip;
	
	public boolean isForceKeysInjection() {
		return forceKeysInjection;
	}
	public void setForceKeysInjection(boolean forceKeysInjection) {
		this.forceKeysInjection = forceKeysInjection;
	}
	public boolean isUpdateBins() {
		return updateBins;
	}
	public void setUpdateBins(boolean updateBins) {
		this.updateBins = updateBins;
	}
	public String getTokenET() {
		return tokenET;
	}
	public void setTokenET(String tokenET) {
		this.tokenET = tokenET;
	}
	public boolean isInjection() {
		return injection;
	}
	public void setInjection(boolean injection) {
		this.injection = injection;
	}
	public boolean isFirstInitialization() {
		return firstInitialization;
	}
	public void setFirstInitialization(boolean firstInitialization) {
		this.firstInitialization = firstInitialization;
	}

	public boolean isOptionalKeys() {
		return this.optionalKeys;
	}

	/**
	 * Read-and-clear: with optionalKeys true, the first call returns true and leaves the flag
	 * false, so a second call returns false until setOptionalKeys(true) runs again.
	 */
	public boolean removeOptionalKeys() {
		// The value is saved first because the next line resets the flag and the old value would
		// otherwise be lost.
		boolean auxOptionalKeys = this.optionalKeys;
		this.optionalKeys = false;
		return auxOptionalKeys;
	}

	public void setOptionalKeys(boolean optionalKeys) {
		this.optionalKeys = optionalKeys;
	}
	public boolean isNipExitoso() {
		return nipExitoso;
	}
	public void setNipExitoso(boolean nipExitoso) {
		this.nipExitoso = nipExitoso;
	}
	
	public String getKeyType() {
		return keyType;
	}
	public void setKeyType(String keyType) {
		this.keyType = keyType;
	}
	public String getKeyRSA() {
		return keyRSA;
	}
	public void setKeyRSA(String keyRSA) {
		this.keyRSA = keyRSA;
	}
	public byte[] getVersionRsa() {
		return versionRsa;
	}
	public void setVersionRsa(byte[] versionRsa) {
		this.versionRsa = versionRsa;
	}
	public byte[] getModuloRsa() {
		return moduloRsa;
	}
	public void setModuloRsa(byte[] moduloRsa) {
		this.moduloRsa = moduloRsa;
	}
	public byte[] getExponenteRsa() {
		return exponenteRsa;
	}
	public void setExponenteRsa(byte[] exponenteRsa) {
		this.exponenteRsa = exponenteRsa;
	}
	public byte[] getCrc32Rsa() {
		return crc32Rsa;
	}
	public void setCrc32Rsa(byte[] crc32Rsa) {
		this.crc32Rsa = crc32Rsa;
	}
	public boolean isConfirmNip() {
		return confirmNip;
	}
	public void setConfirmNip(boolean confirmNip) {
		this.confirmNip = confirmNip;
	}
	public byte[] getMasterKey() {
		return masterKey;
	}
	public void setMasterKey(byte[] masterKey) {
		// The stored array is the caller's own instance, not a copy, so changing its bytes later
		// changes what getMasterKey returns.
		this.masterKey = masterKey;
	}
	public byte[] getCheckValue() {
		return checkValue;
	}
	public void setCheckValue(byte[] checkValue) {
		this.checkValue = checkValue;
	}
	public byte[] getCrc32() {
		return crc32;
	}
	public void setCrc32(byte[] crc32) {
		this.crc32 = crc32;
	}
	public byte[] getWorkingKey() {
		return workingKey;
	}
	public void setWorkingKey(byte[] workingKey) {
		this.workingKey = workingKey;
	}
	
}
