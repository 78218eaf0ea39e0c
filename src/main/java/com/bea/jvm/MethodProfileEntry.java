/*
 * A per-method profile with separate switches for invocation counting and for timing, each paired
 * with its reading.
 */
package com.bea.jvm;

/**
 * Counts the invocations of one method and the time spent in it.
 */
public interface MethodProfileEntry {
  public boolean isInvocationCountEnabled();

  public void setInvocationCountEnabled(boolean on) throws NotAvailableException;

  public boolean isTimingEnabled();

  public void setTimingEnabled(boolean on) throws NotAvailableException;

  /**
   * MethodProfileImpl returns 0 here while invocation counting is switched off.
   */
  public long getInvocations();

  /**
   * Returns the time spent in the method, in nanoseconds.
   */
  public long getTiming();

  /**
   * Returns an entry that counts from the time it was made.
   */
  public MethodProfileEntry getResetableInstance();
}
