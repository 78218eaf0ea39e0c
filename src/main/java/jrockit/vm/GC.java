/*
 * One native call asks the VM to collect, passing its flag through.
 */
package jrockit.vm;

/**
 * Only static native entry points; the behaviour lives in the VM, not in Java code.
 */
public class GC {

	public static native void triggGC(boolean full);
}
