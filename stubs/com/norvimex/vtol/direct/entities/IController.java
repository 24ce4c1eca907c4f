/* Stand-in for the POS framework's class of the same name (the host program is not here): only the members the connector calls. */
package com.norvimex.vtol.direct.entities;

public interface IController {
	Object initialize(Object configurator);
	Object execute(String command, Object param);
	void setListener(IListener listener);
}
