/*
 * Profiles the throws of one Throwable class with two switches, single and composite, beside
 * matching single and composite counts and a per-class map of counts.
 */
package com.bea.jvm;

import java.util.Map;

/**
 * Counts the exceptions thrown of one Throwable class, and of its subclasses.
 */
public interface ExceptionProfileEntry {
  public Class getProfiled();

  public boolean isSingleEnabled();

  /**
   * NotAvailableException is unchecked; the throws clause only documents that the JVM may refuse.
   */
  public void setSingleEnabled(boolean on) throws NotAvailableException;

  public boolean isCompositeEnabled();

  public void setCompositeEnabled(boolean on) throws NotAvailableException;

  /**
   * Throws of exactly the profiled class.
   */
  public long getSingleCount();

  /**
   * Throws of the profiled class and its subclasses.
   */
  public long getCompositeCount();

  /**
   * Maps each thrown class, the profiled one or a subclass, to its count.
   */
  public Map getSingleCounts();

  /**
   * Returns an entry that counts from the time it was made.
   */
  public ExceptionProfileEntry getResetableInstance();
}
