/*
 * Registers the three beans under fixed object names, all sharing one JVMManagement.
 */
package bea.jrockit.management;

import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * The start of the management beans: registers them with an MBean server.
 */
public final class ManagementBeans {

    private ManagementBeans() {
    }

    /**
     * Makes one JVMManagement for the current JVM and registers the Log, MemLeak and Profiler
     * beans over it, as bea.jrockit.management:type=Log, type=MemLeak and type=Profiler.
     */
    public static void register(MBeanServer server) throws Exception {
        // Each call makes one JVMManagement. Calling register twice on one server fails at the
        // first registerMBean with InstanceAlreadyExistsException and leaves the earlier beans in
        // place.
        JVMManagement mgmt = new JVMManagement();
        server.registerMBean(new Log(mgmt),
            new ObjectName("bea.jrockit.management:type=Log"));
        server.registerMBean(new MemLeak(mgmt),
            new ObjectName("bea.jrockit.management:type=MemLeak"));
        server.registerMBean(new Profiler(mgmt),
            new ObjectName("bea.jrockit.management:type=Profiler"));
    }
}
