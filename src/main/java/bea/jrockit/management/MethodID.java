package bea.jrockit.management;

import java.io.Serializable;
import java.lang.reflect.Method;

/**
 * Convenience class for passing a method through to Profiler.
 * Methods are given using their fully qualified class name,
 * their return type, their name, and their parameter types.
 */
public final class MethodID implements Serializable {
    /**
     * Identity and serialized form are the four strings below. The reflective fields are
     * transient.
     */
    private static final long serialVersionUID = 662364232346612L;

    private String className;
    private String methodName;
    private String paramTypes;
    private String returnType;

    /**
     * After deserialization these are null. method is resolved again by getMethod, and the strings
     * are rebuilt lazily.
     */
    private transient Method method;
    private transient String humanReadable;
    private transient String[] paramTypeNames;

    /**
     * Constructs a MethodID from a java.lang.reflect.Method
     * instance.
     */
    public MethodID(Method method) {
        this.method = method;
        className = method.getDeclaringClass().getName();
        methodName = method.getName();
        returnType = method.getReturnType().getName();
        paramTypes =
            toParamString(method.getParameterTypes());
    }

    /**
     * Example: parameters (int, String[]) give "int,[Ljava.lang.String;", since array classes use
     * their JVM name. No parameters give "".
     */
    private static String toParamString(Class[] classes) {
        StringBuilder buf = new StringBuilder();
        boolean first = true;
        for (Class c : classes) {
            if (!first) buf.append(',');
            buf.append(c.getName());
            first = false;
        }
        return buf.toString();
    }

    /**
     * Returns the fully qualified class name.
     */
    public String getClassName() {
        return className;
    }

    /**
     * Returns the method name.
     */
    public String getMethodName() {
        return methodName;
    }

    /**
     * Returns the full return type name, if the return type is a primitive
     * type this will be its primitive name, for regular classes the
     * fully qualified name is returned.
     */
    public String getReturnTypeName() {
        return returnType;
    }

    /**
     * Returns the parameter class names, if the parameter is a primitive
     * type this will be "boolean", "byte", "char", "short", "int",
     * "long", "float", or "double", for regular classes the
     * fully qualified name is returned.
     */
    public String[] getParamTypeNames() {
        if (paramTypeNames == null) {
            // With no parameters, "".split(",") would yield one empty string, so an empty
            // array is taken instead. The cached array is shared between callers.
            paramTypeNames = paramTypes.length() == 0 ? new String[0] : paramTypes.split(",");
        }
        return paramTypeNames;
    }

    /**
     * Returns a human readable description of the method.
     */
    public String toString() {
        if (humanReadable == null) {
            // Example: "void java.lang.Object.wait(long,int)".
            humanReadable = returnType +
                " " + className + "." + methodName +
                "(" + paramTypes + ")";
        }
        return humanReadable;
    }

    /**
     * {@inheritDoc}
     */
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof MethodID)) return false;
        MethodID other = (MethodID)obj;
        return other.className.equals(className) &&
            other.methodName.equals(methodName) &&
            other.paramTypes.equals(paramTypes) &&
            other.returnType.equals(returnType);
    }

    /**
     * {@inheritDoc}
     */
    public int hashCode() {
        // Equal ids have equal field hashes, so this agrees with equals.
        return className.hashCode() |
            methodName.hashCode() |
            paramTypes.hashCode() |
            returnType.hashCode();
    }

    /**
     * Return type and declaring class are not compared, only the name and the parameter string.
     */
    private boolean match(Method m) {
        return methodName.equals(m.getName()) &&
            paramTypes.equals(
                toParamString(m.getParameterTypes()));
    }

    /**
     * Try to find the corresponding method in the given class.
     * The result is cached.
     */
    Method getMethod(Class c) throws NoSuchMethodException {
        // Once resolved, the cached Method is returned whatever class is passed.
        if (method != null) return method;
        // Only methods declared by c are searched, not inherited ones. The first match in
        // reflection order wins.
        for (Method m : c.getDeclaredMethods()) {
            if (match(m)) {
                method = m;
                return m;
            }
        }
        throw new NoSuchMethodException(toString());
    }

}
