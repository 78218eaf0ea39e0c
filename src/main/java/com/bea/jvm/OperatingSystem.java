/*
 * Names the operating system and reports the machine's virtual memory as a Memory.
 */
package com.bea.jvm;

/**
 * The operating system the JVM runs on.
 */
public interface OperatingSystem extends JVMComponent {
  public String getName() throws NotAvailableException;

  /**
   * Returns the virtual memory of the machine, read afresh on each call.
   */
  public Memory getVirtualMemory() throws NotAvailableException;
}
