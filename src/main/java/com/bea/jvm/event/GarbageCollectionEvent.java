/*
 * Carries one collection's start and end times, with the reporting collector as the event source;
 * GarbageCollectorTest expects the end at or after the start.
 */
package com.bea.jvm.event;

import java.util.EventObject;

/**
 * A garbage collection, with its start and end in milliseconds since the epoch.
 */
public class GarbageCollectionEvent extends EventObject {
  private final long startTime;
  private final long endTime;

  public GarbageCollectionEvent(Object source, long startTime, long endTime) {
    super(source);
    this.startTime = startTime;
    this.endTime = endTime;
  }

  public long getStartTime() {
    return startTime;
  }

  public long getEndTime() {
    return endTime;
  }
}
