package com.bea.jvm;

import java.util.Collection;

/**
 * The running JVM and its components. Get it from {@link JVMFactory#getJVM()}.
 */
public interface JVM {
  /**
   * Returns the logging system of this JVM.
   */
  public LoggingSystem getLoggingSystem() throws NotAvailableException;

  /**
   * Returns the diagnostic commands of this JVM.
   */
  public DiagnosticCommand getDiagnosticCommand() throws NotAvailableException;

  /**
   * Returns the profiling system of this JVM.
   */
  public ProfilingSystem getProfilingSystem() throws NotAvailableException;

  /**
   * Returns the loaded classes of this JVM.
   */
  public ClassLibrary getClassLibrary() throws NotAvailableException;

  /**
   * Returns the memory system, which holds the garbage collector.
   */
  public MemorySystem getMemorySystem() throws NotAvailableException;

  /**
   * Returns the operating system this JVM runs on.
   */
  public OperatingSystem getOperatingSystem() throws NotAvailableException;

  /**
   * Returns a collection of {@link NIC}, one for each network interface of the machine.
   */
  public Collection getNICs() throws NotAvailableException;

  /**
   * Returns how this JVM generates code.
   */
  public CodeGenerationStrategy getCodeGenerationStrategy() throws NotAvailableException;
}
