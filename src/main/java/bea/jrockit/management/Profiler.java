package bea.jrockit.management;

import com.bea.jvm.ClassLibrary;
import com.bea.jvm.ExceptionProfileEntry;
import com.bea.jvm.MethodProfileEntry;
import com.bea.jvm.NotAvailableException;
import com.bea.jvm.ProfilingSystem;
import com.bea.jvm.UnapplicableMethodException;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Class used to retrieve profiling information.
 */
public class Profiler
    extends BeanBase
    implements ProfilerMBean
{

    /**
     * Entries exist only while some collection is enabled for the key. Access is guarded by the
     * map's own monitor.
     */
    private final HashMap<MethodID, MethodProfileEntry> methodEntries =
        new HashMap<MethodID, MethodProfileEntry>();
    private final HashMap<String, ExceptionProfileEntry> exceptionEntries =
        new HashMap<String, ExceptionProfileEntry>();

    /**
     * Field initializers run after super(mgmt) returns, so they read jvm as the superclass
     * constructor left it.
     */
    private final ProfilingSystem profilingSystem =
        jvm.getProfilingSystem();
    private final ClassLibrary classLibrary =
        jvm.getClassLibrary();

    /**
     * Creates a new instance of this MXBean.
     * @param mgmt The JVMManagement instance for the desired JVM.
     */
    public Profiler(JVMManagement mgmt) {
        super(mgmt);
    }

    /**
     * Never creates an entry, so read-only queries do not register methods with the profiling
     * system.
     */
    private MethodProfileEntry lookup(MethodID m) {
        synchronized (methodEntries) {
            return methodEntries.get(m);
        }
    }

    private ExceptionProfileEntry lookup(String s) {
        synchronized(exceptionEntries) {
            return exceptionEntries.get(s);
        }
    }

    /**
     * Creates the entry on first use. The check and the insert happen under one lock, so two
     * threads cannot create two entries for the same MethodID. The nested lock in lookup is
     * reentrant. On failure nothing is stored.
     */
    private MethodProfileEntry get(MethodID m)
        throws NoSuchMethodException, ClassNotFoundException {
        synchronized (methodEntries) {
            MethodProfileEntry e;
            if ((e = lookup(m)) == null) {
                try {
                    e = profilingSystem.
                        newMethodProfileEntry(m.getMethod(getFirstClass(m.getClassName()))).
                            getResetableInstance();
                } catch (UnapplicableMethodException t) {
                    throw new UnsupportedOperationException(t);
                } catch (NotAvailableException t) {
                    throw new UnsupportedOperationException(t);
                }
                methodEntries.put(m, e);
            }
            return e;
        }
    }

    /**
     * Same create-on-first-use rule as the method variant, keyed by class name.
     */
    private ExceptionProfileEntry get(String s)
        throws ClassCastException, ClassNotFoundException {
        synchronized(exceptionEntries) {
            ExceptionProfileEntry e;
            if ((e = lookup(s)) == null) {
                e = profilingSystem.newExceptionProfileEntry(getFirstClass(s)).getResetableInstance();
                exceptionEntries.put(s, e);
            }
            return e;
        }
    }

    /**
     * Drops the entry once both invocation counting and timing are off. A later enable then
     * obtains a new entry from the profiling system.
     */
    private void check(MethodID m, MethodProfileEntry e) {
        synchronized (methodEntries) {
            if (!(e.isInvocationCountEnabled() || e.isTimingEnabled())) {
                methodEntries.remove(m);
            }
        }
    }

    /**
     * Drops the entry once single and composite counting are both off.
     */
    private void check(String s, ExceptionProfileEntry e) {
        synchronized(exceptionEntries) {
            if (!(e.isSingleEnabled() || e.isCompositeEnabled())) {
                exceptionEntries.remove(s);
            }
        }
    }

    /**
     * Several classes can share a name, for example under different loaders. The first one
     * returned is used. An empty result gives ClassNotFoundException.
     */
    private Class getFirstClass(String name)
        throws ClassNotFoundException {
        Iterator classes = classLibrary.getAllClasses(name).iterator();
        if (!classes.hasNext()) {
            throw new ClassNotFoundException(name);
        }
        return (Class)classes.next();
    }

    /**
     * Get the integrated measured time for the specified method.
     * @param methodRef The method to retrieve data for.
     * @return The accumulated timing information. 0 is returned if no
     * such information is available.
     * @throws ClassNotFoundException if the class represented in
     * method.
     * @throws NoSuchMethodException if a matching method could not
     * be found.
     */
    public long getTiming(MethodID methodRef) throws ClassNotFoundException, NoSuchMethodException {
        // Uses lookup only. A method never enabled, or since disabled, reads 0, and no class
        // resolution happens, so the declared exceptions are not thrown from here.
        MethodProfileEntry e = lookup(methodRef);
        return e != null ? e.getTiming() : 0;
    }

    /**
     * Get the total invocations for the specified method.
     * @param methodRef The method to retrieve data for.
     * @return The accumulated invocations information. 0 is returned
     * if no such information is available.
     * @throws ClassNotFoundException if the class represented in
     * method.
     * @throws NoSuchMethodException if a matching method could not
     * be found.
     */
    public long getInvocationCount(MethodID methodRef) throws ClassNotFoundException, NoSuchMethodException {
        MethodProfileEntry e = lookup(methodRef);
        return e != null ? e.getInvocations() : 0;
    }

    /**
     * Enables or disables monitoring of invocation counts for a method.
     * @param methodRef The method to affect.
     * @param onoff Truth value of whether monitoring is to be enabled
     * or disabled.
     * @throws ClassNotFoundException if the class represented in
     * method.
     * @throws NoSuchMethodException if a matching method could not
     * be found.
     * @throws SecurityException if the caller lacks ManagementPermission
     * "control".
     */
    public void setInvocationCountEnabled(MethodID methodRef, boolean onoff)
        throws ClassNotFoundException, NoSuchMethodException, SecurityException {
        checkControlAccess();
        // May create an entry just to apply the setting. For example, disabling an unknown method
        // creates an entry, and check then removes it again.
        MethodProfileEntry e = get(methodRef);
        try {
            e.setInvocationCountEnabled(onoff);
        } catch (NotAvailableException x) {
            // On this path check is skipped, so an entry created by get stays in the map.
            throw new UnsupportedOperationException(x.getMessage());
        }
        check(methodRef, e);
    }

    /**
     * Queries whether or not invocation count data is being collected.
     * @param methodRef The method to query.
     * @return True if information is being collected.
     * @throws ClassNotFoundException if the class represented in
     * method.
     * @throws NoSuchMethodException if a matching method could not
     * be found.
     */
    public boolean isInvocationCountEnabled(MethodID methodRef) throws ClassNotFoundException, NoSuchMethodException {
        MethodProfileEntry e = lookup(methodRef);
        return e != null ? e.isInvocationCountEnabled() : false;
    }

    /**
     * Enables or disables inclusive time monitoring for a method.
     * @param methodRef The method to affect.
     * @param onoff Truth value of whether monitoring is to be enabled
     * or disabled.
     * @throws ClassNotFoundException if the class represented in
     * method.
     * @throws NoSuchMethodException if a matching method could not
     * be found.
     * @throws SecurityException if the caller lacks ManagementPermission
     * "control".
     */
    public void setTimingEnabled(MethodID methodRef, boolean onoff) throws ClassNotFoundException, NoSuchMethodException {
        checkControlAccess();
        MethodProfileEntry e = get(methodRef);
        try {
            e.setTimingEnabled(onoff);
        } catch (NotAvailableException x) {
            throw new UnsupportedOperationException(x.getMessage());
        }
        check(methodRef, e);
    }

    /**
     * Queries whether or not inclusive time data is being collected
     * for this method.
     * @param methodRef The method to query.
     * @return True if information is being collected.
     * @throws ClassNotFoundException if the class represented in
     * method.
     * @throws NoSuchMethodException if a matching method could not
     * be found.
     */
    public boolean isTimingEnabled(MethodID methodRef) throws NoSuchMethodException, ClassNotFoundException {
        MethodProfileEntry e = lookup(methodRef);
        return e != null ? e.isTimingEnabled() : false;
    }

    /**
     * Gets the methods of a class, excluding native and abstract ones.
     * @param fullyQualifiedClassName The class to get methods from.
     * @return An array of methods of the class.
     * @throws ClassNotFoundException
     */
    public MethodID[] getMethods(String fullyQualifiedClassName)
        throws ClassNotFoundException {
        // Only methods declared by the first matching class are listed. Native and abstract
        // methods are skipped.
        Class c = getFirstClass(fullyQualifiedClassName);
        ArrayList<MethodID> result = new ArrayList<MethodID>();
        for (Method m : c.getDeclaredMethods()) {
            int mods = m.getModifiers();
            if (!Modifier.isNative(mods) && !Modifier.isAbstract(mods)) {
                result.add(new MethodID(m));
            }
        }
        return result.toArray(new MethodID[result.size()]);
    }

    /**
     * Gets the number of thrown exceptions of a class counted
     * while counting is enabled.
     * @param throwableClass The class to get information about.
     * @return The number of throws.
     * @throws ClassCastException if the named class is not derived
     * from java.lang.Throwable.
     * @throws ClassNotFoundException if the named class could not
     * be found.
     */
    public long getExceptionCount(String throwableClass)
        throws ClassNotFoundException, ClassCastException {
        ExceptionProfileEntry e = lookup(throwableClass);
        // The composite count is reported whenever composite counting is on. Otherwise the single
        // count is reported.
        return e != null ?
            (e.isCompositeEnabled() ?
                e.getCompositeCount() : e.getSingleCount() ) :
                    0;
    }

    /**
     * Queries whether or not exception counting is enabled.
     * @param throwableClass The class to get information about.
     * @throws ClassCastException if the named class is not derived
     * from java.lang.Throwable.
     * @throws ClassNotFoundException if the named class could not
     * be found.
     */
    public boolean isExceptionCountEnabled(String throwableClass)
        throws ClassCastException, ClassNotFoundException {
        ExceptionProfileEntry e = lookup(throwableClass);
        return e != null ? e.isSingleEnabled() || e.isSingleEnabled() : false;
    }

    /**
     * Queries whether or not exception counting is enabled for
     * subclasses too.
     * @param throwableClass The class to get information about.
     * @throws ClassCastException if the named class is not derived
     * from java.lang.Throwable.
     * @throws ClassNotFoundException if the named class could not
     * be found.
     */
    public boolean isExceptionSubclassesCountEnabled(String throwableClass)
        throws ClassCastException, ClassNotFoundException {
        ExceptionProfileEntry e = lookup(throwableClass);
        return e != null ? e.isCompositeEnabled() || e.isCompositeEnabled() : false;
    }

    /**
     * Enables or disables exception counting.
     * @param throwableClass The class to affect.
     * @param singleOnoff Truth value for whether counting is to be
     * enabled or disabled.
     * @param allSubclassesOnoff Truth value for whether counting is
     * to be enabled or disabled for sub classes.
     * @throws ClassCastException if the named class is not derived
     * from java.lang.Throwable.
     * @throws ClassNotFoundException if the named class could not
     * be found.
     * @throws SecurityException if the caller lacks ManagementPermission
     * "control".
     */
    public void setExceptionCountEnabled(String throwableClass,
        boolean singleOnoff, boolean allSubclassesOnoff)
            throws ClassCastException,
                ClassNotFoundException, SecurityException {
        checkControlAccess();
        ExceptionProfileEntry e = get(throwableClass);
        try {
            e.setSingleEnabled(singleOnoff);
            // Subclass counting is enabled only together with single counting. For example,
            // (false, true) turns both off, and check then drops the entry.
            e.setCompositeEnabled(singleOnoff && allSubclassesOnoff);
        } catch (NotAvailableException x) {
            throw new UnsupportedOperationException(x.getMessage());
        }
        check(throwableClass, e);
    }
}
