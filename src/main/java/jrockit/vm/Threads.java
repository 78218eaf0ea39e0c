/*
 * Pins go onto a per-thread stack, so unpins undo them in reverse order.
 */
package jrockit.vm;

/**
 * Only static native entry points; the VM keeps the pinned objects of each thread on a stack.
 */
public class Threads {

	public static native void pinObject(Object obj);

	public static native void unpinLastObject();
}
