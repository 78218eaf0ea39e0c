package bea.jrockit.management;

import com.bea.jvm.JVM;
import com.bea.jvm.JVMFactory;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import sun.management.ManagementFactoryHelper;
import sun.management.VMManagement;
import sun.management.counter.Counter;
import sun.management.counter.LongCounter;
import sun.management.counter.Units;

/**
 * Adapter over a sun.management.VMManagement: most methods delegate to it unchanged, and it adds
 * lookup of internal counters by name and conversion of tick counters to time units.
 */
final class JVMManagement implements sun.management.VMManagement {
    private final VMManagement vmm;
    private final HashMap<String, Counter> counterMap;
    private final JVM jvm;
    
    /*
     * The object monitor and synchronizer usage queries are looked up
     * through reflection. If they are not present, the features are
     * reported as unsupported.
     */
    private static Method isObjectMonitorUsageSupported;
    private static Method isSynchronizerUsageSupported;
    
    static {
        // Runs once, before any instance exists, so every instance sees the same looked-up Method
        // objects, or null where a method was not found.
        initReflection();
    }
    
    /**
     * Creates a Management bean for the specified JVM instance.
     * @param jvm The JVM in which this bean will be used.
     * @param vmm An instance of VMManagement to use. This will
     * let you have several helper beans share one such object.
     * null means use the default one.
     * @throws Exception if the Sun classes are too different for us
     * to handle.
     */
    public JVMManagement(JVM jvm, VMManagement vmm) throws Exception {
        this.jvm = jvm;
        // With no VMManagement given, the private static field "jvm" of
        // sun.management.ManagementFactoryHelper is read by reflection. setAccessible is required
        // because the field is not public. If the field is missing, NoSuchFieldException escapes
        // through the declared "throws Exception".
        if (vmm == null) {
            Field f =
                    ManagementFactoryHelper.class.getDeclaredField("jvm");
            f.setAccessible(true);
            vmm = (VMManagement) f.get(null);
        }
        this.vmm = vmm;
        // ".*" matches every counter name. The map is a snapshot taken here, so counters created
        // later are not found by getCounter. If two counters share a name, the later one in the
        // list replaces the earlier one.
        List counters = vmm.getInternalCounters(".*");
        HashMap<String, Counter> map =
                new HashMap<String, Counter>();
        for (Iterator i = counters.iterator(); i.hasNext(); ) {
            Counter c = (Counter) i.next();
            map.put(c.getName(), c);
        }
        counterMap = map;
        // Matched by name suffix through getAnyCounter, so any counter whose name ends in
        // "rt.counterFrequency" is accepted whatever its prefix. A counter of another type fails
        // the cast with ClassCastException.
        LongCounter ticks =
                (LongCounter) getAnyCounter("rt.counterFrequency");
        // Both conversion factors below depend on this counter, so construction cannot go on
        // without it.
        if (ticks == null) {
            throw new InternalError("require counter not found");
        }
        // The frequency is in ticks per second and the division is in floating point so fractions
        // survive. At 2,000,000 ticks/s, ticksPerNanos is 0.002 and ticksPerMillis is 2000. A zero
        // frequency does not throw here, because double division by zero does not throw.
        ticksPerNanos = ticks.longValue() / 1000000000.0;
        ticksPerMillis = ticks.longValue() / 1000.0;
    }
    
    /**
     * Creates a Management bean for the current JVM.
     */
    public JVMManagement() throws Exception {
        // Uses the current JVM and, through the null argument, the default VMManagement.
        this(JVMFactory.getJVM(), null);
    }
    
    /**
     * Returns the JVM object associated with this bean.
     */
    public JVM getJVM() {
        return jvm;
    }
    
    /**
     * Returns the number of available processors to the JVM.
     */
    public int getAvailableProcessors() {
        return vmm.getAvailableProcessors();
    }
    
    /**
     * Returns the bootclasspath of the JVM.
     */
    public String getBootClassPath() {
        return vmm.getBootClassPath();
    }
    
    /**
     * Returns the time spent initializing classes during VM
     * startup.
     **/
    public long getClassInitializationTime() {
        return vmm.getClassInitializationTime();
    }
    
    /**
     * Returns the time spent loading classes during VM startup.
     */
    public long getClassLoadingTime() {
        return vmm.getClassLoadingTime();
    }
    
    /**
     * Returns the class path of the JVM.
     */
    public String getClassPath() {
        return vmm.getClassPath();
    }
    
    /**
     * Returns the time spent verifying classes during VM
     * startup.
     */
    public long getClassVerificationTime() {
        return vmm.getClassVerificationTime();
    }
    
    /**
     * Returns the name of the underlying JIT compiler.
     **/
    public String getCompilerName() {
        return vmm.getCompilerName();
    }
    
    /**
     * Returns the number of daemon threads running in the JVM.
     **/
    public int getDaemonThreadCount() {
        return vmm.getDaemonThreadCount();
    }
    
    /**
     * Returns the number of classes that have been initialized in
     * the JVM.
     */
    public long getInitializedClassCount() {
        return vmm.getInitializedClassCount();
    }
    
    /**
     * Returns a list of available counters. The counters are reachable
     * both as a list and using the getCounter method.
     * @param pattern The regex pattern used for counter name. Constructed
     * as explained in the java.util.regex.Pattern javadoc.
     */
    public List getInternalCounters(String pattern) {
        return vmm.getInternalCounters(pattern);
    }
    
    /**
     * Returns the library path of the JVM.
     **/
    public String getLibraryPath() {
        return vmm.getLibraryPath();
    }
    
    /**
     * Returns the number of live threads in the JVM.
     */
    public int getLiveThreadCount() {
        return vmm.getLiveThreadCount();
    }
    
    /**
     * Returns the number of loaded classes in the JVM.
     */
    public int getLoadedClassCount() {
        return vmm.getLoadedClassCount();
    }
    
    /**
     * Returns the size in bytes of the classes loaded in the JVM.
     */
    public long getLoadedClassSize() {
        return vmm.getLoadedClassSize();
    }
    
    /**
     * Returns the management version string of the JVM.
     */
    public String getManagementVersion() {
        return vmm.getManagementVersion();
    }
    
    /**
     * Returns the size in bytes used by JIT's method data in the JVM.
     */
    public long getMethodDataSize() {
        return vmm.getMethodDataSize();
    }
    
    /**
     * Returns a string describing the OS architecture.
     */
    public String getOsArch() {
        return vmm.getOsArch();
    }
    
    /**
     * Returns the name of the operating system.
     */
    public String getOsName() {
        return vmm.getOsName();
    }
    
    /**
     * Returns the version string of the operating system.
     */
    public String getOsVersion() {
        return vmm.getOsVersion();
    }
    
    /**
     * Returns the peak thread count of the JVM.
     */
    public int getPeakThreadCount() {
        return vmm.getPeakThreadCount();
    }
    
    /**
     * Returns the count of safepoints.
     */
    public long getSafepointCount() {
        return vmm.getSafepointCount();
    }
    
    /**
     * Returns the total time spent syncronizing threads in safepoints.
     */
    public long getSafepointSyncTime() {
        return vmm.getSafepointSyncTime();
    }
    
    /**
     * Returns the time of JVM startup.
     **/
    public long getStartupTime() {
        return vmm.getStartupTime();
    }
    
    /**
     * Returns the total time not spent in safepoints.
     */
    public long getTotalApplicationNonStoppedTime() {
        return vmm.getTotalApplicationNonStoppedTime();
    }
    
    /**
     * Returns the total number of classes having been loaded over the
     * JVM lifetime.
     */
    public long getTotalClassCount() {
        return vmm.getTotalClassCount();
    }
    
    /**
     * Returns the total time spent compiling methods in the JVM.
     */
    public long getTotalCompileTime() {
        return vmm.getTotalCompileTime();
    }
    
    /**
     * Returns the total time spent in safepoints.
     */
    public long getTotalSafepointTime() {
        return vmm.getTotalSafepointTime();
    }
    
    /**
     * Returns the total number of threads created over the JVM
     * lifetime.
     */
    public long getTotalThreadCount() {
        return vmm.getTotalThreadCount();
    }
    
    /**
     * Returns the total number of unloaded classes over the JVM lifetime.
     */
    public long getUnloadedClassCount() {
        return vmm.getUnloadedClassCount();
    }
    
    /**
     * Returns the total size of unloaded classes over the JVM lifetime.
     */
    public long getUnloadedClassSize() {
        return vmm.getUnloadedClassSize();
    }
    
    /**
     * Returns true if verbose class loading is active.
     */
    public boolean getVerboseClass() {
        return vmm.getVerboseClass();
    }
    
    /**
     * Returns true if verbose gc is active.
     */
    public boolean getVerboseGC() {
        return vmm.getVerboseGC();
    }
    
    /**
     * Returns the list of VM arguments.
     */
    public List<String> getVmArguments() {
        return vmm.getVmArguments();
    }
    
    /**
     * Returns a string to identify the JVM instance.
     */
    public String getVmId() {
        return vmm.getVmId();
    }
    
    /**
     * Returns the name of the JVM instance.
     */
    public String getVmName() {
        return vmm.getVmName();
    }
    
    /**
     * Returns the name of the underlying Java VM spec name.
     */
    public String getVmSpecName() {
        return vmm.getVmSpecName();
    }
    
    /**
     * Returns the vendor behind the Java VM spec implementation.
     */
    public String getVmSpecVendor() {
        return vmm.getVmSpecVendor();
    }
    
    /**
     * Returns the version of the underlying Java VM spec.
     */
    public String getVmSpecVersion() {
        return vmm.getVmSpecVersion();
    }
    
    /**
     * Returns the vendor behind the Java VM implementation.
     */
    public String getVmVendor() {
        return vmm.getVmVendor();
    }
    
    /**
     * Returns the version of the Java VM implementation.
     */
    public String getVmVersion() {
        return vmm.getVmVersion();
    }
    
    /**
     * Returns true if a bootclasspath is supported. JVMs are not
     * required to provide this feature.
     */
    public boolean isBootClassPathSupported() {
        return vmm.isBootClassPathSupported();
    }
    
    /**
     * Returns true if compilation time monitoring is supported over
     * the JVM lifetime.
     */
    public boolean isCompilationTimeMonitoringSupported() {
        return vmm.isCompilationTimeMonitoringSupported();
    }
    
    /**
     * Returns true if attributing measured time to individual threads
     * is supported from inside the thread.
     */
    public boolean isCurrentThreadCpuTimeSupported() {
        return vmm.isCurrentThreadCpuTimeSupported();
    }
    
    /**
     * Returns true if other thread cpu time is supported.
     */
    public boolean isOtherThreadCpuTimeSupported() {
        return vmm.isOtherThreadCpuTimeSupported();
    }
    
    /**
     * Returns true if thread contention monitoring is enabled.
     */
    public boolean isThreadContentionMonitoringEnabled() {
        return vmm.isThreadContentionMonitoringEnabled();
    }
    
    /**
     * Returns true if thread contention monitoring is supported.
     */
    public boolean isThreadContentionMonitoringSupported() {
        return vmm.isThreadContentionMonitoringSupported();
    }
    
    /**
     * Returns true if cpu time is enabled.
     */
    public boolean isThreadCpuTimeEnabled() {
        return vmm.isThreadCpuTimeEnabled();
    }

    /**
     * Returns the uptime of the JVM in milliseconds.
     */
    public long getUptime() {
        return vmm.getUptime();
    }

    /**
     * Returns true if measuring the memory allocated by threads is supported.
     */
    public boolean isThreadAllocatedMemorySupported() {
        return vmm.isThreadAllocatedMemorySupported();
    }

    /**
     * Returns true if measuring the memory allocated by threads is enabled.
     */
    public boolean isThreadAllocatedMemoryEnabled() {
        return vmm.isThreadAllocatedMemoryEnabled();
    }

    /**
     * Returns true if garbage collection notifications are supported.
     */
    public boolean isGcNotificationSupported() {
        return vmm.isGcNotificationSupported();
    }

    /**
     * Returns true if diagnostic commands can be run remotely.
     */
    public boolean isRemoteDiagnosticCommandsSupported() {
        return vmm.isRemoteDiagnosticCommandsSupported();
    }

    /**
     * Class.getMethod finds only public methods. The lookups run in order, so if the second one
     * fails the first stays set and only the second stays null. Only NoSuchMethodException is
     * absorbed.
     */
    private static void initReflection() {
        try {
            Class c = VMManagement.class;
            isObjectMonitorUsageSupported = c.getMethod("isObjectMonitorUsageSupported");
            isObjectMonitorUsageSupported.setAccessible(true);
            isSynchronizerUsageSupported = c.getMethod("isSynchronizerUsageSupported");
            isSynchronizerUsageSupported.setAccessible(true);
        } catch (NoSuchMethodException nsme) {
            // not available, treated as unsupported
        }
    }
    
    /**
     * Returns false when the method was not found at class load, and also when the reflective call
     * throws anything. The static Method is invoked on this instance's vmm.
     */
    public boolean isObjectMonitorUsageSupported() {
        try {
            return isObjectMonitorUsageSupported == null ? false :
                ((Boolean)isObjectMonitorUsageSupported.invoke(vmm)).booleanValue();
        } catch (Exception any) {
            return false;
        }
    }

    /**
     * Same rules as isObjectMonitorUsageSupported: a missing method or any exception from the call
     * gives false.
     */
    public boolean isSynchronizerUsageSupported() {
        try {
            return isSynchronizerUsageSupported == null ? false :
                ((Boolean)isSynchronizerUsageSupported.invoke(vmm)).booleanValue();
        } catch (Exception any) {
            return false;
        }
    }
    
    // New stuff, not in sun.management.VMManagement
    
    /**
     * Returns a counter by name.
     **/
    public Counter getCounter(String name) {
        // Exact name match against the snapshot taken at construction; null when absent.
        return counterMap.get(name);
    }
    
    /**
     * Returns a counter by similar name. The first found is returned.
     */
    public Counter getAnyCounter(String extension) {
        // HashMap iteration order is unspecified. When several names share the suffix, the one
        // returned is not fixed. An empty extension matches any name. Returns null when nothing
        // matches.
        for (String s : counterMap.keySet()) {
            if (s.endsWith(extension))
                return counterMap.get(s);
        }
        return null;
    }
    
    /**
     * Return all counters. This is an eaiser interface to use than
     * that provided by getInternalCounters().
     */
    public Collection<Counter> getCounters() {
        // This is the map's live values view, not a copy. Removing an element through it removes
        // that counter from counterMap.
        return counterMap.values();
    }
    
    /**
     * Ticks per millisecond and per nanosecond, set once in the constructor from
     * rt.counterFrequency.
     */
    private final double ticksPerMillis;
    private final double ticksPerNanos;
    
    /**
     * Returns a time counter converted to milliseconds.
     * @param c The tick based counter to convert.
     */
    public long ticksToMillis(LongCounter c) {
        // A null counter reads as zero time, so callers may pass the result of getCounter without
        // checking it.
        if (c == null) return 0;
        // Checked only when assertions are enabled. Otherwise a counter in other units is divided
        // all the same.
        assert c.getUnits() == Units.TICKS;
        // Example: 5,000,000 ticks / 2000 ticks per ms = 2500 ms. The cast truncates toward zero.
        return (long)(c.longValue() / ticksPerMillis);
    }
    
    /**
     * Returns a time counter converted to nanoseconds.
     * @param c The tick based counter to convert.
     */
    public long ticksToNanos(LongCounter c) {
        if (c == null) return 0;
        assert c.getUnits() == Units.TICKS;
        // Example: 5,000,000 ticks / 0.002 ticks per ns = 2,500,000,000 ns.
        return (long)(c.longValue() / ticksPerNanos);
    }
}
