/* Stand-in for the POS framework's class of the same name (the host program is not here): only the members the connector calls. */
package com.norvimex.vtol.direct.util;

public class Utils4690 {
	public static boolean runsInOS4690() {
		return System.getProperty("os.name", "").indexOf("4690") >= 0;
	}
}
