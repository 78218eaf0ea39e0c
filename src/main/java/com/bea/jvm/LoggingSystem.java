package com.bea.jvm;

import java.util.Collection;
import java.util.List;

/**
 * The logging of the JVM: its levels and its modules.
 */
public interface LoggingSystem {
  /**
   * Returns the level names, quietest first.
   */
  public List getLevels() throws NotAvailableException;

  /**
   * Returns a collection of {@link LoggingModule}.
   */
  public Collection getModules() throws NotAvailableException;
}
