/*
 * Registers the management beans on the platform MBean server and drives the Log, MemLeak and
 * Profiler beans only through server attributes and operations, checking each against the JVM's
 * own API. Operations go through invoke, which derives the signature from the argument classes and
 * unwraps the server's wrapper exceptions, so the tests can assert on the beans' own exception
 * types. MethodID is checked for its text, equality and serialization, and JVMManagement for JDK
 * facts, counter lookup and tick conversion. Dynamic proxies that return fixed answers for
 * VMManagement and LongCounter reach the cases a real VM does not produce.
 */
package bea.jrockit.management;

import static org.junit.jupiter.api.Assertions.*;

import com.bea.jvm.JVMFactory;
import com.bea.jvm.LoggingModule;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.BindException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.RuntimeMBeanException;
import javax.management.openmbean.CompositeData;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import sun.management.VMManagement;
import sun.management.counter.Counter;
import sun.management.counter.LongCounter;
import sun.management.counter.Units;

class ManagementBeansTest {

    static final MBeanServer server = ManagementFactory.getPlatformMBeanServer();
    /**
     * Set in register and null until it has run.
     */
    static ObjectName log, memLeak, profiler;

    @BeforeAll
    static void register() throws Exception {
        // Runs once per class, before any test, so every bean is registered before the first
        // invoke.
        ManagementBeans.register(server);
        log = new ObjectName("bea.jrockit.management:type=Log");
        memLeak = new ObjectName("bea.jrockit.management:type=MemLeak");
        profiler = new ObjectName("bea.jrockit.management:type=Profiler");
    }

    /**
     * Builds the JMX signature from argument classes: Integer and Boolean map to "int" and
     * "boolean" because the bean operations take primitives, and any other argument gives its
     * class name, so a String becomes "java.lang.String". Every argument must be non-null, since
     * getClass is called on each one.
     */
    static Object invoke(ObjectName bean, String operation, Object... args) throws Exception {
        String[] signature = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            Class<?> c = args[i].getClass();
            signature[i] = c == Integer.class ? "int" : c == Boolean.class ? "boolean" : c.getName();
        }
        try {
            return server.invoke(bean, operation, args, signature);
        } catch (MBeanException e) {
            throw e.getTargetException();
        } catch (RuntimeMBeanException e) {
            throw e.getTargetException();
        }
    }

    /**
     * Of its three methods only work is concrete and non-native, and the profiler test expects
     * getMethods to list work alone.
     */
    abstract static class Sample {
        abstract void notProfiled();

        native void nativeMethod();

        public static int work(int n) {
            // Recursive: a call with n = 10 runs for n = 10 down to 0, which is 11 invocations per
            // top-level call.
            return n <= 0 ? 0 : n + work(n - 1);
        }
    }

    @Test
    void theLogBeanReadsAndSetsLevelsByNameAndAlias() throws Exception {
        // The Levels attribute equals the logging system's own list of levels.
        assertEquals(JVMFactory.getJVM().getLoggingSystem().getLevels(), server.getAttribute(log, "Levels"));
        LoggingModule module = null;
        // Keeps the last module with at least two aliases, so alias index 1 exists; if there is
        // none, module stays null and the test fails at getName.
        for (Object o : JVMFactory.getJVM().getLoggingSystem().getModules()) {
            if (((LoggingModule) o).getAliases().size() > 1) {
                module = (LoggingModule) o;
            }
        }
        String name = module.getName();
        // Copying the aliases into a list fixes their iteration order; index 1 is the second
        // alias.
        String alias = (String) new ArrayList(module.getAliases()).get(1);
        assertTrue(((List) server.getAttribute(log, "LogModuleNames")).contains(name));
        // Lookup by alias returns the module's data under its real name.
        CompositeData info = (CompositeData) invoke(log, "getLogModuleInfo", alias);
        assertEquals(name, info.get("name"));
        assertArrayEquals(module.getAliases().toArray(), (String[]) info.get("aliases"));
        assertEquals(module.getDefaultLevel(), info.get("defaultlevel"));
        // Setting the level through the alias and reading it through the name, then the reverse,
        // shows that both address the same module.
        invoke(log, "setLevel", alias, "TRACE");
        assertEquals("TRACE", invoke(log, "getLevel", name));
        invoke(log, "setLevel", name, "ERROR");
        assertEquals("ERROR", invoke(log, "getLevel", alias));
    }

    @Test
    void theMemLeakBeanStartsAndStopsTheServer() throws Exception {
        // Uses the first protocol version the bean supports.
        int version = ((int[]) server.getAttribute(memLeak, "ProtocolVersions"))[0];
        // Port 0 asks for any free port, and the return value is the port actually bound.
        int port = (Integer) invoke(memLeak, "startServer", version, 0);
        assertTrue(port > 0);
        assertEquals(port, server.getAttribute(memLeak, "ServerPort"));
        // A connection succeeds while the server is running.
        new Socket(InetAddress.getLoopbackAddress(), port).close();
        invoke(memLeak, "shutDownServer");
        // ServerPort reads 0 once the server has stopped, and connecting is then refused.
        assertEquals(0, server.getAttribute(memLeak, "ServerPort"));
        assertThrows(ConnectException.class, () -> new Socket(InetAddress.getLoopbackAddress(), port));

        // A negative port and the version one above the first listed are both refused before any
        // socket is bound.
        assertThrows(IllegalArgumentException.class, () -> invoke(memLeak, "startServer", version, -1));
        assertThrows(IllegalArgumentException.class, () -> invoke(memLeak, "startServer", version + 1, 0));
        // A port held by another socket makes startServer fail with BindException, unwrapped by
        // invoke.
        try (ServerSocket taken = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            assertThrows(BindException.class,
                () -> invoke(memLeak, "startServer", version, taken.getLocalPort()));
        }

        // Found through getAnyCounter, which accepts a name without its leading prefix.
        Counter frequency = new JVMManagement().getAnyCounter("rt.counterFrequency");
        // Every VMManagement call on this proxy returns a list holding only the frequency counter,
        // so there is no port counter; the constructor accepts it because the frequency counter is
        // present.
        VMManagement noPort = (VMManagement) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] { VMManagement.class }, (proxy, m, args) -> List.of(frequency));
        MemLeak withoutPort = new MemLeak(new JVMManagement(JVMFactory.getJVM(), noPort));
        // With no port counter, the port reads 0 and shutting down completes without an exception.
        assertEquals(0, withoutPort.getServerPort());
        withoutPort.shutDownServer();
    }

    @Test
    void theProfilerBeanCountsMethodsAndExceptions() throws Exception {
        // getMethods takes a class name; only Sample.work is listed.
        MethodID[] methods = (MethodID[]) invoke(profiler, "getMethods", Sample.class.getName());
        MethodID work = new MethodID(Sample.class.getMethod("work", int.class));
        assertArrayEquals(new MethodID[] { work }, methods);
        invoke(profiler, "setInvocationCountEnabled", work, true);
        invoke(profiler, "setTimingEnabled", work, true);
        assertEquals(true, invoke(profiler, "isInvocationCountEnabled", work));
        for (int i = 0; i < 4; i++) {
            Sample.work(10);
        }
        // Four calls of work(10), each making 11 invocations through recursion: 4 × 11 = 44.
        assertEquals(44L, invoke(profiler, "getInvocationCount", work));
        assertTrue((Long) invoke(profiler, "getTiming", work) > 0);
        invoke(profiler, "setInvocationCountEnabled", work, false);
        invoke(profiler, "setTimingEnabled", work, false);
        assertEquals(false, invoke(profiler, "isTimingEnabled", work));
        // Disabling resets the invocation count to zero.
        assertEquals(0L, invoke(profiler, "getInvocationCount", work));

        String io = IOException.class.getName();
        // Arguments: exception class name, counting enabled, subclasses counted. With subclasses
        // off, the FileNotFoundException is not counted, giving 2 of the 3 throws.
        invoke(profiler, "setExceptionCountEnabled", io, true, false);
        throwAndCatch(new IOException(), new IOException(), new FileNotFoundException());
        assertEquals(2L, invoke(profiler, "getExceptionCount", io));
        assertEquals(true, invoke(profiler, "isExceptionCountEnabled", io));
        assertEquals(false, invoke(profiler, "isExceptionSubclassesCountEnabled", io));
        // Enabling again with subclasses on starts from zero, so only the one
        // FileNotFoundException thrown afterwards is counted, giving 1.
        invoke(profiler, "setExceptionCountEnabled", io, true, true);
        throwAndCatch(new FileNotFoundException());
        assertEquals(1L, invoke(profiler, "getExceptionCount", io));
        assertEquals(true, invoke(profiler, "isExceptionSubclassesCountEnabled", io));
        invoke(profiler, "setExceptionCountEnabled", io, false, false);
        assertEquals(false, invoke(profiler, "isExceptionCountEnabled", io));
        // Turning counting off clears the count as well.
        assertEquals(0L, invoke(profiler, "getExceptionCount", io));

        // An unknown class name surfaces as ClassNotFoundException once invoke unwraps it.
        assertThrows(ClassNotFoundException.class, () -> invoke(profiler, "getMethods", "no.such.Clazz"));
    }

    /**
     * Throws and catches each throwable once, giving one exception event per argument.
     */
    static void throwAndCatch(Throwable... throwables) {
        for (Throwable t : throwables) {
            try {
                throw t;
            } catch (Throwable caught) {
            }
        }
    }

    @Test
    void aMethodIDNamesItsMethodAndSurvivesSerialization() throws Exception {
        Method wait = Object.class.getMethod("wait", long.class, int.class);
        MethodID id = new MethodID(wait);
        // Text form: return type, declaring class and method name joined by dots, then the
        // parameter type names separated by commas with no spaces.
        assertEquals("void java.lang.Object.wait(long,int)", id.toString());
        // Two IDs built from the same Method are equal and have equal hash codes.
        assertEquals(id, new MethodID(wait));
        assertEquals(id.hashCode(), new MethodID(wait).hashCode());
        assertArrayEquals(new String[] { "long", "int" }, id.getParamTypeNames());
        // A method without parameters gives an empty array, not null.
        assertArrayEquals(new String[0], new MethodID(Object.class.getMethod("hashCode")).getParamTypeNames());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(id);
        }
        // The ID survives a Java serialization round trip and still resolves to the same Method
        // when given its declaring class.
        MethodID copy = (MethodID) new ObjectInputStream(
            new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals(id, copy);
        assertEquals(wait, copy.getMethod(Object.class));
    }

    @Test
    void jvmManagementGivesTheJDKsFactsAndTheVMsCounters() throws Exception {
        JVMManagement mgmt = new JVMManagement();
        assertEquals(ManagementFactory.getRuntimeMXBean().getVmName(), mgmt.getVmName());
        long uptime = mgmt.getUptime();
        // Uptime must be positive and no larger than the JDK runtime bean's figure, which is read
        // afterwards.
        assertTrue(uptime > 0 && uptime <= ManagementFactory.getRuntimeMXBean().getUptime());
        ManagementFactory.getClassLoadingMXBean().getLoadedClassCount();
        assertEquals(ManagementFactory.getClassLoadingMXBean().getLoadedClassCount(), mgmt.getLoadedClassCount());
        assertEquals(ManagementFactory.getThreadMXBean().isObjectMonitorUsageSupported(),
            mgmt.isObjectMonitorUsageSupported());
        assertEquals(ManagementFactory.getThreadMXBean().isSynchronizerUsageSupported(),
            mgmt.isSynchronizerUsageSupported());

        // getCounter needs the full name, while getAnyCounter also finds a counter from its name
        // without the leading prefix and returns that prefixed counter.
        assertEquals("sun.os.hrt.ticks", mgmt.getCounter("sun.os.hrt.ticks").getName());
        assertNull(mgmt.getCounter("hrt.ticks"));
        assertEquals("jrockit.rt.counterFrequency", mgmt.getAnyCounter("rt.counterFrequency").getName());
        assertNull(mgmt.getAnyCounter("no.such.counter"));
        Set<String> names = new HashSet<>();
        for (Counter c : mgmt.getCounters()) {
            names.add(c.getName());
        }
        // getCounters must include at least these four counters; the message lists every name
        // found.
        assertTrue(names.containsAll(List.of("sun.os.hrt.ticks", "jrockit.rt.counterFrequency",
            "jrockit.memleak.versions", "jrockit.memleak.port")), names.toString());

        // On this proxy longValue returns 5,000,000,000 and every other method returns
        // Units.TICKS, so the counter reports its unit as ticks.
        LongCounter ticks = (LongCounter) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] { LongCounter.class },
            (proxy, m, args) -> m.getName().equals("longValue") ? 5_000_000_000L : Units.TICKS);
        // 5,000,000,000 ticks give 5000 ms and the same number of nanoseconds, so on this VM one
        // tick works out to one nanosecond.
        assertEquals(5000, mgmt.ticksToMillis(ticks));
        assertEquals(5_000_000_000L, mgmt.ticksToNanos(ticks));
        // A null counter converts to 0 instead of throwing.
        assertEquals(0, mgmt.ticksToMillis(null));
        assertEquals(0, mgmt.ticksToNanos(null));

        // Every VMManagement call on this proxy returns an empty list, so no counters exist at
        // all, and construction fails with InternalError.
        VMManagement noCounters = (VMManagement) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] { VMManagement.class }, (proxy, m, args) -> Collections.emptyList());
        assertThrows(InternalError.class, () -> new JVMManagement(JVMFactory.getJVM(), noCounters));
    }
}
