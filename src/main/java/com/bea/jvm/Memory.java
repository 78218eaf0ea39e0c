/*
 * Two byte counts of one memory area: its total and how much is used.
 */
package com.bea.jvm;

/**
 * An amount of memory, in bytes.
 */
public interface Memory {
  public long getTotalMemory() throws NotAvailableException;

  public long getUsedMemory() throws NotAvailableException;
}
