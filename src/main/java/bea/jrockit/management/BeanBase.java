/*
 * Gives each management bean the JVM it manages, counter lookup through the shared JVMManagement,
 * and the two permission checks. The beans of this package extend it.
 */
package bea.jrockit.management;

import com.bea.jvm.JVM;

import java.lang.management.ManagementPermission;

import sun.management.counter.Counter;

/**
 * Base class of the management beans: the JVM they manage, its counters, and the access checks.
 */
abstract class BeanBase {
    /**
     * Set by this constructor, so it is there before the field initializers of a subclass run.
     */
    protected final JVM jvm;
    /**
     * Counter lookups go through this object, which ManagementBeans shares among all the beans.
     */
    private final JVMManagement mgmt;

    BeanBase(JVMManagement mgmt) {
        this.mgmt = mgmt;
        this.jvm = mgmt.getJVM();
    }

    /**
     * Returns the VM counter of that exact name, or null.
     */
    Counter getCounter(String name) {
        return mgmt.getCounter(name);
    }

    /**
     * Throws SecurityException where a security manager is set and the caller lacks
     * ManagementPermission "monitor".
     */
    void checkMonitorAccess() {
        checkAccess("monitor");
    }

    /**
     * Throws SecurityException where a security manager is set and the caller lacks
     * ManagementPermission "control".
     */
    void checkControlAccess() {
        checkAccess("control");
    }

    /**
     * SecurityManager is deprecated for removal in the platform; the annotation only silences that
     * warning.
     */
    @SuppressWarnings("removal")
    private static void checkAccess(String permission) {
        SecurityManager sm = System.getSecurityManager();
        // With no security manager installed, every caller passes.
        if (sm != null) {
            sm.checkPermission(new ManagementPermission(permission));
        }
    }
}
