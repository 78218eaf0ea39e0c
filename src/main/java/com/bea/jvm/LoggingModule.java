/*
 * A logging module known by a name and aliases, with a default level, a current level that can be
 * changed, and a verbose switch.
 */
package com.bea.jvm;

import java.util.Collection;

/**
 * A logging module of the JVM, with a level from {@link LoggingSystem#getLevels()}.
 */
public interface LoggingModule {
  public String getName();

  public Collection getAliases();

  public String getDefaultLevel();

  public String getLevel();

  public void setLevel(String level);

  public boolean isVerbose();

  public void setVerbose(boolean verbose);
}
