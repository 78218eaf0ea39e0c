/*
 * Runs object finalizers from Java. A daemon thread takes batches of finalizees from native code,
 * while two entry points drain objects on a separate thread that the caller joins. Each finalizer
 * goes through doFinalize, which discards whatever it throws so the loop keeps going.
 */
package jrockit.memory;

import java.security.AccessController;
import java.security.PrivilegedAction;

import jrockit.vm.GC;

public class Finalizer {
	public static native void register(Object obj);

	private static native void runFinalizer(Object obj);

	private static void doFinalize(Object obj) {
		try {
			runFinalizer(obj);
		} catch (Throwable uncaught) {
			/* Don't care */
		}
	}

	private static native Object getPendingFinalizee(boolean calledFromGC);

	private static native int getFinalizeeVectorSize();

	private static native int waitForFinalizees(Object finalizees[]);

	private static native Object getUnfinalizedFinalizee();

	/**
	 * Follows parent links to the root group; returns null only if the current thread has no
	 * group.
	 */
	private static ThreadGroup getTopThreadGroup() {
		ThreadGroup th = Thread.currentThread().getThreadGroup();
		ThreadGroup current = th;
		while (th != null) {
			current = th;
			th = th.getParent();
		}
		return current;
	}

	/**
	 * Runs proc on a new thread in the root group under doPrivileged and blocks until it ends; an
	 * interrupt ends the wait early and is not rethrown.
	 */
	private static void forkSecondaryFinalizer(final Runnable proc,
			final String name) {
		AccessController
				.doPrivileged(new PrivilegedAction() {
					public Object run() {
						Thread t = new Thread(getTopThreadGroup(), proc, name);
						t.start();
						try {
							/* Wait for finalization operation to complete... */
							t.join();
						} catch (InterruptedException intr) {
							/* That's OK */
						}
						return null;
					}
				});
	}

	public static void runFinalization() {
		forkSecondaryFinalizer(new Runnable() {

			public void run() {
				for (;;) {
					Object obj = getPendingFinalizee(true);
					if (obj == null) {
						break;
					}
					doFinalize(obj);
				}
			}
		}, "Secondary Finalizer");
	}

	public static void runAllFinalizers() {
		forkSecondaryFinalizer(new Runnable() {

			public void run() {
				for (;;) {
					Object obj = getUnfinalizedFinalizee();
					// When nothing is left, one GC is triggered and the query repeated; the loop
					// stops only if it is still empty after that.
					if (obj == null) {
						try {
							GC.triggGC(false);
						} catch (Throwable t) {
						}
						obj = getUnfinalizedFinalizee();

					}
					if (obj == null) {
						break;
					}
					doFinalize(obj);
				}
			}
		}, "Unsafe Secondary Finalizer");
	}

	public static void startFinalizerThread() {
		Thread t = new Thread(getTopThreadGroup(), new Runnable() {
			public void run() {
				// The buffer is sized once; waitForFinalizees fills it and returns a count, and a
				// count of zero or less ends the thread.
				Object finalizees[] = new Object[getFinalizeeVectorSize()];
				int numfinalizees = waitForFinalizees(finalizees);
				while (numfinalizees > 0) {
					for (int x = 0; x < numfinalizees; x++) {
						doFinalize(finalizees[x]);
						// Clearing the slot drops the array's reference to the finalized object.
						finalizees[x] = null;
					}
					numfinalizees = waitForFinalizees(finalizees);
				}
			}

		}, "Finalizer");
		// Priority 10 - 2 = 8; as a daemon it does not keep the VM running.
		t.setPriority(Thread.MAX_PRIORITY - 2);
		t.setDaemon(true);
		t.start();
	}
}
