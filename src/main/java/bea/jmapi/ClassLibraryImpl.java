/*
 * Answers class lookups by name through one native call and wraps the returned array in a
 * fixed-size list, so add and remove on the result throw UnsupportedOperationException.
 */
package bea.jmapi;

import com.bea.jvm.ClassLibrary;

import java.util.Arrays;
import java.util.Collection;

public class ClassLibraryImpl extends JVMComponentImpl implements ClassLibrary {

  public ClassLibraryImpl(JVMImpl jvm) {
    super(jvm);
  }

  /**
   * The VM looks through all its loaded classes, whatever their loader.
   */
  public Collection getAllClasses(String name) {
    return Arrays.asList(getAllClasses0(name));
  }

  private static native Class[] getAllClasses0(String name);
}
