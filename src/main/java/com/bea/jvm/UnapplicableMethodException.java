/*
 * Extends NotAvailableException, so handlers of that also catch refusals to profile a method.
 */
package com.bea.jvm;

/**
 * Thrown for a method that the JVM cannot profile, such as a native or an abstract method.
 */
public class UnapplicableMethodException extends NotAvailableException {
  public UnapplicableMethodException(String message) {
    super(message);
  }
}
