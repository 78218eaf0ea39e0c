/*
 * Holds one collector strategy as a name plus four flags fixed at construction; toString gives the
 * name, which GarbageCollectorTest expects inside the collector's toString. Equality is Object
 * identity, so two instances with the same name and flags are different strategies.
 */
package bea.jmapi;

import com.bea.jvm.GarbageCollectionStrategy;

/**
 * A strategy of the VM's collector, known by its name. The VM builds these in initStrategies.
 */
final class GCStrategyImpl implements GarbageCollectionStrategy {
  private final String name;
  private final boolean generational;
  private final boolean incremental;
  private final boolean concurrent;
  private final boolean parallel;

  /**
   * The default, for a VM that lists no strategies.
   */
  GCStrategyImpl() {
    this("default", false, false, false, false);
  }

  /**
   * Arguments are stored as given; a null name is accepted and makes toString return null.
   */
  GCStrategyImpl(String name, boolean generational, boolean incremental, boolean concurrent,
      boolean parallel) {
    this.name = name;
    this.generational = generational;
    this.incremental = incremental;
    this.concurrent = concurrent;
    this.parallel = parallel;
  }

  public boolean isGenerational() {
    return generational;
  }

  public boolean isIncremental() {
    return incremental;
  }

  public boolean isConcurrent() {
    return concurrent;
  }

  public boolean isParallel() {
    return parallel;
  }

  public String toString() {
    return name;
  }
}
