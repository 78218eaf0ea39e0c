/*
 * Reduces an optimization setting to one integer, read through getLevel.
 */
package com.bea.jvm;

/**
 * How far the JVM optimizes; 0 is no optimization.
 */
public interface OptimizationLevel {
  public int getLevel();
}
