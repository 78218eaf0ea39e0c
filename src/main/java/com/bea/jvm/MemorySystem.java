/*
 * Heap figures in bytes, the garbage collector, and three settings that can be written and read
 * back: a suggested heap size, a heap size lock and exit on out of memory.
 */
package com.bea.jvm;

/**
 * The heap of the JVM and its garbage collector.
 */
public interface MemorySystem extends JVMComponent {
  public long getMaxHeapSize() throws NotAvailableException;

  public long getTotalHeapSize() throws NotAvailableException;

  public long getInitialHeapSize() throws NotAvailableException;

  public long getUsedHeapSize() throws NotAvailableException;

  public GarbageCollector getGarbageCollector() throws NotAvailableException;

  /**
   * Advisory: the JVM may take the size into account.
   */
  public void suggestHeapSize(long size) throws NotAvailableException;

  /**
   * GarbageCollectorTest expects 0 before any suggestion and the suggested value afterwards.
   */
  public long getSuggestedHeapSize() throws NotAvailableException;

  public void setHeapSizeLocked(boolean locked) throws NotAvailableException;

  public boolean isHeapSizeLocked() throws NotAvailableException;

  public void setExitOnOutOfMemory(boolean exit) throws NotAvailableException;

  public boolean isExitOnOutOfMemory() throws NotAvailableException;
}
