/*
 * One network interface of the machine, as a JVM component, reporting its hardware address and
 * MTU.
 */
package com.bea.jvm;

/**
 * A network interface of the machine.
 */
public interface NIC extends JVMComponent {
  /**
   * Returns the hardware address, as two-digit hex bytes joined by ':', or null if unknown.
   */
  public String getMAC() throws NotAvailableException;

  public long getMTU() throws NotAvailableException;
}
