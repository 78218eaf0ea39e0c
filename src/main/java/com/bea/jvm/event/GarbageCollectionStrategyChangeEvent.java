/*
 * Records one switch of collector strategy: when it happened, the strategy left and the strategy
 * taken, with the collector as the source. GarbageCollectorTest expects the very instances the
 * collector lists, compared by identity.
 */
package com.bea.jvm.event;

import com.bea.jvm.GarbageCollectionStrategy;

import java.util.EventObject;

/**
 * The garbage collector moved from one strategy to another; the time is in milliseconds since
 * the epoch.
 */
public class GarbageCollectionStrategyChangeEvent extends EventObject {
  private final long time;
  /**
   * Both strategies are kept as passed, null included.
   */
  private final GarbageCollectionStrategy oldStrategy;
  private final GarbageCollectionStrategy newStrategy;

  public GarbageCollectionStrategyChangeEvent(Object source, long time,
      GarbageCollectionStrategy oldStrategy, GarbageCollectionStrategy newStrategy) {
    super(source);
    this.time = time;
    this.oldStrategy = oldStrategy;
    this.newStrategy = newStrategy;
  }

  public long getTime() {
    return time;
  }

  public GarbageCollectionStrategy getOldStrategy() {
    return oldStrategy;
  }

  public GarbageCollectionStrategy getNewStrategy() {
    return newStrategy;
  }
}
