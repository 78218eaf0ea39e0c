/*
 * Unchecked, so the throws clauses across these interfaces document refusal without forcing
 * callers to catch it.
 */
package com.bea.jvm;

/**
 * Thrown when the JVM cannot provide a feature or a piece of information. It is unchecked, so it
 * may be thrown without a throws clause.
 */
public class NotAvailableException extends RuntimeException {
  public NotAvailableException() {
    super();
  }

  public NotAvailableException(String message) {
    super(message);
  }
}
