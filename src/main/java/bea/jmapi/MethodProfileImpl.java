/*
 * Wraps the native per-method counters for one reflected Method. Each setter passes the wanted
 * toggle to the VM and caches the boolean the VM returns. The getters read the native counter only
 * while that cached toggle is on and return 0 otherwise. ResetableEntry subtracts baselines taken
 * whenever a toggle is switched on, which its copy constructor does at creation.
 */
package bea.jmapi;

import com.bea.jvm.MethodProfileEntry;

import java.lang.reflect.Method;

/**
 * The VM counts invocations and sums their time, per method, while the method's toggles are on.
 * Its counts are cumulative; a resettable entry takes baselines.
 */
class MethodProfileImpl
    extends JVMComponentImpl implements MethodProfileEntry {

  private Method method;
  private boolean invocationCountEnabled;
  private boolean timingEnabled;

  /**
   * Throws UnapplicableMethodException for a method the VM cannot profile.
   */
  private native void checkApplicable(Method m);

  public MethodProfileImpl(JVMImpl jvm, Method method) {
    super(jvm);
    // Checked before the field is set, so an unprofilable method leaves no entry behind.
    checkApplicable(method);
    this.method = method;
  }

  protected MethodProfileImpl(MethodProfileImpl other) {
    super(other.jvm);
    // The setters called below are overridable, so in a ResetableEntry they run its overrides and
    // take the baselines during construction.
    this.method = other.method;

    //make toggles sticky.
    setInvocationCountEnabled(other.isInvocationCountEnabled());
    setTimingEnabled(other.isTimingEnabled());
  }

  public boolean isInvocationCountEnabled() {
    return invocationCountEnabled;
  }

  public void setInvocationCountEnabled(boolean on) {
    // Stores what the VM reports, which may differ from the requested value.
    this.invocationCountEnabled = setInvocationCountEnabled0(method, on);
  }

  private native boolean setInvocationCountEnabled0(Method m, boolean b);

  public boolean isTimingEnabled() {
    return timingEnabled;
  }

  public void setTimingEnabled(boolean on) {
    this.timingEnabled = setTimingEnabled0(method, on);
  }

  private native boolean setTimingEnabled0(Method m, boolean b);

  public long getInvocations() {
    return invocationCountEnabled ? getInvocations0(method) : 0;
  }

  public long getTiming() {
    return timingEnabled ? getTiming0(method) : 0;
  }

  private native long getInvocations0(Method m);
  private native long getTiming0(Method m);

  public MethodProfileEntry getResetableInstance() {
    return new ResetableEntry(this);
  }

  /**
   * As for exceptions, the baseline fields have no initializers, so values set from the super
   * constructor survive.
   */
  private static class ResetableEntry extends MethodProfileImpl {

    private long invocationReset;
    private long timingReset;

    public ResetableEntry(MethodProfileImpl other) {
      super(other);
    }

    public void setInvocationCountEnabled(boolean on) {
      super.setInvocationCountEnabled(on);
      invocationReset = on ? super.getInvocations() : 0;
    }

    public void setTimingEnabled(boolean on) {
      super.setTimingEnabled(on);
      timingReset = on ? super.getTiming() : 0;
    }

    public long getInvocations() {
      // Example: 120 invocations counted when the entry was made give a baseline of 120, so a raw
      // count of 150 returns 30. While counting is off, both terms are 0.
      return super.getInvocations() - invocationReset;
    }

    public long getTiming() {
      return super.getTiming() - timingReset;
    }

    public MethodProfileEntry getResetableInstance() {
      // Already counting from a baseline, so no new entry is made.
      return this;
    }
  }
}
