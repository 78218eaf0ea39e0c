package com.bea.jvm;

import java.security.AccessController;
import java.security.PrivilegedExceptionAction;
import java.util.Iterator;
import java.util.ServiceLoader;

/**
 * Factory class for obtaining the JVM instance.
 */
public class JVMFactory {
  private static JVM m_jvm;
  
  /**
   * Returns the JVM instance, creating it on first use.
   */
  public static synchronized JVM getJVM() throws NotAvailableException {
    // A failed creation leaves this null, so the next call tries again.
    if ( m_jvm == null ) {
      m_jvm = createJVM();
    }
    return m_jvm;
  }
  
  /**
   * NotAvailableException is thrown here without a throws clause, so it is unchecked.
   */
  private static JVM createJVM() {
    try {
      return (JVM)AccessController.doPrivileged(new PrivilegedExceptionAction() {
        public Object run() throws Exception {
          // check the system property for an implementation class
          String prop = System.getProperty("com.bea.jvm.JVM.Impl");
          // The property takes precedence over service lookup. The named class needs a public
          // no-argument constructor.
          if (prop != null) {
            return Class.forName(prop).newInstance();
          }
          Iterator providers = ServiceLoader.load(JVM.class).iterator();
          return providers.next();
        }
      });
    } catch (SecurityException e) {
        // SecurityException is rethrown unchanged. Other failures, including a missing provider,
        // become NotAvailableException.
        throw e;
    } catch (Exception e) {
        throw new NotAvailableException("JVM implementation "+e);
    }
  }

}
