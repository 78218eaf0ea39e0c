package com.bea.jvm;

import com.bea.jvm.event.FinalizationListener;
import com.bea.jvm.event.GarbageCollectionListener;
import com.bea.jvm.event.GarbageCollectionStrategyChangeListener;

import java.util.Collection;

/**
 * Represents a garbage collector for the JVM.
 */
public interface GarbageCollector extends JVMComponent {
  /**
   * Return a description of this component, if
   * any.
   */
  public String getDescription();
  /**
   * Returns true if this GC is generational. If true, one or more of the heap spaces belongs to a particular generation.
   * For example, in a generational GC, the MemorySpace returned from
   * {@link Heap#getAllocationSpace()} may belong to the 'nursery' generation.
   */
  public boolean isGenerational() throws NotAvailableException;
  
  /**
   * Returns the description of whether or not this GC implements compaction.
   */
  public boolean hasCompaction() throws NotAvailableException;
   
  /**
   * Returns the description of whether or not this GC uses incremental collection strategies.
   * This can be used, for example, to interpret whether hasCompaction() should be used, as
   * in a semi-compacting collector.
   */
  public boolean isIncremental() throws NotAvailableException;
  
  /**
   * Returns the description of whether or not this GC uses concurrent collection strategies.  A
   * concurrent collector is one whose application threads execute concurrently with garbage collector threads.
   */
  public boolean isConcurrent() throws NotAvailableException;
  
  /**
   * Returns the description of whether or not this GC uses parallel collection strategies.  If set,
   * the GC executes more than one GC thread. (Note: this may be independent of isConcurrent().)
   */
  public boolean isParallel() throws NotAvailableException;
  
  /**
   * Return the total number of garbage collections this
   * JVM has performed, or throw a NotAvailableException
   * if the JVM does not provide this information.  Return
   * 0 if no collections have occurred.
   */
  public long getTotalGarbageCollectionCount() throws NotAvailableException;
  
  /**
   * Returns the time at which the last GC was started in ms since midnight, January 1, 1970 UTC.
   * 
   * @return a long value representing the time at which the GC was started. 
   * Returns -1 if the start time can't be determined.
   */
  public long getLastGCStart() throws NotAvailableException;
  
  /**
   * Returns the time at which the last GC completed in ms since midnight, January 1, 1970 UTC.
   * 
   * @return a long value representing the time at which the GC completed. 
   * Returns -1 if the end time can't be determined.
   */
  public long getLastGCEnd() throws NotAvailableException;
  
  /**
   * Return the total amount of time garbage collection has taken
   * so far, in milliseconds.
   */
  public long getTotalGarbageCollectionTime() throws NotAvailableException;
  
  /**
   * Get the desired size of the nursery heap, in bytes.  A non-generational
   * collector will return -1.
   *
   * @return The desired size of the nursery heap, in bytes.
   */
  public long getNurserySize() throws NotAvailableException;

  /**
   * Set the desired size of the nursery heap, in bytes.
   *
   * @param desiredSize the desired size of the nursery heap in bytes.
   */
  public void setNurserySize(long desiredSize) throws NotAvailableException;

  /**
   * Add a listener for garbage collector events.
   * @param listener The listener to be notified of GC events.
   */
  public void addGarbageCollectionListener(GarbageCollectionListener listener) throws NotAvailableException;
  
  /**
   * Remove a listener for garbage collector events.
   * @param listener the listener to be remove.
   */
  public void removeGarbageCollectionListener(GarbageCollectionListener listener) throws NotAvailableException;
  
  /**
   * Add a listener for finalization events.
   * @param listener the listener to be notified of finalization events.
   */
  public void addFinalizationListener(FinalizationListener listener) throws NotAvailableException;
    
  /**
   * Add a listener for finalization events, optionally enabling finalize() for objects referenced by this new listener only.
   * @param listener the listener to be notified.
   * @param runFinalizer should objects specifically associated with this listener be finalized?
   */
  public void addFinalizationListener(FinalizationListener listener, boolean runFinalizer) throws NotAvailableException;
  
  /**
   * Remove a listener for finalization events.
   * @param listener the listener to be removed.
   */
  public void removeFinalizationListener(FinalizationListener listener) throws NotAvailableException;
  
  /**
   * Get all the known GC strategies in this VM.
   * If this VM changes GC strategies dynamically, returns
   * a collection of type {@link DynamicGarbageCollectionStrategy}.  Otherwise
   * it returns a collection of type {@link StaticGarbageCollectionStrategy}.
   * If this JVM knows nothing about what strategies are available,
   * returns <code>null</code>.
   */
  public Collection getGarbageCollectionStrategies() throws NotAvailableException;
  
  /**
   * Get the actual GC strategy currently in use by this VM.
   * If this VM changes GC strategies dynamically, returns
   * an object of type {@link DynamicGarbageCollectionStrategy}.  Otherwise
   * it returns an object of type {@link StaticGarbageCollectionStrategy}.
   * If listeners are employed, it may be the object that is passed into
   * the {@link GarbageCollectionStrategyChangeListener#strategyChanged(Object)}.
   */  
  public GarbageCollectionStrategy getGarbageCollectionStrategy() throws NotAvailableException;
  
  /**
   * Get all the known GC heuristic in this VM.
   * If this VM changes GC heuristics dynamically, returns 
   * a collection of type {@link DynamicGarbageCollectionHeuristic}. Otherwise
   * it returns a collection of type {@link StaticGarbageCollectionHeuristic}.
   * If this JVM knows nothing about what heuristics are available,
   * returns <code>null</code>.
   */
  public Collection getGarbageCollectionHeuristics() throws NotAvailableException;
  
  /**
   * Get the actual GC heuristic currently in use by this VM.
   * If this VM changes GC heuristics dynamically, returns
   * an object of type {@link DynamicGarbageCollectionHeuristic}. Otherwise, 
   * it returns an object of type {@link StaticGarbageCollectionHeuristic}.
   * If listeners are employed, it may be the object that is passed into
   * the {@link GarbageCollectionHeuristicChangeListener#heuristicChanged(Object)}.
   */  
  public GarbageCollectionHeuristic getGarbageCollectionHeuristic();
  
  /**
   * Suggest that this VM switch to the given GC strategy.  This is only
   * meaningful if the GarbageCollectionStrategy is of type 
   * {@link com.bea.jvm.DynamicGarbageCollectionStrategy}.  See 
   * {@link com.bea.jvm.DynamicGarbageCollectionStrategy} for details.
   */
  public void suggestGarbageCollectionStrategy(GarbageCollectionStrategy strategy) throws NotAvailableException;
   
  /**
   * Returns true iff this VM supports dynamic GC strategy switching.
   * @see #suggestGarbageCollectionStrategy(GarbageCollectionStrategy)
   */
  public boolean isDynamic() throws NotAvailableException;
  
  /**
   * Returns true iff this VM supports self-optimizing GC strategies.
   * @see #getGarbageCollectionStrategy() 
   */
  public boolean isSelfOptimizing() throws NotAvailableException;
  
  /**
   * Adds a listener for GC lifecycle.
   * Only available if this VM supports dynamic GC strategy switching.
   * @see #isDynamic()
   */
  public void addGarbageCollectionStrategyChangeListener(GarbageCollectionStrategyChangeListener listener) throws NotAvailableException;
  
  /**
   * Removes a listener for GC lifecycle.
   * Only available if this VM supports dynamic GC strategy switching.
   * @see #isDynamic()
   */
  public void removeGarbageCollectionStrategyChangeListener(GarbageCollectionStrategyChangeListener listener) throws NotAvailableException;
  
  /**
   * Sets the pause time target for this GC, in microseconds.  Not all pause time
   * targets are attainable; a Collector may asjust the deriver value.
   * Call getPauseTimeTarget after this method to determine the target the GC will attempt to meet.
   * Note: if this GC does not support pause time targets, throws NotAvailableException.
   * 
   * @see #getPauseTimeTarget();
   */
  public void setPauseTimeTarget(long pause) throws NotAvailableException;
  
  /**
   * Gets the pause time target for this GC, in microseconds.
   * Note: if this GC does not support pause time targets, throws NotAvailableException.
   * 
   * @see #setPauseTimeTarget(long)
   */
  public long getPauseTimeTarget() throws NotAvailableException;
  
  /**
   * Gets a lower bound in microseconds for the pause time target on this machine for this heap size.
   * A larger heap size implies pause time targets derrived based on this heap size should be larger
   * based on the time to scan the larger heap.
   * Note: if this GC does not support pause time targets, throws NotAvailableException.
   * 
   * @return a long value representing the constant pause time, in microseconds, of this collector.
   * Throws NotAvailableException if this GC implementation does not support pause time
   * targets.
   */
  public long getMinPauseTimeTarget();
  
  /**
   * Gets an upper bound in microseconds for the pause time target on this machine for this heap size.
   * A larger heap size implies pause time targets derrived based on this heap size should be larger
   * based on the time to scan the larger heap.  The maximum pause time target aims to provide the
   * maximum target for responsiveness (at the cost of overall throughput.
   * Note: if this GC does not support pause time targets, throws NotAvailableException.
   * 
   * @see #setPauseTimeTarget(long)
   */
  public long getMaxPauseTimeTarget();
  
  /**
   * Causes the GC system to perform a collection operation.
   */
  public void gc();
}
