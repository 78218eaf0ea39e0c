package bea.jmapi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A convenience base class for a component that manages listeners.  The
 * implementation of this class is conservative about allocation, and uses a
 * copy-on-write approach to ensure that listener modification can occur
 * concurrently with event propagation.
 *
 */
public abstract class ListenerComponent extends JVMComponentImpl {

  /**
   * Hook called when the first listener is added.  No-op per default.
   *
   */
  protected void addedFirstListener() {
  }

  /**
   * Hook called when the last listener is removed.  No-op per default.
   *
   */
  protected void removedLastListener() {
  }

  /**
   * A published list is never changed. It is replaced whole under the lock, so sendEvent reads a
   * snapshot without locking.
   */
  private List listeners = Collections.EMPTY_LIST;

  private Object listenerLock = new Object();

  public ListenerComponent(JVMImpl jvm) {
    super(jvm);
  }

  public void addListener(Object listener) {

    synchronized(listenerLock) {

      final List oList = listeners;
      final List nList = new ArrayList(oList.size() + 1);
      nList.addAll(oList);
      nList.add(listener);

      // The hook runs under the lock, before the new list becomes visible.
      if(oList.isEmpty()) {
        addedFirstListener();
      }

      listeners = nList;
    }
  }

  public boolean removeListener(Object listener) {

    synchronized(listenerLock) {

      final List oList = listeners;

      final List nList = new ArrayList(oList);
      // Removes the first equal entry. The list is replaced even when nothing matched.
      nList.remove(listener);

      //be careful: copy-on-write
      listeners = nList;

      // Also fires when removing from an already empty list.
      if(nList.isEmpty()) {
        removedLastListener();
      }

      return oList.size() != nList.size();
    }
  }

  public void sendEvent(Object event) {
    final List myListeners = listeners;
    for(int i = 0, n = myListeners.size(); i < n; i++) {
      try {
        sendEvent(myListeners.get(i), event);
      }
      catch(Throwable t) {
      }
    }
  }

  public boolean hasListeners() {
    return listeners.size() > 0;
  }

  protected abstract void sendEvent(Object listener, Object event);

  protected Object listenerLock() {
    return listenerLock;
  }

}
