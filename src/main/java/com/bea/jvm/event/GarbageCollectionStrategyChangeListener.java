/*
 * Receives GarbageCollectionStrategyChangeEvents from the collector while it is registered.
 */
package com.bea.jvm.event;

import java.util.EventListener;

public interface GarbageCollectionStrategyChangeListener extends EventListener {
  public void onGarbageCollectionStrategyChange(GarbageCollectionStrategyChangeEvent event);
}
