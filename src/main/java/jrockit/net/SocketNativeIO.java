/*
 * Socket reads and writes that reject a null descriptor, then pin the byte array around a native
 * call; the read also passes a timeout through.
 */
package jrockit.net;

import java.io.FileDescriptor;
import java.io.IOException;
import java.net.SocketException;

import jrockit.io.NativeIO;
import jrockit.vm.Threads;

public class SocketNativeIO extends NativeIO {

	private static native int readBytesPinned(FileDescriptor fd,
			byte[] buffer, int offset, int length, int timeout)
			throws IOException;

	private static native void writeBytesPinned(FileDescriptor fd,
			byte[] buffer, int offset, int length) throws IOException;

	public static int socketRead(FileDescriptor fd, byte buffer[], int offset,
			int length, int timeout) throws IOException {
		// A null descriptor is treated as a closed socket and reported before any pinning.
		if (fd == null) {
			throw new SocketException("socket closed");
		}

		// The finally block releases the pin whether the native call returns or throws.
		try {
			Threads.pinObject(buffer);
			return readBytesPinned(fd, buffer, offset, length, timeout);
		} finally {
			Threads.unpinLastObject();
		}
	}

	public static void socketWrite(FileDescriptor fd, byte buffer[],
			int offset, int length) throws IOException {
		if (fd == null) {
			throw new SocketException("socket closed");
		}

		try {
			Threads.pinObject(buffer);
			writeBytesPinned(fd, buffer, offset, length);
		} finally {
			Threads.unpinLastObject();
		}
	}

}
