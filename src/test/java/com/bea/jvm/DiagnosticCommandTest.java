/*
 * Checks the diagnostic command facade of the JVM: the visible command set and its parameter
 * metadata, a hidden command that is reachable only by its exact name, help text, the equivalent
 * forms of execute and their refusal of malformed arguments, the start and stop rules of the
 * memleak server, and the garbage collector's gc call. All tests share one static instance.
 */
package com.bea.jvm;

import static org.junit.jupiter.api.Assertions.*;

import com.bea.jvm.DiagnosticCommand.Command;
import com.bea.jvm.DiagnosticCommand.Parameter;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class DiagnosticCommandTest {

  static final DiagnosticCommand dc = JVMFactory.getJVM().getDiagnosticCommand();

  @Test
  void commandsWithTheirDescriptionsAndParameters() {
    Set<String> names = new HashSet<>(Arrays.asList(dc.getAvailableCommandNames()));
    // Exactly three visible commands; print_properties is not among them, although getCommand
    // still returns it.
    assertEquals(new HashSet<>(Arrays.asList("help", "runsystemgc", "memleakserver")), names);
    assertEquals(3, dc.getCommands().size());

    Command memleak = dc.getCommand("memleakserver");
    // Parameters come in declared order: action, force, then an int parameter.
    Iterator params = memleak.getParameters().iterator();
    Parameter action = (Parameter) params.next();
    Parameter force = (Parameter) params.next();
    assertTrue(action.isRequired());
    assertEquals(String.class, action.getTypeClass());
    assertEquals("action - (string) start or stop", action.getDescription());
    assertEquals("force - (boolean, false) whether a running server is stopped first",
        force.getDescription());
    assertEquals(Boolean.FALSE, force.getDefaultValue());
    assertEquals(Integer.TYPE, ((Parameter) params.next()).getTypeClass());
    // Command text: name, " : ", description, then each parameter's default on its own
    // tab-indented name=value line; action has no default and shows as null.
    assertEquals("memleakserver : " + memleak.getDescription()
        + "\n\taction=null\n\tforce=false\n\tversion=1\n\tport=0", memleak.toString());

    String text = dc.toString();
    // The facade's text wraps every command's text in a braced block, and the same text is also
    // its description.
    assertTrue(text.startsWith("DiagnosticCommands {\n") && text.endsWith("}"));
    assertTrue(text.contains(memleak.toString()));
    assertEquals(text, dc.getDescription());
  }

  @Test
  void theHiddenCommandIsHandedOutAsInternalAndUnknownNamesAreRefused() {
    Command hidden = dc.getCommand("print_properties");
    // A hidden command is marked "(internal)" in its text.
    assertTrue(hidden.toString().startsWith("print_properties : (internal) "));
    // Executing it returns the system properties as key=value lines.
    assertTrue(hidden.execute().contains("java.version=" + System.getProperty("java.version") + "\n"));
    // getCommand and getParameters refuse unknown names with NotAvailableException, while execute
    // refuses them with IllegalArgumentException.
    assertThrows(NotAvailableException.class, () -> dc.getCommand("nosuchcommand"));
    assertThrows(NotAvailableException.class, () -> dc.getParameters("nosuchcommand"));
  }

  @Test
  void helpListsTheVisibleCommandsOrDescribesOne() {
    String all = dc.execute("help");
    for (String name : dc.getAvailableCommandNames()) {
      // Each visible name followed by a space appears in the full help listing, and the hidden
      // command does not.
      assertTrue(all.contains(name + " "), all);
    }
    assertFalse(all.contains("print_properties"));
    Command gc = dc.getCommand("runsystemgc");
    String one = gc.help();
    // Help for one command: name, colon, description, newline, then tab-indented parameter
    // descriptions.
    assertTrue(one.startsWith("runsystemgc: " + gc.getDescription() + "\n"), one);
    assertTrue(one.contains("\tfull - (boolean, false) "), one);
  }

  @Test
  void theFormsOfExecuteAgreeAndBadLinesAreRefused() throws Exception {
    // An argument line holds space-separated name=value pairs, each parsed into its parameter's
    // type.
    String full = dc.execute("runsystemgc", "full=true");
    assertEquals("Full garbage collection done.\n", full);
    // The parameter list, map and output stream forms all produce the same output as the argument
    // line.
    assertEquals(full, dc.execute("runsystemgc", Collections.singletonList(new Parameter("full", true))));
    assertEquals(full, dc.execute("runsystemgc", Collections.singletonMap("full", Boolean.TRUE)));
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    dc.getCommand("runsystemgc").execute("full=true", os);
    assertEquals(full, os.toString("UTF-8"));
    // Without arguments full defaults to false, which gives the non-full message.
    assertEquals("Garbage collection done.\n", dc.getCommand("runsystemgc").execute());

    assertThrows(IllegalArgumentException.class, () -> dc.execute("nosuchcommand"));
    // Refused in turn: an unknown parameter name, a non-boolean value, a token without "=", a
    // non-integer value for an int parameter, and a line missing the required action.
    assertThrows(IllegalArgumentException.class, () -> dc.execute("runsystemgc", "depth=3"));
    assertThrows(IllegalArgumentException.class, () -> dc.execute("runsystemgc", "full=maybe"));
    assertThrows(IllegalArgumentException.class, () -> dc.execute("runsystemgc", "now"));
    assertThrows(IllegalArgumentException.class, () -> dc.execute("memleakserver", "port=1x"));
    assertThrows(IllegalArgumentException.class, () -> dc.execute("memleakserver", "force=true"));
    // A value containing a space is refused even when passed in a parameter list, and the message
    // ends with that value.
    IllegalArgumentException quoted = assertThrows(IllegalArgumentException.class,
        () -> dc.execute("memleakserver", List.of(new Parameter("action", "go on"))));
    assertTrue(quoted.getMessage().endsWith("go on"), quoted.getMessage());
  }

  @Test
  void aRunningMemleakServerIsReplacedOnlyWhenForced() {
    // Starting while a server runs throws IllegalStateException unless force=true is given, in
    // which case a server is started again.
    assertTrue(dc.execute("memleakserver", "action=start").startsWith("Memleak server started"));
    assertThrows(IllegalStateException.class, () -> dc.execute("memleakserver", "action=start"));
    assertTrue(dc.execute("memleakserver", "action=start force=true").startsWith("Memleak server started"));
    // Stopping at the end leaves no server running in the shared instance for later tests.
    assertEquals("Memleak server stopped.\n", dc.execute("memleakserver", "action=stop"));
  }

  @Test
  void executeDefaultPrintsToStandardOutput() throws Exception {
    // System.out is swapped for a UTF-8 capture and restored in finally, so a failure cannot leave
    // later output going into the buffer.
    PrintStream out = System.out;
    ByteArrayOutputStream captured = new ByteArrayOutputStream();
    System.setOut(new PrintStream(captured, true, "UTF-8"));
    try {
      dc.executeDefault("runsystemgc", "full=false");
    } finally {
      System.setOut(out);
    }
    // executeDefault prints the command's output to standard output.
    assertEquals("Garbage collection done.\n", captured.toString("UTF-8"));
  }

  @Test
  void theCollectorsGcRunsTheCommand() {
    // A gc call must raise the collector's total collection count.
    GarbageCollector gc = JVMFactory.getJVM().getMemorySystem().getGarbageCollector();
    long count = gc.getTotalGarbageCollectionCount();
    gc.gc();
    assertTrue(gc.getTotalGarbageCollectionCount() > count);
  }
}
