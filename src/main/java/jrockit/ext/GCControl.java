/*
 * Static native hooks that trigger a full collection or make collection exit.
 */
package jrockit.ext;

public class GCControl {

	public static native void forceGCToExit(boolean shouldKillVm);
	
	public static native void fullGC();
	
	
}
