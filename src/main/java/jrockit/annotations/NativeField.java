package jrockit.annotations;

/**
 * Annotation to declare access to native (non java) data structure. This is typically 
 * used to get at internal JVM data structures from java code.
 */
public @interface NativeField {
	/**
	 * The type of field being accessed.
	 * @return The type of field being accessed.
	 */
	public abstract String type();
	/**
	 * A qualifier for this field, for internal JVM use only.
	 * @return A qualifier for this field, for internal JVM use only.
	 */
	public abstract String qualifier() default "";
}
