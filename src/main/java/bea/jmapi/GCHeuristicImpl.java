/*
 * Names one collector heuristic and shows that name as its toString. It keeps Object's equals, so
 * lookups such as contains match by identity, not by name.
 */
package bea.jmapi;

import com.bea.jvm.GarbageCollectionHeuristic;

/**
 * A heuristic of the VM's collector, known by its name. The VM builds these in initHeuristics.
 */
final class GCHeuristicImpl implements GarbageCollectionHeuristic {
  private final String name;

  /**
   * The default, for a VM that lists no heuristics.
   */
  GCHeuristicImpl() {
    this("default");
  }

  GCHeuristicImpl(String name) {
    this.name = name;
  }

  public String toString() {
    return name;
  }
}
