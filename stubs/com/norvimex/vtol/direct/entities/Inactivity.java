/* Stand-in for the POS framework's class of the same name (the host program is not here): only the members the connector calls. */
package com.norvimex.vtol.direct.entities;

public class Inactivity {
	private final long deadline;

	public Inactivity(long millis) {
		deadline = System.currentTimeMillis() + millis;
	}

	public boolean isIdle() {
		return System.currentTimeMillis() >= deadline;
	}
}
