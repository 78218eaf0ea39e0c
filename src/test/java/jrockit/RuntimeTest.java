/*
 * Drives the VM's native I/O entry points and its latency event producer directly. File bytes are
 * written through a FileDescriptor and read back, socket bytes cross a loopback connection using
 * descriptors taken from Socket internals by reflection, and the producer's event levels and names
 * are checked. Malformed and missing producer definitions must fail with IOException.
 */
package jrockit;

import static org.junit.jupiter.api.Assertions.*;

import com.bea.jrockit.latency.EventProducer;
import com.bea.jrockit.latency.RecordingManager;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketImpl;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import jrockit.io.FileNativeIO;
import jrockit.jra.Latency;
import jrockit.net.SocketNativeIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RuntimeTest {

    @Test
    void fileBytesAreWrittenAndReadBack(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("data");
        byte[] data = "bytes through the VM".getBytes("UTF-8");
        try (FileOutputStream out = new FileOutputStream(file.toFile())) {
            // Writes the whole array, offset 0 and full length, through the stream's descriptor.
            FileNativeIO.writeBytes(out.getFD(), data, 0, data.length, true);
        }
        byte[] buffer = new byte[64];
        try (FileInputStream in = new FileInputStream(file.toFile())) {
            FileDescriptor fd = in.getFD();
            // Reads into the buffer from index 2 for up to 60 bytes; the file holds only 20 bytes,
            // so the count returned is 20.
            assertEquals(data.length, FileNativeIO.readBytes(fd, buffer, 2, 60));
            assertArrayEquals(data, Arrays.copyOfRange(buffer, 2, 2 + data.length));
            // At end of file a read returns -1.
            assertEquals(-1, FileNativeIO.readBytes(fd, buffer, 0, 64));
            // A zero-length read returns 0, even at end of file.
            assertEquals(0, FileNativeIO.readBytes(fd, buffer, 0, 0));
            // Offset 60 plus length 10 runs past the 64-byte buffer, and a negative offset is out
            // of range; both throw IndexOutOfBoundsException.
            assertThrows(IndexOutOfBoundsException.class, () -> FileNativeIO.readBytes(fd, buffer, 60, 10));
            assertThrows(IndexOutOfBoundsException.class, () -> FileNativeIO.readBytes(fd, buffer, -1, 1));
        }
        // A newly made FileDescriptor is not open, so writing through it fails with IOException.
        assertThrows(IOException.class, () -> FileNativeIO.writeBytes(new FileDescriptor(), data, 0, 1));
    }

    /**
     * Reads Socket's private impl field and calls SocketImpl's getFileDescriptor by reflection;
     * recent JDKs must open java.net to reflection, or setAccessible throws
     * InaccessibleObjectException.
     */
    static FileDescriptor descriptor(Socket socket) throws Exception {
        Field impl = Socket.class.getDeclaredField("impl");
        impl.setAccessible(true);
        Method fd = SocketImpl.class.getDeclaredMethod("getFileDescriptor");
        fd.setAccessible(true);
        return (FileDescriptor) fd.invoke(impl.get(socket));
    }

    @Test
    void socketBytesCrossALoopbackConnection() throws Exception {
        // Loopback only, port 0 for any free port, backlog 1; accept returns the server side of
        // the client's connection.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Socket client = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
             Socket accepted = server.accept()) {
            byte[] data = "ping".getBytes("UTF-8");
            byte[] buffer = new byte[16];
            SocketNativeIO.socketWrite(descriptor(client), data, 0, data.length);
            // The four bytes already sent are returned at once, well inside the 5000 timeout.
            assertEquals(4, SocketNativeIO.socketRead(descriptor(accepted), buffer, 0, 16, 5000));
            assertArrayEquals(data, Arrays.copyOf(buffer, 4));
            // Nothing more has been sent, so a read with the short timeout ends in
            // SocketTimeoutException.
            assertThrows(SocketTimeoutException.class,
                () -> SocketNativeIO.socketRead(descriptor(accepted), buffer, 0, 16, 100));
            client.shutdownOutput();
            // Once the client shuts down its output, the read sees end of stream and returns -1.
            assertEquals(-1, SocketNativeIO.socketRead(descriptor(accepted), buffer, 0, 16, 5000));
        }
        // A null descriptor gives SocketException, not NullPointerException.
        assertThrows(SocketException.class, () -> SocketNativeIO.socketRead(null, new byte[1], 0, 1, 0));
    }

    @Test
    void theLatencyProducerIsReadFromItsDefinition(@TempDir Path dir) throws Exception {
        // The producer is kept after creation: the getter returns the same instance.
        EventProducer producer = Latency.createJRockitProducer();
        assertSame(producer, Latency.getJRockitProducer());
        assertFalse(producer.getName().isEmpty());
        // Parallel arrays pairing each event id with its expected level.
        int[] ids = { Latency.LA_JAVA_BLOCK, Latency.LA_THREAD_SUSPENED, Latency.LA_CLASS_LOAD,
            Latency.LA_CODEGEN, Latency.LA_NATIVE_WAIT };
        short[] levels = { Latency.LA_LEVEL_JAVA, Latency.LA_LEVEL_SUSPEND, Latency.LA_LEVEL_CLASSLOAD,
            Latency.LA_LEVEL_CODEGEN, Latency.LA_LEVEL_JVM };
        for (int i = 0; i < ids.length; i++) {
            assertEquals(levels[i], producer.getEventLevel(ids[i]));
        }
        // Every id from LA_JAVA_BLOCK to LA_PARK inclusive must have a name, and the id one past
        // LA_PARK has none.
        for (int id = Latency.LA_JAVA_BLOCK; id <= Latency.LA_PARK; id++) {
            assertNotNull(producer.getEventName(id), "event " + id);
        }
        assertNull(producer.getEventName(Latency.LA_PARK + 1));

        // A truncated XML file and a missing file both make createProducer fail with IOException.
        Path broken = Files.writeString(dir.resolve("broken.xml"), "<producer name=");
        assertThrows(IOException.class, () -> RecordingManager.createProducer(broken.toUri().toURL()));
        assertThrows(IOException.class,
            () -> RecordingManager.createProducer(dir.resolve("missing.xml").toUri().toURL()));
    }
}
