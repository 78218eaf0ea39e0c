/*
 * Reads and writes byte arrays through a file descriptor: bounds are checked, the array is pinned,
 * a native routine works on the pinned array, and the pin is then released.
 */
package jrockit.io;

import java.io.FileDescriptor;
import java.io.IOException;

import jrockit.annotations.Internal;
import jrockit.vm.Threads;

@Internal
public final class FileNativeIO extends NativeIO {

    private FileNativeIO() {}

    private static native int readBytesPinned(FileDescriptor fd, byte buffer[], int offset, int length) throws IOException;

    private static native void writeBytesPinned(FileDescriptor fd, byte[] bytes, int offset, int length, boolean flush) throws IOException;

    public static int readBytes(FileDescriptor fd, byte buffer[], int offset, int length) throws IOException {
        checkBounds (buffer, offset, length);

        // Zero-length requests return before pinning, so there is nothing to undo.
        if(length == 0) return 0;

        // The finally block releases the pin whether the native read returns or throws.
        try {
            Threads.pinObject (buffer);

            return readBytesPinned (fd, buffer, offset, length);
        } finally {
            Threads.unpinLastObject ();
        }
    }

    public static void writeBytes(FileDescriptor fd, byte[] bytes, int offset, int length) throws IOException {
        // Delegates with flush set to false.
        writeBytes(fd, bytes, offset, length, false);
    }

    public static void writeBytes(FileDescriptor fd, byte[] bytes, int offset, int length, boolean flush) throws IOException {
        checkBounds(bytes, offset, length);

        if (length == 0) return;

        try {
            Threads.pinObject (bytes);

            writeBytesPinned (fd, bytes, offset, length, flush);
        } finally {
            Threads.unpinLastObject ();
        }
    }
}
