/*
 * Checks profiling entries against code run in the test itself: exceptions are thrown and caught
 * in loops, a summing method is called a known number of times, and the counts each entry reports
 * are compared. Counting starts only once an entry is enabled, and disabling it clears its
 * figures. Also checks that the class library finds loaded classes, including array classes, by
 * name.
 */
package bea.jmapi;

import static org.junit.jupiter.api.Assertions.*;

import com.bea.jvm.ExceptionProfileEntry;
import com.bea.jvm.JVM;
import com.bea.jvm.JVMFactory;
import com.bea.jvm.MethodProfileEntry;
import com.bea.jvm.ProfilingSystem;
import com.bea.jvm.UnapplicableMethodException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ProfilingTest {

  static final JVM jvm = JVMFactory.getJVM();
  static final ProfilingSystem profiling = jvm.getProfilingSystem();

  /**
   * Throws the same instance the given number of times; each throw is one exception event of t's
   * own class.
   */
  static void throwAndCatch(Throwable t, int times) {
    for (int i = 0; i < times; i++) {
      try {
        throw t;
      } catch (Throwable caught) {
      }
    }
  }

  /**
   * Profiled target; its loop gives each call enough work for the measured timing to exceed zero.
   */
  static int work(int n) {
    int sum = 0;
    for (int i = 0; i < n; i++) {
      sum += i;
    }
    return sum;
  }

  @Test
  void exceptionsAreCountedByClassAndWithTheirSubclasses() {
    ExceptionProfileEntry e = profiling.newExceptionProfileEntry(IOException.class);
    e.setSingleEnabled(true);
    throwAndCatch(new IOException(), 3);
    throwAndCatch(new FileNotFoundException(), 2);
    // Single counting matches the exact class only, so the two FileNotFoundException throws are
    // left out: 3, not 5.
    assertEquals(3, e.getSingleCount());
    // Composite counting is still off, so it reports nothing yet.
    assertEquals(0, e.getCompositeCount());
    e.setCompositeEnabled(true);
    // Enabling composite counting after the throws still reports 3 + 2 = 5, so the subclass events
    // were recorded before it was enabled.
    assertEquals(5, e.getCompositeCount());
    Map expected = new HashMap();
    expected.put(IOException.class, 3L);
    expected.put(FileNotFoundException.class, 2L);
    // Per-class counts are Long values keyed by the exact thrown class.
    assertEquals(expected, e.getSingleCounts());

    // The resettable view starts at zero whatever the parent has counted.
    ExceptionProfileEntry resettable = e.getResetableInstance();
    assertEquals(0, resettable.getSingleCount());
    assertEquals(0, resettable.getCompositeCount());
    throwAndCatch(new FileNotFoundException(), 1);
    // FileNotFoundException is a subclass of IOException, so only the composite count moves.
    assertEquals(0, resettable.getSingleCount());
    assertEquals(1, resettable.getCompositeCount());
    // Enabling a flag on the resettable view resets its counts to zero, even when counting was
    // already active.
    resettable.setSingleEnabled(true);
    resettable.setCompositeEnabled(true);
    assertEquals(0, resettable.getSingleCount());
    assertEquals(0, resettable.getCompositeCount());

    // Disabling both flags clears the counts and the per-class map.
    e.setSingleEnabled(false);
    e.setCompositeEnabled(false);
    assertEquals(0, e.getSingleCount());
    assertEquals(0, e.getCompositeCount());
    assertTrue(e.getSingleCounts().isEmpty());
    // A class that is not a Throwable is refused with ClassCastException.
    assertThrows(ClassCastException.class, () -> profiling.newExceptionProfileEntry(String.class));
  }

  @Test
  void methodInvocationsAreCountedAndTimed() throws Exception {
    MethodProfileEntry e = profiling.newMethodProfileEntry(
        ProfilingTest.class.getDeclaredMethod("work", int.class));
    e.setInvocationCountEnabled(true);
    e.setTimingEnabled(true);
    for (int i = 0; i < 7; i++) {
      work(1000);
    }
    // Seven calls of work, each counted once.
    assertEquals(7, e.getInvocations());
    assertTrue(e.getTiming() > 0);
    e.setInvocationCountEnabled(false);
    e.setTimingEnabled(false);
    // Disabling clears both the count and the timing to zero.
    assertEquals(0, e.getInvocations());
    assertEquals(0, e.getTiming());
    Method hashCode = Object.class.getMethod("hashCode");
    // A method the profiler cannot instrument, here Object.hashCode, is refused with
    // UnapplicableMethodException.
    assertThrows(UnapplicableMethodException.class, () -> profiling.newMethodProfileEntry(hashCode));
  }

  @Test
  void theClassLibraryFindsLoadedClassesByName() {
    assertTrue(jvm.getClassLibrary().getAllClasses("java.lang.String").contains(String.class));
    // Array classes are found by their binary name, here the array-of-String form.
    assertTrue(jvm.getClassLibrary().getAllClasses("[Ljava.lang.String;").contains(String[].class));
    // An unknown name gives an empty collection, not an exception.
    assertTrue(jvm.getClassLibrary().getAllClasses("no.such.LoadedClass").isEmpty());
  }
}
