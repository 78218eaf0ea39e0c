/*
 * A standard MBean whose methods all take arguments, so JMX exposes every one as an operation and
 * none as an attribute. Methods are named by MethodID and exceptions by class name. The declared
 * ClassNotFoundException and NoSuchMethodException cover names that do not resolve.
 */
package bea.jrockit.management;

/**
 * Management interface of {@link Profiler}.
 */
public interface ProfilerMBean {
    public long getTiming(MethodID methodRef)
        throws ClassNotFoundException, NoSuchMethodException;

    public long getInvocationCount(MethodID methodRef)
        throws ClassNotFoundException, NoSuchMethodException;

    public void setInvocationCountEnabled(MethodID methodRef, boolean onoff)
        throws ClassNotFoundException, NoSuchMethodException, SecurityException;

    public boolean isInvocationCountEnabled(MethodID methodRef)
        throws ClassNotFoundException, NoSuchMethodException;

    public void setTimingEnabled(MethodID methodRef, boolean onoff)
        throws ClassNotFoundException, NoSuchMethodException;

    public boolean isTimingEnabled(MethodID methodRef)
        throws NoSuchMethodException, ClassNotFoundException;

    /**
     * Returns the MethodIDs of a class, in the form the other method operations take.
     */
    public MethodID[] getMethods(String fullyQualifiedClassName)
        throws ClassNotFoundException;

    public long getExceptionCount(String throwableClass)
        throws ClassNotFoundException, ClassCastException;

    public boolean isExceptionCountEnabled(String throwableClass)
        throws ClassCastException, ClassNotFoundException;

    public boolean isExceptionSubclassesCountEnabled(String throwableClass)
        throws ClassCastException, ClassNotFoundException;

    /**
     * Sets both switches at once: the first pairs with isExceptionCountEnabled, the second with
     * isExceptionSubclassesCountEnabled.
     */
    public void setExceptionCountEnabled(String throwableClass,
        boolean singleOnoff, boolean allSubclassesOnoff)
            throws ClassCastException, ClassNotFoundException, SecurityException;
}
