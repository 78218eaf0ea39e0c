/*
 * Reports the operating system name and its virtual memory. The name is read once per instance
 * from the os.name system property inside a privileged action, defaulting to Unknown. Virtual
 * memory is an anonymous Memory whose figures call the natives on every access, with nothing
 * cached.
 */
package bea.jmapi;

import com.bea.jvm.Memory;
import com.bea.jvm.NotAvailableException;
import com.bea.jvm.OperatingSystem;

import java.security.AccessController;

import sun.security.action.GetPropertyAction;

public class OperatingSystemImpl extends JVMComponentImpl
    implements OperatingSystem {

  private String os =
    AccessController.doPrivileged(new GetPropertyAction("os.name", "Unknown"));

  private final Memory virtualMemory =
      new Memory() {
        public long getTotalMemory() {
          return getTotalVirtualMemory();
        }

        public long getUsedMemory() {
          return getUsedVirtualMemory();
        }

        public String toString() {
          return "Virtual Memory[+" + getUsedMemory() + "/"
              + getTotalMemory() + "]";
        }
      };

  public OperatingSystemImpl(JVMImpl jvm) {
    super(jvm);
  }

  private native long getTotalVirtualMemory();

  private native long getUsedVirtualMemory();

  public String getName() throws NotAvailableException {
    return os;
  }

  public Memory getVirtualMemory() throws NotAvailableException {
    return virtualMemory;
  }

  public String toString() {
    // Prints the name followed by the virtual memory as Virtual Memory[+used/total].
    return getName() + "[" + virtualMemory + "]";
  }

}
