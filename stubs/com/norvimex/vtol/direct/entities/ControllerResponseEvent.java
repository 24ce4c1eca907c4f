/* Stand-in for the POS framework's class of the same name (the host program is not here): only the members the connector calls. */
package com.norvimex.vtol.direct.entities;

public class ControllerResponseEvent {
	public static final String EVENT_TYPE_DATA = "DATA";
	public static final String EVENT_TYPE_STATUS = "STATUS";
	public static final String EVENT_TYPE_ERROR = "ERROR";

	private String eventType;
	private String message;

	public String getEventType() {
		return eventType;
	}

	public void setEventType(String eventType) {
		this.eventType = eventType;
	}

	/** The very String that was set: callers compare it with ==. */
	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
