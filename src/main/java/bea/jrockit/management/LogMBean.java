/*
 * A standard MBean interface: getLevels and getLogModuleNames become the read-only attributes
 * Levels and LogModuleNames, and the methods taking arguments become operations.
 */
package bea.jrockit.management;

import java.util.List;

import javax.management.openmbean.CompositeData;

/**
 * Management interface of {@link Log}.
 */
public interface LogMBean {
    public String getLevel(String name);

    public List<String> getLogModuleNames();

    public CompositeData getLogModuleInfo(String name);

    public List<String> getLevels();

    public void setLevel(String name, String level);
}
