/*
 * Receives a GarbageCollectionEvent for collections while it is registered with the collector.
 */
package com.bea.jvm.event;

import java.util.EventListener;

public interface GarbageCollectionListener extends EventListener {
  public void onGarbageCollection(GarbageCollectionEvent event);
}
