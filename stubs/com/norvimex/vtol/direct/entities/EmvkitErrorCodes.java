/* Stand-in for the POS framework's class of the same name (the host program is not here): only the members the connector calls. */
package com.norvimex.vtol.direct.entities;

/** Codes of the announces that PinpadHelper sends; its message key is "error." + the field name. */
public class EmvkitErrorCodes {
	public static final int PINPAD_READ_CARD = 10107;
	public static final int PINPAD_CONFIRM = 10108;
	public static final int PINPAD_START_INJECT_KEYS = 10109;
	public static final int PINPAD_INJECT_KEYS = 10110;
	public static final int PINPAD_SIGN = 10115;
	public static final int PINPAD_UPDATE_BINS = 10116;
}
