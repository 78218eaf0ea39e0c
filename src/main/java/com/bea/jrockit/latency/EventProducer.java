/*
 * Keeps one producer's event table as two maps keyed by the same id, filled by addEvent from
 * within this package and read through the getters.
 */
package com.bea.jrockit.latency;

import java.util.HashMap;
import java.util.Map;

/**
 * A producer of latency events, as its definition names it: each event type id with a name and a
 * level.
 */
public class EventProducer {

	private final String name;
	private final Map<Integer, String> eventNames = new HashMap<Integer, String>();
	private final Map<Integer, Short> eventLevels = new HashMap<Integer, Short>();

	EventProducer(String name) {
		this.name = name;
	}

	/**
	 * A repeated id overwrites both entries: adding id 3 as x at level 2, then as y at level 5,
	 * leaves y at 5.
	 */
	void addEvent(int id, String eventName, short level) {
		eventNames.put(id, eventName);
		eventLevels.put(id, level);
	}

	public String getName() {
		return name;
	}

	/**
	 * Returns null for an id the producer does not define.
	 */
	public String getEventName(int id) {
		return eventNames.get(id);
	}

	/**
	 * Returns -1 for an id the producer does not define.
	 */
	public short getEventLevel(int id) {
		Short level = eventLevels.get(id);
		return level != null ? level : -1;
	}
}
