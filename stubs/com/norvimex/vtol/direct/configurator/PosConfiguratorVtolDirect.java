/* Stand-in for the POS framework's class of the same name (the host program is not here): only the members the connector calls. */
package com.norvimex.vtol.direct.configurator;

import java.util.Map;

/** The POS settings as read from their file. */
public class PosConfiguratorVtolDirect {
	private final Map originalMap;

	public PosConfiguratorVtolDirect(Map originalMap) {
		this.originalMap = originalMap;
	}

	public Map getOriginalMap() {
		return originalMap;
	}
}
