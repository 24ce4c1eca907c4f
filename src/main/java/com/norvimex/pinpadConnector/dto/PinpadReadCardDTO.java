/*
 * Mutable holder of a transaction type, amount strings, several flags and an open map of extra
 * parameters. Nothing is validated or converted; values pass straight through the setters and
 * getters.
 */
package com.norvimex.pinpadConnector.dto;

import java.util.Map;

public class PinpadReadCardDTO {

	/**
	 * Boxed Integer, so it can be null, and unboxing a null into an int at a call site throws
	 * NullPointerException.
	 */
	private Integer	transactionType;
	/**
	 * Amounts are kept as text, so their format is whatever the caller sets.
	 */
	private String	amount;
	private String	cashBackAmount;
	private boolean	readBin;
	private boolean	mobilePayment;
	private String	originalDate;
	private boolean	initInject;
	private boolean qps;
	/**
	 * Boxed Boolean with three states, null, true and false, unlike the other flags, which are
	 * primitives defaulting to false.
	 */
	private Boolean cancel;
	/**
	 * Raw Map without type parameters, so keys and values are unchecked and callers must cast what
	 * they read.
	 */
	private Map additionalParams;

	public Integer getTransactionType() {
		return transactionType;
	}

	public void setTransactionType(Integer transactionType) {
		this.transactionType = transactionType;
	}

	public String getAmount() {
		return amount;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}

	public String getCashBackAmount() {
		return cashBackAmount;
	}

	public void setCashBackAmount(String cashBackAmount) {
		this.cashBackAmount = cashBackAmount;
	}

	public boolean isReadBin() {
		return readBin;
	}

	public void setReadBin(boolean readBin) {
		this.readBin = readBin;
	}

	public boolean isMobilePayment() {
		return mobilePayment;
	}

	public void setMobilePayment(boolean mobilePayment) {
		this.mobilePayment = mobilePayment;
	}

	public String getOriginalDate() {
		return originalDate;
	}

	public void setOriginalDate(String originalDate) {
		this.originalDate = originalDate;
	}

	public boolean isInitInject() {
		return initInject;
	}

	public void setInitInject(boolean initInject) {
		this.initInject = initInject;
	}

	public boolean isQps() {
		return qps;
	}

	public void setQps(boolean qps) {
		this.qps = qps;
	}

	public Map getAdditionalParams() {
		return additionalParams;
	}

	public void setAdditionalParams(Map additionalParams) {
		this.additionalParams = additionalParams;
	}

    public Boolean getCancel() {
        return cancel;
    }

    public void setCancel(Boolean cancel) {
        this.cancel = cancel;
    }
}
