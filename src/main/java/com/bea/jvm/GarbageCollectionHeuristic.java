package com.bea.jvm;

/**
 * What the garbage collector optimizes for when it picks a strategy.
 */
public interface GarbageCollectionHeuristic {
}
