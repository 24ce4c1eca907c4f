/*
 * Shared string and number constants for the pinpad connector. They cover event commands and their
 * parameter key, pinpad message codes, response map keys, card input types and error keys. Every
 * Integer is built with new Integer, so each one is its own object; compare these with equals,
 * never with ==.
 */
package com.norvimex.pinpadConnector;

public class PinpadConstant
{
    /**
     * Event names below are the command strings that PinpadController.execute compares with
     * equals.
     */
    public static final String CHECK_INJECT_KEYS_EVENT 		= "CHECK_INJECT_KEYS_EVENT";
	public static final String START_INJECT_KEYS_EVENT 		= "START_INJECT_KEYS_EVENT";
	public static final String INJECT_KEYS_EVENT 			= "INJECT_KEYS_EVENT";
	public static final String READ_CARD_EVENT 				= "READ_CARD_EVENT";
	public static final String READ_CARD_C51_EVENT			= "READ_CARD_C51_EVENT";
	public static final String CONFIRM_EVENT 				= "CONFIRM_EVENT";
	public static final String CANCEL_EVENT 				= "CANCEL_EVENT";
	public static final String UPDATE_BINS                  = "UPDATE_BINS";
    public static final String SIGN                 = "SIGN";

	/**
	 * Key under which execute looks up the request DTO in its parameter map.
	 */
	public static final String DTO_DATA 					= "DTO_DATA";
	
	/**
	 * Message and step codes, 1 to 29 with no repeats inside this group. A change here must keep
	 * them distinct.
	 */
	public static final Integer PINPAD_MENSAJE_OPEN 		= new Integer(1);
    public static final Integer PINPAD_WRITE 				= new Integer(2);
    public static final Integer PINPAD_MENSAJE_C30 			= new Integer(3);
    public static final Integer PINPAD_MENSAJE_C31 			= new Integer(4);
    public static final Integer PINPAD_MENSAJE_C34 			= new Integer(5);
    public static final Integer PINPAD_MENSAJE_C20 			= new Integer(6);
    public static final Integer PINPAD_SYNCHRONIZE_1		= new Integer(7);
    public static final Integer PINPAD_SYNCHRONIZE_2	 	= new Integer(8);
    public static final Integer PINPAD_SYNCHRONIZE_3 		= new Integer(9);
    public static final Integer PINPAD_SYNCHRONIZE_4 		= new Integer(10);
    public static final Integer PINPAD_MENSAJE_C51 			= new Integer(11);
    public static final Integer PINPAD_MENSAJE_C54 			= new Integer(12);
    public static final Integer PINPAD_SYNCHRONIZE_5_ENCRYPT= new Integer(13);
    public static final Integer PINPAD_MENSAJE_Z10 			= new Integer(14);
    public static final Integer PINPAD_MENSAJE_Z11 			= new Integer(15);

    public static final Integer PINPAD_MENSAJE_C14 			= new Integer(16);
    public static final Integer PINPAD_MENSAJE_C25 			= new Integer(17);
    public static final Integer PINPAD_MENSAJE_C12 			= new Integer(18);
    public static final Integer PINPAD_MENSAJE_Z4			= new Integer(19); 
    public static final Integer PINPAD_MENSAJE_C50			= new Integer(20);
    public static final Integer PINPAD_MENSAJE_Q8			= new Integer(21);

    public static final Integer PINPAD_MENSAJE_Z1			= new Integer(22);
    public static final Integer PINPAD_MENSAJE_Z9			= new Integer(23);

    public static final Integer PINPAD_MENSAJE_Z6			= new Integer(24);
    public static final Integer PINPAD_MENSAJE_Z7			= new Integer(25);
    public static final Integer PINPAD_MENSAJE_Z8			= new Integer(26);
    public static final Integer PINPAD_MENSAJE_Z12			= new Integer(27);

    public static final Integer PINPAD_MENSAJE_CC1          = new Integer(28);

    public static final Integer PINPAD_MENSAJE_C54_CLEAN	= new Integer(29);

    
    /**
     * Keys for response values. The C31, C34 and C51 prefixes pair each key with the message of
     * the same name.
     */
    public static final String  PINPAD_C31_AMOUNT           = "C31_amount";
    public static final String  PINPAD_C34_STATUS           = "C34_status";
    public static final String  PINPAD_C34_AUTHORIZATION    = "C34_authorization";
    public static final String  PINPAD_C34_RESPONSE_CODE    = "C34_code";
    public static final String  PINPAD_C34_TOKEN_TLV    = "C34_tlv";
    public static final String  PINPAD_C51_AMOUNT           = "C51_amount";
    public static final String  PINPAD_C51_INYECTION        = "C51_inyection";
    public static final String  PINPAD_C51_VENTA            = "C51_venta";
    /**
     * The names from here to PINPAD_RESPONSE_AUTHORIZATION are used as their own values. Renaming
     * a value breaks any map lookup that uses the literal.
     */
    public static final String  PINPAD_TAGS                 = "PINPAD_TAGS";
    public static final String 	AUTHORIZATION_INPUT_TYPE 	= "AUTHORIZATION_INPUT_TYPE";
    public static final String 	APROBACION_TELEFONICA		= "APROBACION_TELEFONICA";
    public static final String 	PINPAD_RESPONSE_AUTHORIZATION		    = "PINPAD_RESPONSE_AUTHORIZATION";

    /**
     * Card input types, 1 to 6. They reuse numbers from the message codes above, so a value only
     * means something together with the field it came from. For example, 1 is PINPAD_BAND here but
     * PINPAD_MENSAJE_OPEN there.
     */
    public static final Integer PINPAD_BAND   				= new Integer(1);
    public static final Integer SMART_CHIP   				= new Integer(2);
    public static final Integer FALLBACK_BAND  				= new Integer(3);
    public static final Integer PINPAD_MANUAL               = new Integer(4);
    public static final Integer CONTACTLESS                 = new Integer(5);
    public static final Integer MSR_CONTACTLESS             = new Integer(6);

    /**
     * Dotted error keys with an error.pinpad prefix. Callers pass the key, not readable text.
     */
    public static final String ERROR_FALLBACK_MAX			= "error.pinpad.fallback.max";
    public static final String ERROR_DATA_BAND 				= "error.pinpad.data.band";
    public static final String ERROR_CARD_REMOVED           = "error.pinpad.removed.card";
    public static final String ERROR_REMOVE_CARD            = "error.pinpad.remove.card";
    public static final String ERROR_READ_CARD              = "error.pinpad.read.card";
    public static final String ERROR_CARD_BLOCKED           = "error.pinpad.card.blocked";
    public static final String ERROR_READ_CHIP               = "error.pinpad.read.chip";
    public static final String ERROR_CONFIRM_REVERSE40      = "error.pinpad.confirm.reverseForty";
    public static final String ERROR_CONFIRM                = "error.pinpad.confirm";
    public static final String ERROR_CONFIRM_EMV            = "error.pinpad.confirm.emv";
    public static final String ERROR_SIGN                   = "error.pinpad.sign";
    public static final String ERROR_SIGN_TIME_OUT          = "error.pinpad.sign.timeout";
    public static final String ERROR_SIGN_CANCEL            = "error.pinpad.sign.cancel";
}
