/*
 * Every operation is native: the VM lists command names, descriptions and parameters, and execute
 * writes a command's output to the given stream.
 */
package bea.jmapi;

import com.bea.jvm.DiagnosticCommand;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;

/**
 * The VM's diagnostic commands; found through the service registration of
 * com.bea.jvm.DiagnosticCommand. The VM parses and runs each command line.
 */
public class DiagnosticCommandImpl extends DiagnosticCommand {

  /**
   * A public no-argument constructor is what service lookup needs to instantiate the class.
   */
  public DiagnosticCommandImpl() {
  }

  public native String[] getAvailableCommandNames();

  public native void execute(String command, OutputStream os) throws IOException;

  public native void executeDefault(String command);

  public native Collection getParameters(String name);

  public native String getDescription(String name);
}
