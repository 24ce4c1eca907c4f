/* Stand-in for the POS framework's class of the same name (the host program is not here): only the members the connector calls. */
package com.norvimex.vtol.direct.entities;

import java.util.HashMap;

/** The POS settings handed to the connector; the connector reads it as a Map. */
public class PosConfiguration extends HashMap {
}
