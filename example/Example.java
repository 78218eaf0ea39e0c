/*
 * Walks the JVM interfaces and then JMX: it prints the collector, the logging levels, each logging
 * module and the diagnostic command names, then registers the management beans on the platform
 * MBean server and reads one attribute back. Registration must come before getAttribute, which
 * otherwise throws InstanceNotFoundException.
 */
import bea.jrockit.management.ManagementBeans;
import com.bea.jvm.JVM;
import com.bea.jvm.JVMFactory;

import java.lang.management.ManagementFactory;
import java.util.Arrays;

import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * Gets the JVM, prints its collector, logging and diagnostic commands, then registers the
 * management beans and reads the Log bean's levels through the platform MBean server.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        JVM jvm = JVMFactory.getJVM();
        System.out.println("Collector: " + jvm.getMemorySystem().getGarbageCollector());
        System.out.println("Logging levels: " + jvm.getLoggingSystem().getLevels());
        for (Object m : jvm.getLoggingSystem().getModules()) {
            // getModules returns a raw Collection, so each element is cast to LoggingModule.
            com.bea.jvm.LoggingModule module = (com.bea.jvm.LoggingModule) m;
            System.out.println("Logging module: " + module.getName() + " " + module.getAliases()
                + " at " + module.getLevel());
        }
        System.out.println("Diagnostic commands: "
            + Arrays.toString(jvm.getDiagnosticCommand().getAvailableCommandNames()));

        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        ManagementBeans.register(server);
        // The Levels attribute is served by LogMBean.getLevels.
        System.out.println("Log bean levels: "
            + server.getAttribute(new ObjectName("bea.jrockit.management:type=Log"), "Levels"));
    }
}
