/* Stand-in for the POS framework's class of the same name (the host program is not here): only the members the connector calls. */
package com.norvimex.vtol.direct.entities;

import java.util.LinkedList;

/** First in, first out, shared between the caller's thread and the adapter's worker. */
public class MessageQueue {
	private final LinkedList items = new LinkedList();

	public synchronized void push(Object item) {
		items.addLast(item);
	}

	public synchronized Object pop() {
		return items.isEmpty() ? null : items.removeFirst();
	}

	public synchronized boolean isEmpty() {
		return items.isEmpty();
	}
}
