/*
 * Builds the logging modules and the list of level names once, from native calls, and serves both
 * as unmodifiable collections; a NotAvailableException while fetching modules leaves an empty
 * module collection.
 */
package bea.jmapi;

import com.bea.jvm.LoggingModule;
import com.bea.jvm.LoggingSystem;
import com.bea.jvm.NotAvailableException;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class LoggingSystemImpl implements LoggingSystem {

  private Collection modules;
  private List loggingLevels;

  public LoggingSystemImpl() {
    // Modules are built before levels and receive this system, so getLevels returns null until
    // initializeLevels has run.
    initializeLogs();
    initializeLevels();
  }

  private void initializeLevels() {
    loggingLevels = Collections.unmodifiableList(Arrays.asList(getLogLevels()));
  }

  private void initializeLogs() {
    LoggingModule[] mods;
    try {
      mods = getVerboseModules(this);
    } catch (NotAvailableException e) {
      mods = new LoggingModule[0];
    }

    this.modules = Collections.unmodifiableCollection(Arrays.asList(mods));
  }

  public List getLevels() {
    return loggingLevels;
  }

  public Collection getModules() {
    return modules;
  }

  private native static LoggingModule[] getVerboseModules(LoggingSystem logSys);

  private native static String[] getLogLevels();
}
