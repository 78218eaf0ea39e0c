/*
 * Gives each component a back reference to its JVMImpl and a getDescription that falls back to
 * toString, so overriding toString also changes the description.
 */
package bea.jmapi;

import com.bea.jvm.JVMComponent;

/**
 * Base class of the components of a JVMImpl. A component with no description of its own is
 * described by its toString.
 */
public abstract class JVMComponentImpl implements JVMComponent {

  protected final JVMImpl jvm;

  public JVMComponentImpl(JVMImpl jvm) {
    this.jvm = jvm;
  }

  public String getDescription() {
    return toString();
  }
}
