/*
 * Exposes the collector's strategies, heuristics, counters, nursery size and pause-time target,
 * mostly through native calls. The strategy and heuristic arrays are filled once at construction,
 * and the current entry is picked by indexing them with a native index on every call. GC events
 * reach GarbageCollectionListeners through the inherited listener list, and an inner listener
 * component watches those events to report strategy changes. Forcing a collection goes through a
 * diagnostic command looked up lazily.
 */
package bea.jmapi;

import com.bea.jvm.DiagnosticCommand;
import com.bea.jvm.GarbageCollectionHeuristic;
import com.bea.jvm.GarbageCollectionStrategy;
import com.bea.jvm.GarbageCollector;
import com.bea.jvm.NotAvailableException;
import com.bea.jvm.event.FinalizationListener;
import com.bea.jvm.event.GarbageCollectionEvent;
import com.bea.jvm.event.GarbageCollectionListener;
import com.bea.jvm.event.GarbageCollectionStrategyChangeEvent;
import com.bea.jvm.event.GarbageCollectionStrategyChangeListener;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

public class GarbageCollectorImpl extends ListenerComponent
  implements GarbageCollector
{
  private final ListenerComponent gcStrategyListeners;

  private final GarbageCollectionStrategy[] strategies;
  private final GarbageCollectionHeuristic[] heuristics;

  // Diagnostic command used for forcing gc.
  private DiagnosticCommand.Command gcCommand;

  public GarbageCollectorImpl(JVMImpl jvm) {
    super(jvm);
    GarbageCollectionStrategy[] s;
    GarbageCollectionHeuristic[] h;
    // On NotAvailableException from either native call, both arrays fall back to a single default
    // entry.
    try {
      s = initStrategies();
      h = initHeuristics();
    } catch (NotAvailableException e) {
      // create default strategy and heuristic
      s = new GarbageCollectionStrategy[]{ new GCStrategyImpl() };
      h = new GarbageCollectionHeuristic[]{ new GCHeuristicImpl() };
    }
    strategies = s;
    heuristics = h;
    // Created last because its constructor calls getGarbageCollectionStrategy, which reads
    // strategies.
    gcStrategyListeners = new GCStrategyListeners(jvm);
  }

  public String toString() {
    StringBuffer buf = new StringBuffer();
    if (isDynamic()) {
      buf.append("Dynamic GC, current strategy: ");
    }
    buf.append(getGarbageCollectionStrategy().toString());
    return buf.toString();
  }

  private native GarbageCollectionStrategy[] initStrategies();
  private native GarbageCollectionHeuristic[] initHeuristics();

  private native int getStrategy0();
  private native int getHeuristic0();

  /**
   * Second listener list, for strategy-change listeners. While it has at least one listener it is
   * itself registered as a GC listener on the outer collector, and after each collection it
   * compares the current strategy by identity with the last one seen.
   */
  private class GCStrategyListeners extends ListenerComponent implements
  GarbageCollectionListener {

    private GarbageCollectionStrategy strategy;

    public GCStrategyListeners(JVMImpl jvm) {
      super(jvm);
      strategy = getGarbageCollectionStrategy();
    }

    // called with the listener lock held

    protected void addedFirstListener() {
      // Refreshes the remembered strategy so a change made while nobody was listening is not
      // reported on the next collection.
      strategy = getGarbageCollectionStrategy();
      addGarbageCollectionListener(this);

    }

    protected void removedLastListener() {
      removeGarbageCollectionListener(this);
    }

    protected void sendEvent(Object listener, Object event) {
      ((GarbageCollectionStrategyChangeListener) listener)
      .onGarbageCollectionStrategyChange(
          (GarbageCollectionStrategyChangeEvent) event);
    }

    // GarbageCollectionListener

    public void onGarbageCollection(GarbageCollectionEvent event) {
      GarbageCollectionStrategy s = getGarbageCollectionStrategy();
      if (s != strategy) {
        // The event carries the collection's end time plus the old and new strategy; the inherited
        // sendEvent(Object) delivers it to each registered change listener.
        sendEvent(new GarbageCollectionStrategyChangeEvent(
            GarbageCollectorImpl.this, event.getEndTime(), strategy, s));
        strategy = s;
      }
    }

  }

  public boolean isGenerational() throws NotAvailableException {
    return getGarbageCollectionStrategy().isGenerational();
  }

  public native boolean hasCompaction() throws NotAvailableException;

  public boolean isIncremental() throws NotAvailableException {
    return getGarbageCollectionStrategy().isIncremental();
  }

  public boolean isConcurrent() throws NotAvailableException {
    return getGarbageCollectionStrategy().isConcurrent();
  }

  public boolean isParallel() throws NotAvailableException {
    return getGarbageCollectionStrategy().isParallel();
  }

  public native long getTotalGarbageCollectionCount();

  public native long getLastGCStart();

  public native long getLastGCEnd();

  public native long getTotalGarbageCollectionTime();

  private native long getNurserySize0();

  public long getNurserySize() {
    // Only available when the current GC uses a nursery.
    long nurserySize = getNurserySize0();
    // The native size is read first but returned only when the strategy is generational and the
    // size is nonzero; a generational strategy reporting 0 also throws.
    if (isGenerational() && nurserySize != 0)
      return nurserySize;
    throw new NotAvailableException(
        "getNurserySize is not supported unless the current GC is using"
            + " a nursery.");
  }

  private native void setNurserySize0(long size);

  public void setNurserySize(long nurserySize) {
    // Only available when the current GC uses a nursery.
    if (isGenerational()) {
      setNurserySize0(nurserySize);
    } else {
      throw new NotAvailableException(
          "setNurserySize is not supported unless the current GC is using"
              + " a nursery.");
    }
  }

  public void addGarbageCollectionListener(GarbageCollectionListener listener) {
    super.addListener(listener);
  }

  public void removeGarbageCollectionListener(
      GarbageCollectionListener listener)
  {
    super.removeListener(listener);
  }

  public void addFinalizationListener(FinalizationListener listener)
      throws NotAvailableException {
    // Finalization listeners are not supported: both add overloads and the remove method throw
    // NotAvailableException.
    addFinalizationListener(listener, false);
  }

  public void addFinalizationListener(FinalizationListener listener,
      boolean onlyFailed) throws NotAvailableException {
    throw new NotAvailableException();
  }

  public void removeFinalizationListener(FinalizationListener listener)
      throws NotAvailableException {
    throw new NotAvailableException();
  }

  public Collection getGarbageCollectionStrategies()
      throws NotAvailableException {
      return Collections.unmodifiableCollection(Arrays.asList(strategies));
  }

  public GarbageCollectionStrategy getGarbageCollectionStrategy()
      throws NotAvailableException {
    // Because the native index selects from the array, the result is one of the same instances
    // returned by getGarbageCollectionStrategies.
    return strategies[getStrategy0()];
  }

  public GarbageCollectionHeuristic getGarbageCollectionHeuristic() {
    return heuristics[getHeuristic0()];
  }

  public Collection getGarbageCollectionHeuristics()
      throws NotAvailableException {
      return Collections.unmodifiableCollection(Arrays.asList(heuristics));
  }

  private native void suggestGCStrategy(int i);

  public void suggestGarbageCollectionStrategy(GarbageCollectionStrategy strategy) {
    // Matches by identity, so only instances taken from getGarbageCollectionStrategies are
    // accepted; any other object, even an equal one, throws NotAvailableException.
    for (int i = 0; i < strategies.length; i++) {
      if (strategies[i] == strategy){
        suggestGCStrategy(i);
        return;
      }
    }
    throw new NotAvailableException(strategy.toString());
  }

  public boolean isDynamic() throws NotAvailableException {
    // With a single strategy this is false whatever isSelfOptimizing reports.
    return strategies.length > 1 && isSelfOptimizing();
  }

  public native boolean isSelfOptimizing();

  public void addGarbageCollectionStrategyChangeListener(
      GarbageCollectionStrategyChangeListener l) {
    gcStrategyListeners.addListener(l);
  }

  public void removeGarbageCollectionStrategyChangeListener(
      GarbageCollectionStrategyChangeListener l) {
    gcStrategyListeners.removeListener(l);
  }

  private native void setPauseTimeTarget0(long max);

  public void setPauseTimeTarget(long max) throws NotAvailableException {
    // The native call's UnsupportedOperationException is rethrown as NotAvailableException with
    // the same message.
    try {
      setPauseTimeTarget0(max);
    } catch(UnsupportedOperationException e) {
      throw new NotAvailableException(e.getMessage());
    }
  }

  public native long getPauseTimeTarget();

  public native long getMinPauseTimeTarget();

  public native long getMaxPauseTimeTarget();

  public void gc() {
    // The command is cached after a successful lookup. If the lookup fails, System.gc() runs and
    // gcCommand stays null, so later calls retry the lookup.
    if (gcCommand == null) {
      try {
        gcCommand = jvm.getDiagnosticCommand().getCommand("runsystemgc");
      }
      catch(NotAvailableException e) {
        // fallback
        System.gc();
        return;
      }
    }
    gcCommand.execute("full=true");
  }

  /**
   * ListenerComponent hooks, implemented natively, run under the listener lock when the GC
   * listener list goes from empty to one entry and back to empty.
   */
  protected native void addedFirstListener();

  protected native void removedLastListener();

  protected void sendEvent(Object listener, Object event) {
    ((GarbageCollectionListener) listener)
      .onGarbageCollection((GarbageCollectionEvent) event);
  }

}
