/*
 * Describes how the JVM generates code: whether it optimizes, and the optimizations where they are
 * listed.
 */
package com.bea.jvm;

import java.util.Collection;

/**
 * How the JVM generates code.
 */
public interface CodeGenerationStrategy extends Describable {
  /**
   * Returns the individual optimizations, if the JVM lists them.
   */
  public Collection getOptimizations();

  public boolean isOptimizing();
}
