package com.bea.jvm;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.ServiceLoader;

/**
 * The diagnostic command interface provides access to JVM diagnostic
 * commands.  All output is text.
 * 
 */
public abstract class DiagnosticCommand implements Describable  {
  
  private final Map commands;
  
  /**
   * Return the diagnostic command for this JVM.
   */
  public static DiagnosticCommand getDiagnosticCommand() {
    Iterator providers = ServiceLoader.load(DiagnosticCommand.class).iterator();
    // Only the first registered provider is used. If none is registered, next() throws
    // NoSuchElementException.
    return (DiagnosticCommand)providers.next();
  }
  
  /**
   * The protected constructor for use by subclasses.
   */
  protected DiagnosticCommand() {
    // This runs before any subclass constructor body, so getAvailableCommandNames must not depend
    // on fields the subclass sets in its own constructor.
    String commandNames[] = getAvailableCommandNames();
    Map thecommands = new HashMap();
    for (int i=0, size=commandNames.length; i < size; i++) {
      thecommands.put(commandNames[i], new Command(commandNames[i]));
    }
    // All later reads and writes go through this wrapper. Hidden commands are never added to the
    // map.
    this.commands = Collections.synchronizedMap(thecommands);
  }
  
  /**
   * Returns all commands in this JVM.
   */
  public Collection getCommands() {
    // This is a read-only live view of the map's values, not a copy.
    return Collections.unmodifiableCollection(this.commands.values());
  }
    
  /**
   * Return the command for the given command, or throw a
   * NotAvailableException if the command does not exist.
   * Invocation of the command is then possible via
   * {@link Command}. 
   */
  public Command getCommand(String name) throws NotAvailableException {
    Command c = (Command)this.commands.get(name);
    // A name missing from the map may still be a hidden command. getDescription must throw
    // NotAvailableException for unknown names, because that is the only existence check here. Each
    // call builds a new Command, so its lazy description and parameters are not shared between
    // calls.
    if (c == null) {
      // else, is it a hidden command?
      try {
        getDescription(name);
        c = new Command(name, true);
      } catch (NotAvailableException e) {
        // Only the name is passed on; the original exception is not attached as a cause.
        throw new NotAvailableException(name);
      }
    }
    return c;
  }
  
  /**
   * Returns the names of all commands available in
   * this JVM.
   */
  public abstract String[] getAvailableCommandNames();
    
  /**
   * The name must contain no space, so the first space marks where the name ends. For example,
   * ("heap", "a=1 b=2") gives "heap a=1 b=2". A null params yields "heap null", and "" yields
   * "heap " with a trailing space.
   */
  private String command(String name, String params) {
    if (name.indexOf(' ') != -1) {
      throw new IllegalArgumentException("Invalid command name: "+name);
    } else {
      return name + " " + params;
    }
  }
  
  /**
   * Every element must be a Parameter, or the cast throws ClassCastException. For example,
   * Parameter("depth", 3) and Parameter("file", "a b") give depth=3 file="a b". Names are not
   * quoted, and an empty collection gives "".
   */
  private String params(Collection params) {
    StringBuffer buf = new StringBuffer();
    Iterator i = params.iterator();
    while (i.hasNext()) {
      Parameter p = (Parameter)i.next();
      // REVISIT: do we need to quote?
      buf.append(p.getName()).append('=').append(p.param()).append(' ');
    }
    // drop the trailing separator, if any
    if (buf.length() > 0) {
      buf.setLength(buf.length()-1);
    }
    return buf.toString();
  }
  
  /**
   * Keys must be Strings. Each value's type code comes from typeFor, and the output order follows
   * the map's iteration order.
   */
  private String params(Map params) {
    ArrayList res = new ArrayList();
    
    Iterator i = params.entrySet().iterator();
    while (i.hasNext()) {
      Map.Entry e = (Map.Entry)i.next();
      res.add(new Parameter((String)e.getKey(), e.getValue()));
    }
    return params(res);
  }
  
  /**
   * Execute the diagnostic command and write the
   * results to the given output stream.
   * @param command command name followed by command-line style arguments
   */
  public abstract void execute(String command, OutputStream os) throws IllegalArgumentException, RuntimeException, IOException;
  
  /**
   * Same as {@link #execute(String, OutputStream) execute(command(name, params), os)}. 
   */
  public void execute(String name, String params, OutputStream os) throws IllegalArgumentException, RuntimeException, IOException {
    execute(command(name, params), os);
  }

  /**
   * Same as {@link #execute(String, OutputStream) execute(command(name, params), os)}. 
   */
  public void execute(String name, Collection params, OutputStream os) throws IllegalArgumentException, RuntimeException, IOException {
    execute(command(name, params(params)), os);
  }

  /**
   * Same as {@link #execute(String, OutputStream) execute(command(name, params), os)}. 
   */
  public void execute(String name, Map params, OutputStream os) throws IllegalArgumentException, RuntimeException, IOException {
    execute(command(name, params(params)), os);
  }
  
  /**
   * Execute the diagnostic command and write the
   * results to the JVM standard output (for some
   * JVMs, this results in the results being written
   * to a log file).
   * @param command command name followed by command-line style arguments
   */
  public abstract void executeDefault(String command) throws IllegalArgumentException, RuntimeException;
  
  /**
   * Same as {@link #executeDefault(String) executeDefault(command(name, params))}. 
   */
  public void executeDefault(String name, String params) throws IllegalArgumentException, RuntimeException {
    executeDefault(command(name, params));
  }
  
  /**
   * Same as {@link #executeDefault(String) executeDefault(command(name, params))}. 
   */
  public void executeDefault(String name, Collection params) throws IllegalArgumentException, RuntimeException {
    executeDefault(command(name, params(params)));
  }
  
  /**
   * Same as {@link #executeDefault(String) executeDefault(command(name, params))}. 
   */
  public void executeDefault(String name, Map params) throws IllegalArgumentException, RuntimeException {
    executeDefault(command(name, params(params)));
  }
  
  /**
   * Execute the diagnostic command and return the
   * results as a String.
   */
  public String execute(String command) throws IllegalArgumentException, RuntimeException {
    try {
      ByteArrayOutputStream bos = new ByteArrayOutputStream(2048);
      // The buffer starts at 2048 bytes and grows as needed. An IOException is rethrown unchecked,
      // and only its message is kept.
      execute(command, bos);
      // REVISIT: should the encoding be the default encoding or UTF-8?
      return bos.toString(getDefaultEncoding());
    } catch (IOException e) {
      throw new RuntimeException(e.getMessage());
    }
  }
  
  /**
   * Same as {@link #execute(String) execute(command(name, params))}. 
   */
  public String execute(String name, String params) throws IllegalArgumentException, RuntimeException {
    return execute(command(name, params));
  }
  
  /**
   * Same as {@link #execute(String) execute(command(name, params))}. 
   */
  public String execute(String name, Collection params) throws IllegalArgumentException, RuntimeException {
    return execute(command(name, params(params)));
  }
  
  /**
   * Same as {@link #execute(String) execute(command(name, params))}. 
   */
  public String execute(String name, Map params) throws IllegalArgumentException, RuntimeException {
    return execute(command(name, params(params)));
  }
  
  /**
   * Return the default encoding used by this JVM, if it is known.
   * The built-in implementation returns UTF-8.
   */
  protected String getDefaultEncoding() {
    return "UTF-8";
  }
  
  /**
   * Each Command.toString loads its description and parameters from the subclass, so this call can
   * be costly or throw for a command the JVM cannot describe.
   */
  public String toString() {
    StringBuffer buf = new StringBuffer();
    buf.append("DiagnosticCommands {\n");
    Iterator i = this.commands.values().iterator();
    while (i.hasNext()) {
      buf.append(i.next());
      buf.append('\n');
    }
    buf.append('}');
    return buf.toString();
  }
  
  public String getDescription() {
    return toString();
  }

  public abstract Collection getParameters(String _name);
  
  public abstract String getDescription(String _name);
  
  /**
   * The Command-specific view of the diagnostic commands.
   */
  public class Command implements Describable {
    
    /* The name of the command */
    private final String name;
    private String description;
    
    /* The parameters */
    private Collection parameters;
    
    /**
     * Only changes the "(internal)" label in toString; execution is the same.
     */
    private final boolean hidden;
    
    Command(String name) {
      this(name, false);
    }
    
    Command(String name, boolean hidden) {
      this.name = name;
      this.hidden = hidden;
    }
    
    /**
     * Hidden commands aren't documented, but supported.
     */
    boolean isHidden() {
      return this.hidden;
    }
    
    /**
     * Execute the diagnostic command.
     * @param params command-line style arguments
     */
    public String execute(String params) throws IllegalArgumentException, RuntimeException {
      return DiagnosticCommand.this.execute(this.name, params);
    }
    
    /**
     * Same as {@link #execute(String params) execute(params(params))}. 
     */
    public String execute(Collection params) throws IllegalArgumentException, RuntimeException {
      // Command has no params method of its own, so this call resolves to the enclosing class's
      // private params.
      return execute(params(params));
    }
    
    /**
     * Same as {@link #execute(String params) execute(params(params))}. 
     */
    public String execute(Map params) throws IllegalArgumentException, RuntimeException {
      return execute(params(params));
    }
    
    /**
     * Execute the diagnostic command with no parameters.
     */
    public String execute() throws IllegalArgumentException, RuntimeException {
      // This passes the bare name with no separator, unlike execute("") which sends "name ".
      return DiagnosticCommand.this.execute(this.name);
    }
    
    /**
     * Get the help string for this command.
     */
    public String help() {
      // Help is an ordinary command run as "help <name>".
      return DiagnosticCommand.this.execute("help", this.name);
    }
    
    /**
     * Execute the diagnostic command and write the
     * results to the JVM standard output (for some
     * JVMs, this results in the results being written
     * to a log file).
     * @param params command-line style arguments
     */
    public void executeDefault(String params) throws IllegalArgumentException, RuntimeException {
      DiagnosticCommand.this.executeDefault(this.name, params);
    }
    
    /**
     * Same as {@link #executeDefault(String params) executeDefault(params(params))}. 
     */
    public void executeDefault(Collection params) throws IllegalArgumentException, RuntimeException {
      executeDefault(params(params));
    }
    
    /**
     * Same as {@link #executeDefault(String params) executeDefault(params(params))}. 
     */
    public void executeDefault(Map params) throws IllegalArgumentException, RuntimeException {
      executeDefault(params(params));
    }
    
    /**
     * Execute the diagnostic command and write the
     * results to the JVM standard output (for some
     * JVMs, this results in the results being written
     * to a log file) with no parameters.
     */
    public void executeDefault() throws IllegalArgumentException, RuntimeException {
      DiagnosticCommand.this.executeDefault(this.name);
    }
    
    public void helpDefault() {
      DiagnosticCommand.this.executeDefault("help", this.name);
    }
    
    /**
     * Execute the diagnostic command and write the
     * results to the given output stream.
     * @param params command-line style arguments
     */
    public void execute(String params, OutputStream os) throws IOException, IllegalArgumentException, RuntimeException {
      DiagnosticCommand.this.execute(this.name, params, os);
    }
    
    /**
     * Same as {@link #execute(String, OutputStream) execute(params(params), os)}. 
     */
    public void execute(Collection params, OutputStream os) throws IOException, IllegalArgumentException, RuntimeException {
      execute(params(params), os);
    }
    
    /**
     * Same as {@link #execute(String, OutputStream) execute(params(params), os)}. 
     */
    public void execute(Map params, OutputStream os) throws IOException, IllegalArgumentException, RuntimeException {
      execute(params(params), os);
    }
    
    /**
     * Execute the diagnostic command with no parameters and write
     * the results to the given output stream.
     */
    public void execute(OutputStream os) throws IOException, IllegalArgumentException, RuntimeException {
      DiagnosticCommand.this.execute(this.name, os);
    }
    
    /**
     * Write the help string for this command to the given output stream.
     */
    public void help(OutputStream os) throws IOException {
      DiagnosticCommand.this.execute("help", this.name, os);
    }

    /**
     * The command name
     */
    public String getName() {
      return this.name;
    }
    
    /**
     * Return a description of this command.  This may be
     * a text file, or an HTML file, or anything in between,
     * so there are no guarantees as to what this string
     * contains.
     */
    public String getDescription() {
      // This cache is not synchronized. If the subclass returns null, it is fetched again on every
      // call.
      if (this.description == null) {
        // Lazy load the description, as to require the
        // VM to support this command at this time
        this.description = DiagnosticCommand.this.getDescription(this.name);
      }
      return this.description;
    }
    
    /**
     * Retrieve the parameters for this command.
     */
    public Collection getParameters() {
      if (this.parameters == null) {
        // The subclass's collection is cached and returned as is.
        this.parameters = DiagnosticCommand.this.getParameters(this.name);
      }
      return this.parameters;
    }
    
    public String toString() {
      StringBuffer buf = new StringBuffer();
      buf.append(this.name).append(" : ");
      if (this.hidden) {
        buf.append("(internal) ");
      }
      buf.append(getDescription());
      Iterator i = getParameters().iterator();
      while (i.hasNext()) {
        Parameter p = (Parameter)i.next();
        buf.append("\n\t").append(p);
      }
      return buf.toString();
    }
  }
  
  /**
   * Represents an aspect of a command that
   * can be customized by the client.
   */
  public static class Parameter implements Describable {
    private final String name, description;
    private final int type;
    private final boolean required;
    private final Object defaultValue;
    private final Object value;
    
    /* This constructor is for internal use */    
    Parameter(String _name, String _description, int _type, boolean _required, Object _default, Object _value) {
      this.name = _name;
      this.description = _description;
      this.type = _type;
      this.required = _required;
      this.defaultValue = _default;
      this.value = _value;
    }
    
    /* This constructor is for internal use */    
    Parameter(String _name, String _description, int _type, boolean _required, Object _default) {
      this(_name, _description, _type, _required, _default, _default);
    }
    
    private Parameter(String _name, int _type, Object _default) {
      this(_name, null, _type, false, _default, _default);
    }

    public Parameter(String _name, int _value) {
      this(_name, 'I', new Integer(_value));
    }
    
    public Parameter(String _name, long _value) {
      this(_name, 'J', new Long(_value));
    }
    
    public Parameter(String _name, double _value) {
      this(_name, 'D', new Double(_value));
    }
    
    public Parameter(String _name, boolean _value) {
      this(_name, 'Z', new Boolean(_value));
    }
    
    /**
     * A String argument picks the (String, String) overload instead. Boxed values get their code
     * from typeFor.
     */
    public Parameter(String _name, Object _value) {
      this(_name, typeFor(_value), _value);
    }
    
    public Parameter(String _name, String _value) {
      this(_name, 'L', _value);
    }
    
    /**
     * Anything not listed, including null, Float or Short, is typed 'L'.
     */
    private static int typeFor(Object _value) {
      if (_value instanceof Integer) {
        return 'I';
      } else if (_value instanceof Long) {
        return 'J';
      } else if (_value instanceof Double) {
        return 'D';
      } else if (_value instanceof java.lang.Boolean) {
        return 'Z';
      } else {
        return 'L';
      }
    }
       
    String param() {
      // A null value becomes "null". A value with a space is wrapped in quotes, so "a b" becomes
      // "a b" in quotes; embedded quotes are left as they are.
      String s = String.valueOf(this.value);
      if (s.indexOf(' ') != -1) {
        s = '"'+s+'"';
      }
      return s;
    }    
    
    public String getDescription() {
      StringBuffer buf = new StringBuffer();
      buf.append(this.name);
      buf.append(" - ");
      buf.append('(').append(typeString());
      // The default is shown only for optional parameters with a non-null default, as in "depth -
      // (int, 5) max depth". A null description prints "null".
      if (!this.required && this.defaultValue != null) {
        buf.append(", ").append(this.defaultValue);
      }
      buf.append(") ").append(this.description);
      return buf.toString();
    }
    
    public String getName() {
      return this.name;
    }
    
    public int getType() {
      return this.type;
    }
    
    public Object getDefaultValue() {
      return this.defaultValue;
    }
    
    public Object getValue() {
      return this.value;
    }
    
    public boolean isRequired() {
      return this.required;
    }
    
    public Class getTypeClass() {
      // Primitive codes map to primitive classes, not their wrappers. Any other code throws
      // IllegalArgumentException.
      switch (this.type) {
        case 'I': return Integer.TYPE;
        case 'J': return Long.TYPE;
        case 'D': return Double.TYPE;
        case 'Z': return Boolean.TYPE;
        case 'L': return String.class;
        default: throw new IllegalArgumentException("bad type "+(char)this.type);
      }
    }
    
    private String typeString() {
      switch (this.type) {
        case 'I': return "int";
        case 'J': return "long";
        case 'D': return "double";
        case 'Z': return "boolean";
        case 'L': return "string";
        default: throw new IllegalArgumentException("bad type "+(char)this.type);
      }
    }
    
    public String toString() {
      StringBuffer buf = new StringBuffer();
      buf.append(this.name).append('=').append(param());
      return buf.toString();
    }
  }
}
