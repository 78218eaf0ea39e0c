/*
 * A factory for profile entries; ProfilingSystemImpl returns a new entry on every call, so entries
 * are never shared.
 */
package com.bea.jvm;

import java.lang.reflect.Method;

/**
 * Makes profile entries for methods and exceptions.
 */
public interface ProfilingSystem {
  public MethodProfileEntry newMethodProfileEntry(Method method)
      throws UnapplicableMethodException, NotAvailableException;

  public ExceptionProfileEntry newExceptionProfileEntry(Class throwableType)
      throws ClassCastException, NotAvailableException;
}
