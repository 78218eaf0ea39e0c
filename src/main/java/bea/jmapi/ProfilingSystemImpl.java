/*
 * Makes a new profile entry on every call and passes its own JVMImpl along; MethodProfileImpl's
 * constructor asks the VM whether the method can be profiled at all.
 */
package bea.jmapi;

import com.bea.jvm.ExceptionProfileEntry;
import com.bea.jvm.MethodProfileEntry;
import com.bea.jvm.ProfilingSystem;

import java.lang.reflect.Method;

public class ProfilingSystemImpl extends JVMComponentImpl implements ProfilingSystem {

  public ProfilingSystemImpl(JVMImpl jvm) {
    super(jvm);
  }

  public MethodProfileEntry newMethodProfileEntry(Method method) {
    return new MethodProfileImpl(jvm, method);
  }

  public ExceptionProfileEntry newExceptionProfileEntry(Class throwableType) {
    return new ExceptionProfileImpl(jvm, throwableType);
  }
}
