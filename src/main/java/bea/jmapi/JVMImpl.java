/*
 * Builds its components in the constructor and hands them out from getters, so each of the six
 * component getters returns the same instance on every call. getNICs builds fresh objects on each
 * call, and getCodeGenerationStrategy is answered by native code.
 */
package bea.jmapi;

import com.bea.jvm.ClassLibrary;
import com.bea.jvm.CodeGenerationStrategy;
import com.bea.jvm.DiagnosticCommand;
import com.bea.jvm.JVM;
import com.bea.jvm.LoggingSystem;
import com.bea.jvm.MemorySystem;
import com.bea.jvm.NotAvailableException;
import com.bea.jvm.OperatingSystem;
import com.bea.jvm.ProfilingSystem;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;

/**
 * The JVM as the VM presents it. Its components are created once, here; found through the
 * service registration of com.bea.jvm.JVM.
 */
public class JVMImpl implements JVM {

  private final LoggingSystem loggingSystem;
  private final DiagnosticCommand diagnosticCommand;
  private final MemorySystem memorySystem;
  private final OperatingSystem operatingSystem;
  private final ProfilingSystem profilingSystem;
  private final ClassLibrary classLibrary;

  /**
   * Components receive this object before the constructor finishes; a field assigned later in this
   * order, such as classLibrary while ProfilingSystemImpl is built, is still null at that point.
   */
  public JVMImpl() {
    loggingSystem = new LoggingSystemImpl();
    diagnosticCommand = DiagnosticCommand.getDiagnosticCommand();
    // The memory system and its collector are built together and share this JVMImpl.
    memorySystem = new MemorySystemImpl(this, new GarbageCollectorImpl(this));
    operatingSystem = new OperatingSystemImpl(this);
    profilingSystem = new ProfilingSystemImpl(this);
    classLibrary = new ClassLibraryImpl(this);
  }

  public LoggingSystem getLoggingSystem() {
    return loggingSystem;
  }

  public DiagnosticCommand getDiagnosticCommand() {
    return diagnosticCommand;
  }

  public ProfilingSystem getProfilingSystem() {
    return profilingSystem;
  }

  public ClassLibrary getClassLibrary() {
    return classLibrary;
  }

  public MemorySystem getMemorySystem() {
    return memorySystem;
  }

  public OperatingSystem getOperatingSystem() {
    return operatingSystem;
  }

  /**
   * A new NICImpl for each network interface, on each call.
   */
  public Collection getNICs() throws NotAvailableException {
    // A new list per call, so callers may change it without affecting later calls.
    ArrayList nics = new ArrayList();
    try {
      for (Enumeration e = NetworkInterface.getNetworkInterfaces(); e.hasMoreElements(); ) {
        nics.add(new NICImpl(this, (NetworkInterface)e.nextElement()));
      }
    } catch (SocketException e) {
      // The checked SocketException becomes the unchecked NotAvailableException, keeping only its
      // message.
      throw new NotAvailableException(e.getMessage());
    }
    return nics;
  }

  public native CodeGenerationStrategy getCodeGenerationStrategy();
}
