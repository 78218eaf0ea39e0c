/*
 * Keeps per-type counters for a Throwable type, toggled and read through native calls: a single
 * and a composite counter, each switched on separately. The setters store what the native call
 * returns, so the flags show the native outcome rather than the request, and the count getters
 * return 0 without a native call while their flag is off. ResetableEntry reports counts relative
 * to its own creation.
 */
package bea.jmapi;

import com.bea.jvm.ExceptionProfileEntry;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

class ExceptionProfileImpl
    extends JVMComponentImpl implements ExceptionProfileEntry {

  private Class throwableType;
  private boolean singleEnabled;
  private boolean compositeEnabled;

  private native void checkAvailable();

  public ExceptionProfileImpl(JVMImpl jvm, Class throwableType) {
    super(jvm);
    checkAvailable();
    // A profiled type that is not Throwable or a subclass gets a ClassCastException naming it.
    if(!Throwable.class.isAssignableFrom(throwableType)) {
      throw new ClassCastException(throwableType.getName());
    }
    this.throwableType = throwableType;
  }

  /**
   * Calls the setters instead of copying fields, so the native side is switched to match and a
   * subclass's overridden setters run during construction.
   */
  protected ExceptionProfileImpl(ExceptionProfileImpl other) {
    super(other.jvm);
    this.throwableType = other.throwableType;

    //make toggles sticky.
    setSingleEnabled(other.isSingleEnabled());
    setCompositeEnabled(other.isCompositeEnabled());
  }

  public Class getProfiled() {
    return throwableType;
  }

  public boolean isSingleEnabled() {
    return singleEnabled;
  }

  public void setSingleEnabled(boolean on) {
    this.singleEnabled = setSingleEnabled0(throwableType, on);
  }

  public native boolean setSingleEnabled0(Class t, boolean b);

  public boolean isCompositeEnabled() {
    return compositeEnabled;
  }

  public void setCompositeEnabled(boolean on) {
    this.compositeEnabled = setCompositeEnabled0(throwableType, on);
  }

  public native boolean setCompositeEnabled0(Class t, boolean b);

  public long getCompositeCount() {
    return compositeEnabled ? getCompositeCount0(throwableType) : 0;
  }

  public long getSingleCount() {
    return singleEnabled ? getSingleCount0(throwableType) : 0;
  }

  private native long getCompositeCount0(Class t);
  private native long getSingleCount0(Class t);

  private native Object[] getSingleCounts0(Class t);

  public Map getSingleCounts() {
    // The map is filled when either counter is on, not only the single one.
    if(!singleEnabled && !compositeEnabled) {
      return Collections.EMPTY_MAP;
    }
    // The native result holds a Class array at index 0 and a parallel long array at index 1,
    // paired by position.
    Object[] arrays = getSingleCounts0(throwableType);
    Class[] classes = (Class[]) arrays[0];
    long[] counts = (long[]) arrays[1];
    HashMap result = new HashMap(counts.length);
    for(int i = 0, n = counts.length; i < n; i++) {
      result.put(classes[i], new Long(counts[i]));
    }
    return result;
  }

  /**
   *  return object with same values as this, but uses counts since instantiation of new object
   */
  public ExceptionProfileEntry getResetableInstance() {
    return new ResetableEntry(this);
  }

  /**
   * Its baseline fields have no initializers, so values the overridden setters assign while
   * super(other) runs are kept. Example: single counting on with a native count of 40 at creation
   * gives singleReset 40, so a later native 55 reads 15. Turning a counter off resets its baseline
   * to 0. getSingleCounts is not overridden, so that map is unadjusted.
   */
  private static class ResetableEntry extends ExceptionProfileImpl {

    private long singleReset;
    private long compositeReset;

    public ResetableEntry(ExceptionProfileImpl other) {
      super(other);
    }

    public void setCompositeEnabled(boolean on) {
      super.setCompositeEnabled(on);
      compositeReset = on ? super.getCompositeCount() : 0;
    }

    public void setSingleEnabled(boolean on) {
      super.setSingleEnabled(on);
      singleReset = on ? super.getSingleCount() : 0;
    }

    public long getCompositeCount() {
      return super.getCompositeCount() - compositeReset;
    }

    public long getSingleCount() {
      return super.getSingleCount() - singleReset;
    }

    public ExceptionProfileEntry getResetableInstance() {
      return this;
    }

  }

}
