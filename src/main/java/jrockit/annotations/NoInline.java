package jrockit.annotations;

/**
 * Place the code as a out-of-line stub - never inlined. 
 * This can be used to ensure that a call is inserted and that 
 * this method never affects surrounding methods.
 */
public @interface NoInline{}
