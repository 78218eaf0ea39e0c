/*
 * Exercises the memory system and the collector against the live VM: heap figures and settings,
 * collection counts and strategy lists, tuning under different strategies, listener events and a
 * forced full collection. All tests share one static collector, so the settings and suggested
 * strategy left by one test carry into the next. Tests pick strategies by their traits rather than
 * assume which one is current.
 */
package bea.jmapi;

import static org.junit.jupiter.api.Assertions.*;

import com.bea.jvm.GarbageCollectionStrategy;
import com.bea.jvm.GarbageCollector;
import com.bea.jvm.JVM;
import com.bea.jvm.JVMFactory;
import com.bea.jvm.MemorySystem;
import com.bea.jvm.NotAvailableException;
import com.bea.jvm.event.GarbageCollectionEvent;
import com.bea.jvm.event.GarbageCollectionListener;
import com.bea.jvm.event.GarbageCollectionStrategyChangeEvent;
import com.bea.jvm.event.GarbageCollectionStrategyChangeListener;

import java.lang.management.ManagementFactory;
import java.util.Collection;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import jrockit.ext.GCControl;

import org.junit.jupiter.api.Test;

class GarbageCollectorTest {

  /**
   * Static, so every test sees the same JVM, memory system and collector; the identity checks rely
   * on repeated getters returning the same objects.
   */
  static final JVM jvm = JVMFactory.getJVM();
  static final MemorySystem memory = jvm.getMemorySystem();
  static final GarbageCollector gc = memory.getGarbageCollector();

  /**
   * Returns the first listed strategy that matches the predicate and fails the test when none
   * does; strategies come back as raw Objects, hence the casts.
   */
  static GarbageCollectionStrategy strategy(Predicate<GarbageCollectionStrategy> p) {
    for (Object s : gc.getGarbageCollectionStrategies()) {
      if (p.test((GarbageCollectionStrategy) s)) {
        return (GarbageCollectionStrategy) s;
      }
    }
    throw new AssertionError("no such strategy");
  }

  @Test
  void theMemorySystemAgreesWithTheJDK() {
    // The maximum heap must match Runtime.maxMemory exactly, and used memory must sit within
    // total, which sits within max.
    assertEquals(Runtime.getRuntime().maxMemory(), memory.getMaxHeapSize());
    long used = memory.getUsedHeapSize();
    long total = memory.getTotalHeapSize();
    assertTrue(used > 0 && used <= total && total <= memory.getMaxHeapSize());
    assertEquals(ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getInit(),
        memory.getInitialHeapSize());
    // No suggestion is made before this point, so 0 is expected; 64L << 20 is 67,108,864 bytes and
    // must be echoed back exactly.
    assertEquals(0, memory.getSuggestedHeapSize());
    memory.suggestHeapSize(64L << 20);
    assertEquals(64L << 20, memory.getSuggestedHeapSize());
    memory.setHeapSizeLocked(true);
    assertTrue(memory.isHeapSizeLocked());
    // The lock and exit on out of memory stay set for the rest of the run, since nothing resets
    // them.
    memory.setExitOnOutOfMemory(true);
    assertTrue(memory.isExitOnOutOfMemory());
    assertSame(gc, jvm.getMemorySystem().getGarbageCollector());
    assertEquals("Default MemorySystem", memory.getDescription());
  }

  @Test
  void aCollectionMovesTheFiguresAndTheStrategiesAreListed() {
    long count = gc.getTotalGarbageCollectionCount();
    long time = gc.getTotalGarbageCollectionTime();
    long before = System.currentTimeMillis();
    gc.gc();
    // gc() must finish at least one collection before it returns, timed on the same
    // milliseconds-since-epoch clock as currentTimeMillis.
    assertTrue(gc.getTotalGarbageCollectionCount() > count);
    assertTrue(gc.getLastGCStart() >= before);
    assertTrue(gc.getLastGCEnd() >= gc.getLastGCStart());
    assertTrue(gc.getTotalGarbageCollectionTime() >= time);

    Collection strategies = gc.getGarbageCollectionStrategies();
    Collection heuristics = gc.getGarbageCollectionHeuristics();
    assertTrue(strategies.size() >= 3 && heuristics.size() >= 2);
    // Both lists must refuse modification.
    assertThrows(UnsupportedOperationException.class, strategies::clear);
    assertThrows(UnsupportedOperationException.class, heuristics::clear);
    GarbageCollectionStrategy current = gc.getGarbageCollectionStrategy();
    assertTrue(strategies.contains(current));
    assertTrue(heuristics.contains(gc.getGarbageCollectionHeuristic()));
    // The collector's own traits must mirror those of its current strategy.
    assertEquals(current.isGenerational(), gc.isGenerational());
    assertEquals(current.isIncremental(), gc.isIncremental());
    assertEquals(current.isConcurrent(), gc.isConcurrent());
    assertEquals(current.isParallel(), gc.isParallel());
    assertTrue(gc.isDynamic());
    assertEquals("Dynamic GC, current strategy: " + current, gc.toString());
    assertEquals(gc.toString(), gc.getDescription());
  }

  @Test
  void tuningFollowsTheStrategy() {
    GarbageCollectionStrategy generational = strategy(s -> s.isGenerational() && s.isConcurrent());
    GarbageCollectionStrategy single = strategy(s -> !s.isGenerational() && !s.isConcurrent());
    // A suggestion takes effect at the next collection, hence the gc() before the check.
    gc.suggestGarbageCollectionStrategy(generational);
    gc.gc();
    assertSame(generational, gc.getGarbageCollectionStrategy());
    gc.setNurserySize(32L << 20);
    assertEquals(32L << 20, gc.getNurserySize());
    gc.setPauseTimeTarget(gc.getMinPauseTimeTarget() + 1);
    assertEquals(gc.getMinPauseTimeTarget() + 1, gc.getPauseTimeTarget());
    // Out-of-range targets clamp: 0 becomes the minimum and Long.MAX_VALUE the maximum, while min
    // + 1 is kept as given.
    gc.setPauseTimeTarget(0);
    assertEquals(gc.getMinPauseTimeTarget(), gc.getPauseTimeTarget());
    gc.setPauseTimeTarget(Long.MAX_VALUE);
    assertEquals(gc.getMaxPauseTimeTarget(), gc.getPauseTimeTarget());

    gc.suggestGarbageCollectionStrategy(single);
    gc.gc();
    assertSame(single, gc.getGarbageCollectionStrategy());
    // Under the non-generational, non-concurrent strategy, nursery size and pause target are
    // unavailable.
    assertThrows(NotAvailableException.class, gc::getNurserySize);
    assertThrows(NotAvailableException.class, () -> gc.setNurserySize(32L << 20));
    assertThrows(NotAvailableException.class, () -> gc.setPauseTimeTarget(50000));
    // A freshly built strategy, not one from the collector's list, must be refused.
    assertThrows(NotAvailableException.class,
        () -> gc.suggestGarbageCollectionStrategy(new GCStrategyImpl()));
  }

  @Test
  void listenersHearOfCollectionsAndStrategyChanges() throws Exception {
    BlockingQueue<GarbageCollectionEvent> events = new LinkedBlockingQueue<>();
    GarbageCollectionListener listener = events::add;
    gc.addGarbageCollectionListener(listener);
    long before = System.currentTimeMillis();
    gc.gc();
    // Delivery may be asynchronous, so the test polls with a timeout instead of reading at once.
    GarbageCollectionEvent event = events.poll(10, TimeUnit.SECONDS);
    assertSame(gc, event.getSource());
    assertTrue(event.getStartTime() >= before && event.getEndTime() >= event.getStartTime());
    gc.removeGarbageCollectionListener(listener);
    // The pause and the clear drop any late event from the first collection, so the empty poll
    // after the next gc() shows that removal worked.
    Thread.sleep(200);
    events.clear();
    gc.gc();
    assertNull(events.poll(300, TimeUnit.MILLISECONDS));

    BlockingQueue<GarbageCollectionStrategyChangeEvent> changes = new LinkedBlockingQueue<>();
    GarbageCollectionStrategyChangeListener changeListener = changes::add;
    gc.addGarbageCollectionStrategyChangeListener(changeListener);
    GarbageCollectionStrategy old = gc.getGarbageCollectionStrategy();
    // Any listed strategy other than the current one, compared by identity, makes the switch a
    // real change.
    GarbageCollectionStrategy other = strategy(s -> s != old);
    gc.suggestGarbageCollectionStrategy(other);
    gc.gc();
    GarbageCollectionStrategyChangeEvent change = changes.poll(10, TimeUnit.SECONDS);
    assertSame(old, change.getOldStrategy());
    assertSame(other, change.getNewStrategy());
    // Exactly one change event is expected for the switch.
    assertNull(changes.poll(300, TimeUnit.MILLISECONDS));
    gc.removeGarbageCollectionStrategyChangeListener(changeListener);

    // Finalization listeners are refused with NotAvailableException, whatever the argument.
    assertThrows(NotAvailableException.class, () -> gc.addFinalizationListener(null));
    assertThrows(NotAvailableException.class, () -> gc.removeFinalizationListener(null));
  }

  @Test
  void fullGCCollects() {
    long count = gc.getTotalGarbageCollectionCount();
    // GCControl.fullGC must also advance the collector's count.
    GCControl.fullGC();
    assertTrue(gc.getTotalGarbageCollectionCount() > count);
  }
}
