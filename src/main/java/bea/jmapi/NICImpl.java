/*
 * Describes one network interface with its MAC address and MTU. A static initializer prepares
 * native IDs and reflectively opens NetworkInterface's private index field inside a privileged
 * action, leaving it null if that fails.
 */
package bea.jmapi;

import com.bea.jvm.NIC;

import java.net.NetworkInterface;
import java.security.AccessController;
import java.security.PrivilegedAction;

public class NICImpl extends JVMComponentImpl implements NIC {

  private final NetworkInterface nif;

  private String mac;
  private long mtu;

  private static final java.lang.reflect.Field indexField;

  static {
    initIDs();
    java.lang.reflect.Field f;
    try {
      f = (java.lang.reflect.Field)AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
              try {
                final java.lang.reflect.Field f = NetworkInterface.class.getDeclaredField("index");
                f.setAccessible(true);
                return f;
              }
              catch(Exception e) {
                // this is legitimately possible if security manager disallows access.
                return null;
              }
            }
          });
    }
    catch(Throwable t) {
      f = null;
    }
    indexField = f;
  }

  public NICImpl(JVMImpl jvm, NetworkInterface nif) {
    super(jvm);
    this.nif = nif;
    int i = -1;
    try {
      // Without the field, or if reading it fails, index -1 is passed on.
      if(indexField != null) {
        i = indexField.getInt(nif);
      }
    }
    catch(Exception e) {
    }
    // The Java code never assigns mac or mtu; they keep what native init sets, and otherwise stay
    // null and 0.
    init(i);
  }

  private native void init(int idx);

  private static native void initIDs();

  public String getMAC() {
    return mac;
  }

  public long getMTU() {
    return mtu;
  }

  public String getDescription() {
    return nif.toString() + "[" + mac + "], " + mtu;
  }

}
