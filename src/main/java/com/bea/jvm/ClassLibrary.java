package com.bea.jvm;

import java.util.Collection;

/**
 * The classes loaded in the JVM.
 */
public interface ClassLibrary {
  /**
   * Returns every loaded class with this binary name, whatever its loader; empty if none.
   */
  public Collection getAllClasses(String name);
}
