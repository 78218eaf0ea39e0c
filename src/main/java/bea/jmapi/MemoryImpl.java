/*
 * Base for a named memory component: subclasses supply total and used memory, and toString prints
 * them as name[+used/total], reading both on each call.
 */
package bea.jmapi;

import com.bea.jvm.Memory;

/**
 *  Base implementation of Memory
 */
public abstract class MemoryImpl extends JVMComponentImpl implements Memory {

  private String name;

  public MemoryImpl(JVMImpl jvm, String name) {
    super(jvm);
    this.name = name;
  }

  public abstract long getTotalMemory();
  public abstract long getUsedMemory();

  public String toString() {
    return name + "[+" + getUsedMemory() + "/" + getTotalMemory() + "]";
  }
}
