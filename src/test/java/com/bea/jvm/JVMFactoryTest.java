/*
 * Checks that the com.bea.jvm.JVM.Impl property chooses the factory's class and that a successful
 * creation is cached.
 */
package com.bea.jvm;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class JVMFactoryTest {

  public static class OtherJVM extends bea.jmapi.JVMImpl {
  }

  @Test
  void thePropertyNamesTheImplementationAndAFailedCreationIsTriedAgain() {
    System.setProperty("com.bea.jvm.JVM.Impl", "no.such.JVM");
    // The failed creation is not cached: the next call tries again with the new property.
    assertThrows(NotAvailableException.class, JVMFactory::getJVM);
    System.setProperty("com.bea.jvm.JVM.Impl", OtherJVM.class.getName());
    JVM jvm = JVMFactory.getJVM();
    assertEquals(OtherJVM.class, jvm.getClass());
    assertSame(jvm, JVMFactory.getJVM());
  }
}
