/*
 * Declares what a pinpad adapter offers callers: opening and closing a serial link, numbered
 * synchronization steps, lettered command messages carrying amounts, authorization data, scripts
 * or key bytes, a controller link for device events, and setters and getters for pinpad version
 * and clean C54 data.
 */
package com.norvimex.pinpadConnector.adapter.bancomer;

import com.norvimex.pinpadConnector.adapter.IPOSPinpadController;

public interface IPOSPinpadEMVBancomerAdapter {

	boolean openSerial();

	void closeSerial();

    void synchronize1();
    
    void synchronize2();
    
    void synchronize3();
    
    void synchronize4();

    void sendMessageC30();
    
    /**
     * In POSPinpadEMVBancomerAdapterSynchronize the amount becomes four big-endian bytes, so it
     * must be non-negative to encode as expected.
     */
    void sendMessageC31(int amount);
    
    /**
     * In POSPinpadEMVBancomerAdapterSynchronize each string becomes a one-byte-length field, so
     * each argument must be non-null and at most 255 characters.
     */
    void sendMessageC34(int status, String authorization, String code, String tlv);
    
    void sendMessageC20();
    
    void sendMessageC51(boolean venta,boolean cancelacion, boolean inyeccion, int amount, int cashBack);
    
    void sendMessageC54(String authorization, String code, String tag91,String isoCode);
    
    void sendMessageC54Clean();
    
    void synchronize5EncriptKey();
    
    void sendMessageZ10();
    
    void sendMessageZ11(String tokenEX);
    
    void sendMessageC14(String tokenET);
    
    void setDeviceEventConnector(IPOSPinpadController controller);
    
    void sendMessageZ4();
    
    void sendMessageC25(String type, String script,String numScript);
    
    void sendMessageC12(String type);
    
    void setBinesID(String value);
    
    void sendMessageC50 (int amount);
    
    void sendMessageQ8();
    
    String getPinpadVersionC50();
    
    String getCleanC54();

    void sendMessageZ1(boolean confirmNip);
    
    void sendMessageZ5(boolean value);
    
    void sendMessageZ9(byte[] workingKey, byte[] crc32);
    
    void sendMessageZ6(String keyType);
    
    void sendMessageZ7();
    
    void sendMessageZ8(byte[] masterKey, byte[] checkValue, byte[] crc32);
    
    void sendMessageZ12(byte[] versionRsa, byte[] moduloRsa, byte[] exponenteRsa, byte[] crc32Rsa);
    
    void setPinpadVersionC50 (boolean enabled);
    
    void sendMessageCC1();
    
}
