/*
 * A base for native I/O classes that shares one array bounds check.
 */
package jrockit.io;

/**
 * Base class of the native I/O entry points.
 */
public abstract class NativeIO {

    /**
     * Throws IndexOutOfBoundsException unless offset and length lie within the array.
     */
    protected static void checkBounds(byte[] buffer, int offset, int length) {
        // Subtracting avoids overflow: with offset 10 and length Integer.MAX_VALUE an addition
        // would wrap negative, yet 10 > buffer.length - MAX_VALUE still rejects the request. A
        // null buffer throws NullPointerException here.
        if (offset < 0 || length < 0 || offset > buffer.length - length) {
            throw new IndexOutOfBoundsException("offset " + offset + ", length " + length
                + ", array length " + buffer.length);
        }
    }
}
