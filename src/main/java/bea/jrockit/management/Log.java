package bea.jrockit.management;

import com.bea.jvm.LoggingModule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.management.openmbean.ArrayType;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;

/**
 * Access to the log configuration.
 */
public class Log
    extends BeanBase
    implements LogMBean
{
    /**
     * Keyed by both module names and aliases, so one module can appear under several keys.
     */
    private final HashMap<String, LoggingModule> modules =
        new HashMap<String, LoggingModule>();

    /**
     * Creates a new Log bean.
     */
    public Log(JVMManagement mgmt) {
        super(mgmt);
        // Every module is registered under its name and each alias. A later module using the same
        // key replaces the earlier entry.
        for (Iterator i = jvm.getLoggingSystem().getModules().iterator();
            i.hasNext(); ) {
            LoggingModule m = (LoggingModule)i.next();
            modules.put(m.getName(), m);
            for(Iterator j = m.getAliases().iterator(); j.hasNext(); ) {
                String s = (String)j.next();
                modules.put(s, m);
            }
        }
    }

    private LoggingModule getModule(String name) {
        return modules.get(name);
    }

    /**
     * Get the current level of the named log module.
     * @param name The name of the log module.
     * @return the current level of the log module.
     */
    public String getLevel(String name) {
        // An unknown name gives null from getModule, which ends in NullPointerException here;
        // setLevel behaves the same.
        return getModule(name).getLevel();
    }

    /**
     * Used both as item names and as item descriptions. The order must match the values built in
     * getLogModuleInfo.
     */
    private static final String[] ITEM_NAMES =
        { "name", "aliases", "defaultlevel" };

    private static final CompositeType COMPOSITE_TYPE;
    static {
        CompositeType myType = null;
        try {
            myType = new CompositeType(
                "LogModule",
                "Information about a log module.",
                ITEM_NAMES, ITEM_NAMES, new OpenType[] {
                SimpleType.STRING,
                new ArrayType(1, SimpleType.STRING),
                SimpleType.STRING
            });
        } catch (OpenDataException e) {
            // Failing here makes class initialization fail, so no Log can be created without this
            // type.
            throw new InternalError("Could not create the LogModule composite type: " +
                e.getMessage());
        }
        COMPOSITE_TYPE = myType;
    }

    /**
     * The array is sized from size() before iterating, so the collection must not change during
     * the copy.
     */
    private String[] aliases(LoggingModule module) {
        Collection c = module.getAliases();
        String[] res = new String[c.size()];
        int n = 0;
        for (Iterator i = c.iterator(); i.hasNext(); ) {
            res[n++] = (String)i.next();
        }
        return res;
    }

    /**
     * Gets a list of all available log module names.
     * @return a list of all available log module names.
     */
    public List<String> getLogModuleNames() {
        // Values are collected per key, so a module with aliases comes up once per key. Its
        // name is added only the first time.
        ArrayList<String> res =
            new ArrayList<String>(modules.size());
        for (LoggingModule m : modules.values()) {
            if (!res.contains(m.getName())) res.add(m.getName());
        }
        return res;
    }

    /**
     * Get information about a named log module as a CompositeData
     * object.
     * @return information about a named log module as a CompositeData
     * object.
     */
    public CompositeData getLogModuleInfo(String name) {
        // Lookup by alias also works, and the "name" item then carries the module's own name, not
        // the alias.
        final LoggingModule module = getModule(name);
        try { 
            return new CompositeDataSupport(
                COMPOSITE_TYPE, ITEM_NAMES, new Object[]{ module.getName(),
                    aliases(module), module.getDefaultLevel() });
        } catch (OpenDataException e) {
            // Returns null when the values do not fit COMPOSITE_TYPE.
            return null;
        }
    }

    /**
     * Gets a list of all available log levels.
     * @return a list of all available log levels.
     */
    public List<String> getLevels() {
        return jvm.getLoggingSystem().getLevels();
    }

    /**
     * Sets a new level for the named log module.
     * @param name the name of the log module.
     * @param level the new level for the log module.
     */
    public void setLevel(String name, String level) {
        getModule(name).setLevel(level);
    }
}
