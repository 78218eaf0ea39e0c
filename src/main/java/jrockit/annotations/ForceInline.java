package jrockit.annotations;

/**
 * Force a method to be inlined by the jrockit compiler. 
 * 
 */
public @interface ForceInline{}
