/*
 * Holds a byte array named sign and a crc32 string, exposing the bytes in two ways.
 */
package com.norvimex.pinpadConnector.dto;

import com.norvimex.vtol.direct.util.POSUtil;

public class PinpadSignResponseDTO {

	private byte[]	sign;
	private String	crc32;
	
	/**
	 * Returns POSUtil.getAscToHex of the stored bytes as text, while getSignByteArray returns the
	 * same array itself.
	 */
	public String getSign() {
		return POSUtil.getAscToHex(sign);
	}
	public byte[] getSignByteArray(){
		return sign;
	}
	public void setSign(byte[] sign) {
		this.sign = sign;
	}
	public String getCrc32() {
		return crc32;
	}
	public void setCrc32(String crc32) {
		this.crc32 = crc32;
	}
	
	
}
