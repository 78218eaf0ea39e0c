package bea.jmapi;

import com.bea.jvm.LoggingModule;
import com.bea.jvm.LoggingSystem;

import java.util.Arrays;
import java.util.Collection;

/**
 * Levels are positions in logSys.getLevels(). index selects this module's native verbosity slot.
 */
public class LoggingModuleImpl implements LoggingModule {

  private final LoggingSystem logSys;
  private final String[] aliases;
  private final int index;
  private final int defaultLevel;

  LoggingModuleImpl(LoggingSystem logSys, String[] aliases, int index, int defaultLevel) {
    this.aliases = aliases;
    this.index = index;
    this.defaultLevel = defaultLevel;
    this.logSys = logSys;
  }

  public String getName() {
    // The first alias is the name, so aliases must not be empty.
    return aliases[0];
  }

  public Collection getAliases() {
    return Arrays.asList(aliases);
  }

  public String getDefaultLevel() {
    return getNameOfLevel(defaultLevel);
  }

  public String getLevel() {
    return getNameOfLevel(getVerbosity(index));
  }

  public void setLevel(String level) {
    // Upper-cased first, so only level names stored in upper case can match. A null level throws
    // NullPointerException.
    level = level.toUpperCase();
    if (!logSys.getLevels().contains(level))
      throw new IllegalArgumentException("bad level: " + level);
    setVerbosity(index, getIndexOfLevel(level));
  }

  public boolean isVerbose() {
    // Verbose means above the default level.
    return getIndexOfLevel(getLevel()) > defaultLevel;
  }

  /**
   *  JVM logging is cumulative this call will not antagonize
   *  another subsystem using this module by setting a lower level.
   *  @param value if true level is set to the next level after
   *  the default level, if already higher then no change if false
   *  the level is set to the level below the default level. Calling setLevel
   *  is the recommended level call.
   */
  public void setVerbose(boolean value) {
    if(!value) {
      // One below the default, clamped at 0. For example, default 2 gives level 1, and default 0
      // stays 0.
      setLevel((String)logSys.getLevels().get(Math.max(0, defaultLevel - 1)));
    }
    else {
      // Taking the max never lowers a higher current level. The level list must contain
      // defaultLevel + 1.
      setLevel((String)logSys.getLevels().get(Math.max(getIndexOfLevel(getLevel()), defaultLevel + 1)));
    }
  }

  private int getIndexOfLevel(String level) {
    return logSys.getLevels().indexOf(level);
  }

  private String getNameOfLevel(int level) {
    return (String)logSys.getLevels().get(level);
  }

  private native static int getVerbosity(int i);
  private native static void setVerbosity(int i, int verbosity);

}
