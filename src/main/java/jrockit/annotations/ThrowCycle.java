package jrockit.annotations;

/**
 * Ensures that the annotated method forces the thread to go thru a complete 
 * throw cycle.  Typically assists the JVM when doing tricks with garbage frames. 
 *
 */
public @interface ThrowCycle{}
