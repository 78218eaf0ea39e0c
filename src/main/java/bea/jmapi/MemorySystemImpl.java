/*
 * Reports heap sizes and heap settings through native calls and hands back the garbage collector
 * given at construction. Heap size suggestions, the size lock and exit-on-out-of-memory are read
 * and written natively, with no state kept in Java.
 */
package bea.jmapi;

import com.bea.jvm.GarbageCollector;
import com.bea.jvm.MemorySystem;
import com.bea.jvm.NotAvailableException;

public class MemorySystemImpl extends JVMComponentImpl implements MemorySystem {

  private final GarbageCollector garbageCollector;

  public MemorySystemImpl(JVMImpl jvm, GarbageCollector gc) {
    super(jvm);
    this.garbageCollector = gc;
  }

  public native long getMaxHeapSize();

  public native long getTotalHeapSize();

  public native long getInitialHeapSize();

  public native long getUsedHeapSize();

  public GarbageCollector getGarbageCollector() throws NotAvailableException {
    return garbageCollector;
  }

  /**
   *  Advisory
   */
  public native void suggestHeapSize(long size);

  public native long getSuggestedHeapSize();

  public native void setHeapSizeLocked(boolean b);

  public native boolean isHeapSizeLocked();

  public native void setExitOnOutOfMemory(boolean b);

  public native boolean isExitOnOutOfMemory();

  public String getDescription() {
    return "Default MemorySystem";
  }

}
