/*
 * Standard MBean: ProtocolVersions and ServerPort are read-only attributes; shutDownServer and
 * startServer are operations.
 */
package bea.jrockit.management;

/**
 * Management interface of {@link MemLeak}.
 */
public interface MemLeakMBean {
    public int[] getProtocolVersions();

    public int getServerPort();

    public void shutDownServer();

    public int startServer(int version, int port)
        throws IllegalAccessException, Exception;
}
