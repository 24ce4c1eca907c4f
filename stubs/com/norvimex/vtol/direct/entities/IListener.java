/* Stand-in for the POS framework's class of the same name (the host program is not here): only the members the connector calls. */
package com.norvimex.vtol.direct.entities;

public interface IListener {
	void processResponse(ResponseMessage message);
}
