/* Stand-in for the POS framework's class of the same name (the host program is not here): only the members the connector calls. */
package com.norvimex.vtol.direct.entities;

public class ResponseMessage {
	private final String from;
	private final String to;
	private final String command;
	private final Object message;

	public ResponseMessage(String from, String to, Object message) {
		this(from, to, null, message);
	}

	public ResponseMessage(String from, String to, String command, Object message) {
		this.from = from;
		this.to = to;
		this.command = command;
		this.message = message;
	}

	public Object getMessage() {
		return message;
	}

	public String getCommand() {
		return command;
	}

	public String toString() {
		return from + "->" + to + (command == null ? "" : " " + command) + ": " + message;
	}
}
