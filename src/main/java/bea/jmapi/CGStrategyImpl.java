/*
 * Holds a code generation strategy's description, level and optimizing flag as given to the
 * constructor, and serves as its own optimization level; it reports no individual optimizations,
 * always returning the shared empty list.
 */
package bea.jmapi;

import com.bea.jvm.CodeGenerationStrategy;
import com.bea.jvm.OptimizationLevel;

import java.util.Collection;
import java.util.Collections;

final class CGStrategyImpl implements CodeGenerationStrategy, OptimizationLevel {
  boolean optimizing;
  private String name;
  int level;

  CGStrategyImpl(String name, int level, boolean optimizing) {
    this.name = name;
    this.level = level;
    this.optimizing = optimizing;
  }

  public String getDescription() {
    return name;
  }

  public int getLevel() { return level; }

  public Collection getOptimizations() {
    return Collections.EMPTY_LIST;
  }

  public boolean isOptimizing() {
    return optimizing;
  }
}
