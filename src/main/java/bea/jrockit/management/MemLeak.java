package bea.jrockit.management;

import com.bea.jvm.DiagnosticCommand;
import com.bea.jvm.DiagnosticCommand.Command;
import com.bea.jvm.NotAvailableException;

import sun.management.counter.Counter;
import sun.management.counter.LongArrayCounter;
import sun.management.counter.LongCounter;

/**
 * Access to some limited memleak server control capabilities.
 * To control the memleak server in other ways than described
 * in this interface, use the corresponding diagnostic command
 * directly.
 */
public class MemLeak
    extends BeanBase
    implements MemLeakMBean
{
    private final LongArrayCounter mlsVersions;
    private final LongCounter mlsVersion;
    private final LongCounter mlsPort;
    private final Command startMLS;

    /**
     * Creates a new MemLeak management bean.
     * @param mgmt A JVMManagement instance for the relevant JVM.
     */
    public MemLeak(JVMManagement mgmt) {
        super(mgmt);
        // The versions counter may be an array or a single value. If it is neither, or is absent,
        // both fields stay null and getProtocolVersions throws UnsupportedOperationException.
        Counter c = getCounter("jrockit.memleak.versions");
        if (c instanceof LongArrayCounter) {
            mlsVersions = (LongArrayCounter)c;
            mlsVersion = null;
        } else if (c instanceof LongCounter) {
            mlsVersions = null;
            mlsVersion = (LongCounter)c;
        } else {
            mlsVersions = null;
            mlsVersion = null;
        }
        // If this counter is absent, mlsPort is null and the port reads as zero.
        mlsPort = (LongCounter)getCounter("jrockit.memleak.port");
        DiagnosticCommand dc = jvm.getDiagnosticCommand();
        Command command;
        try {
            // If the command is not available, startMLS stays null and starting or stopping
            // reports UnsupportedOperationException.
            command = dc.getCommand("memleakserver");
        } catch (NotAvailableException e) {
            command = null;
        }
        startMLS = command;
    }

    /**
     * Always throws. Only an exact RuntimeException, not a subclass, whose cause is a
     * checked-style Exception is unwrapped to that cause. Anything else is rethrown unchanged.
     */
    private static void unwrap(RuntimeException e)
        throws Exception
    {
        if (e.getClass().equals(RuntimeException.class) &&
                (e.getCause() instanceof Exception)) {
            throw (Exception)e.getCause();
        } else {
            throw e;
        }
    }

    /**
     * Returns the protocol versions supported by the MemLeak Server
     * running inside this JVM.
     * @return the versions supported
     * @throws UnsupportedOperationException if the MemLeak Server is
     * not supported by this JVM.
     */
    public int[] getProtocolVersions() {
        if (mlsVersions != null) {        	
            long[] values = mlsVersions.longArrayValue();
            int[] res = new int[values.length];
            for (int i = 0; i < values.length; i++)
                res[i] = (int)values[i];
            return res;
        } else if (mlsVersion != null) {
            return new int[] { (int)mlsVersion.longValue() };
        } else {
            throw new UnsupportedOperationException();
        }        
    }

    /**
     * Returns the port of the MemLeak Server, or zero if there
     * is no such running server.
     * @return the port used by the running MemLeak Server, or zero
     * if there is no such server running.
     */
    public int getServerPort() {
        checkMonitorAccess();
        return mlsPort != null ? (int)mlsPort.longValue() : 0;
    }

    /**
     * Shuts down any running MemLeak Server. If there is no MemLeak
     * Server running, the call has no effect.
     * @throws UnsupportedOperationException if stopping the server
     * is not supported.
     */
    public void shutDownServer() {
        checkControlAccess();
        // A port of zero means no server is running, so there is nothing to stop. This call also
        // performs the monitor access check.
        if (getServerPort() == 0) return;
        if (startMLS == null) throw new UnsupportedOperationException();
        try {
            startMLS.execute("action=stop");
        } catch (NotAvailableException e) {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Starts a MemLeak Server.
     * @param version The protocol version to use. Must be one of the
     * values returned by getProtocolVersions().
     * @param port The TCP port to use. Must not be negative. Use
     * getServerPort() to find out which port is in use.
     * @throws UnsupportedOperationException if the MemLeak Server
     * cannot be used or started by this JVM.
     * @return the port used by the running MemLeak Server, or zero
     * if there is no such server running.
     */
    public int startServer(int version, int port)
        throws IllegalAccessException, Exception {
        checkControlAccess();
        // Negative ports are rejected before the command string is built. Zero is passed through.
        if (port < 0) throw new IllegalArgumentException();
        if (startMLS == null) throw new UnsupportedOperationException();
        try {
            // Example command: "action=start force=true version=2 port=7095".
            startMLS.execute(
                "action=start force=true version=" +
                version + " port=" + port);
        } catch (RuntimeException e) {
            // unwrap never returns, so the line below is reached only when execute succeeds.
            unwrap(e);
        }
        // The port reported back is whatever the counter shows after the start, which may differ
        // from the port requested.
        return getServerPort();
    }
}
