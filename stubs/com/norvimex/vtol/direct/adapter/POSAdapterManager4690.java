/* Stand-in for the IBM 4690 OS device manager (not here): it reaches the pinpad through the same serial port settings. */
package com.norvimex.vtol.direct.adapter;

import java.util.Map;

public class POSAdapterManager4690 extends POSSerialAdapterRXTX {
	public POSAdapterManager4690(Map config, String device) {
		super(config);
	}
}
