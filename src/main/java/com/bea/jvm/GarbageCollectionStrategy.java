/*
 * Four independent yes-or-no traits of a collection strategy; GCStrategyImpl fixes them at
 * construction.
 */
package com.bea.jvm;

/**
 * A way for the garbage collector to collect.
 */
public interface GarbageCollectionStrategy {
  public boolean isGenerational();

  public boolean isIncremental();

  public boolean isConcurrent();

  public boolean isParallel();
}
