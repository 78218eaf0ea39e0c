/*
 * Checks the JVM handed out by the factory: its concrete component classes, how a logging module's
 * level moves, the operating system's name and virtual memory figures, one NIC per network
 * interface, and the code generation strategy. All tests share one static JVM, so a change made in
 * one test, such as a module's level, is still in place in later tests of the class.
 */
package bea.jmapi;

import static org.junit.jupiter.api.Assertions.*;

import com.bea.jvm.CodeGenerationStrategy;
import com.bea.jvm.JVM;
import com.bea.jvm.JVMFactory;
import com.bea.jvm.LoggingModule;
import com.bea.jvm.Memory;
import com.bea.jvm.NIC;
import com.bea.jvm.OperatingSystem;
import com.bea.jvm.OptimizationLevel;

import java.net.NetworkInterface;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

class JVMImplTest {

  /**
   * Fetched once when the class loads; the first test checks that a second getJVM call returns
   * this same instance.
   */
  static final JVM jvm = JVMFactory.getJVM();

  @Test
  void theServiceRegistrationGivesOneJVMImplWithAllItsComponents() {
    assertTrue(jvm instanceof JVMImpl);
    assertSame(jvm, JVMFactory.getJVM());
    assertTrue(jvm.getLoggingSystem() instanceof LoggingSystemImpl);
    assertTrue(jvm.getDiagnosticCommand() instanceof DiagnosticCommandImpl);
    assertTrue(jvm.getMemorySystem() instanceof MemorySystemImpl);
    assertTrue(jvm.getMemorySystem().getGarbageCollector() instanceof GarbageCollectorImpl);
    assertTrue(jvm.getOperatingSystem() instanceof OperatingSystemImpl);
    assertTrue(jvm.getProfilingSystem() instanceof ProfilingSystemImpl);
    assertTrue(jvm.getClassLibrary() instanceof ClassLibraryImpl);
  }

  @Test
  void loggingModuleLevelRules() {
    List levels = jvm.getLoggingSystem().getLevels();
    LoggingModule m = moduleAboveTheQuietestLevel(levels);
    // Index of the module's default level in the ordered levels list; the chosen module guarantees
    // it is at least 1, so def - 1 below stays in range.
    int def = levels.indexOf(m.getDefaultLevel());
    assertEquals(m.getDefaultLevel(), m.getLevel());
    assertFalse(m.isVerbose());
    // An unknown level name is refused with an exception rather than ignored.
    assertThrows(IllegalArgumentException.class, () -> m.setLevel("LOUDEST"));

    // Turning verbose on raises the level one step above the default: a default at index 2 gives
    // the level at index 3.
    m.setVerbose(true);
    assertEquals(levels.get(def + 1), m.getLevel());
    assertTrue(m.isVerbose());
    // The lower-cased name sets the upper-cased entry from the list, so level names are matched
    // ignoring case.
    m.setLevel(((String) levels.get(levels.size() - 1)).toLowerCase());
    // At the last level verbose has nowhere higher to go, so the level stays at the last entry.
    m.setVerbose(true);
    assertEquals(levels.get(levels.size() - 1), m.getLevel());
    // Turning verbose off drops to one step below the default, not back to the default: a default
    // at index 2 ends at index 1, even though the level was at the last entry.
    m.setVerbose(false);
    assertEquals(levels.get(def - 1), m.getLevel());
    assertFalse(m.isVerbose());
  }

  /**
   * Returns the first module whose default level is not the first entry of the list, so a step
   * below the default exists. A default missing from the list has index -1 and is skipped too.
   */
  private static LoggingModule moduleAboveTheQuietestLevel(List levels) {
    for (Object o : jvm.getLoggingSystem().getModules()) {
      if (levels.indexOf(((LoggingModule) o).getDefaultLevel()) > 0) {
        return (LoggingModule) o;
      }
    }
    throw new AssertionError("no module above " + levels.get(0));
  }

  @Test
  void theOperatingSystemAndItsVirtualMemory() {
    OperatingSystem os = jvm.getOperatingSystem();
    assertEquals(System.getProperty("os.name"), os.getName());
    Memory memory = os.getVirtualMemory();
    long total = memory.getTotalMemory();
    long used = memory.getUsedMemory();
    assertTrue(total > 0 && used > 0 && used <= total, used + "/" + total);
    // Expected form: a Linux OS name, then used and total virtual memory in nested brackets, with
    // a plus sign before the used figure.
    assertTrue(os.toString().matches("Linux\\[Virtual Memory\\[\\+\\d+/\\d+\\]\\]"), os.toString());
  }

  @Test
  void oneNICForEachInterfaceAndTheLoopbackFigures() throws Exception {
    Collection nics = jvm.getNICs();
    // Compares against the count of interfaces the JDK reports; Collections.list turns the
    // enumeration into a list.
    assertEquals(Collections.list(NetworkInterface.getNetworkInterfaces()).size(), nics.size());
    NetworkInterface lo = NetworkInterface.getByName("lo");
    NIC loopback = null;
    for (Object o : nics) {
      // The loopback NIC is recognised by its description starting with the JDK interface's
      // toString followed by "["; if several match, the last one wins.
      if (((NIC) o).getDescription().startsWith(lo + "[")) {
        loopback = (NIC) o;
      }
    }
    assertEquals(lo.getMTU(), loopback.getMTU());
    // Loopback has no hardware address, so it is reported as six zero octets.
    assertEquals("00:00:00:00:00:00", loopback.getMAC());
    // Description format: the interface's text, the MAC in brackets, a comma and space, then the
    // MTU.
    assertEquals(lo + "[00:00:00:00:00:00], " + lo.getMTU(), loopback.getDescription());
  }

  @Test
  void theCodeGenerationStrategyOfAnOptimizingVM() {
    CodeGenerationStrategy s = jvm.getCodeGenerationStrategy();
    assertTrue(s.isOptimizing());
    // The strategy object must also implement OptimizationLevel, or this cast throws
    // ClassCastException.
    assertTrue(((OptimizationLevel) s).getLevel() >= 1);
    assertFalse(s.getDescription().isEmpty());
    // An optimizing strategy still lists no individual optimizations.
    assertTrue(s.getOptimizations().isEmpty());
  }
}
