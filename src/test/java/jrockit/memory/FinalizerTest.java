/*
 * Checks Finalizer's three ways of running finalizers: runFinalization for collected objects,
 * runAllFinalizers for every registered object including reachable ones, and the background
 * thread. Finalizable records its name only when a Finalizer frame is on the call stack, so
 * finalization done by the JDK is not counted. The tests share the finalized set and must run in
 * their declared order.
 */
package jrockit.memory;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The VM's own finalizer thread runs only from the last test on, so the earlier ones see what
 * runFinalization and runAllFinalizers do alone.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class FinalizerTest {

    /** The names of the objects finalized from this VM's finalization, and not the JDK's. */
    static final Set<String> finalized = ConcurrentHashMap.newKeySet();

    static class Finalizable {
        final String name;
        final boolean fails;

        Finalizable(String name, boolean fails) {
            this.name = name;
            this.fails = fails;
        }

        @Override
        protected void finalize() {
            // The class-name prefix also matches Finalizer's nested classes.
            if (Arrays.stream(Thread.currentThread().getStackTrace())
                    .anyMatch(f -> f.getClassName().startsWith(Finalizer.class.getName()))) {
                finalized.add(name);
            }
            // The exception is thrown after the name is recorded, so a failing object still counts
            // as finalized.
            if (fails) {
                throw new IllegalStateException(name);
            }
        }
    }

    /**
     * The object is created here, so no reference is left in the caller and garbage collection can
     * reclaim it.
     */
    static void register(String name, boolean fails) {
        Finalizer.register(new Finalizable(name, fails));
    }

    /**
     * Up to 50 rounds of System.gc, a 20 ms pause and the step, so at least about a second before
     * giving up; returns as soon as the name is recorded.
     */
    static boolean collectUntilFinalized(String name, Runnable step) throws InterruptedException {
        for (int i = 0; i < 50 && !finalized.contains(name); i++) {
            System.gc();
            Thread.sleep(20);
            step.run();
        }
        return finalized.contains(name);
    }

    @Test
    @Order(1)
    void runFinalizationRunsWhatIsPending() throws Exception {
        register("pending", false);
        assertTrue(collectUntilFinalized("pending", Finalizer::runFinalization));
    }

    @Test
    @Order(2)
    void runAllFinalizersTakesReachableObjectsAndAFailureStopsNoOther() {
        // Both objects stay reachable through locals, so only runAllFinalizers can finalize them;
        // the failing one's exception must not stop the other from finalizing.
        Finalizable failing = new Finalizable("failing", true);
        Finalizable reachable = new Finalizable("reachable", false);
        Finalizer.register(reachable);
        Finalizer.register(failing);
        Finalizer.runAllFinalizers();
        assertTrue(finalized.containsAll(Set.of("failing", "reachable")), finalized.toString());
    }

    @Test
    @Order(3)
    void theFinalizerThreadFinalizesDroppedObjects() throws Exception {
        Finalizer.startFinalizerThread();
        register("dropped", false);
        // The step does nothing, so only the finalizer thread can record the name.
        assertTrue(collectUntilFinalized("dropped", () -> { }));
    }
}
