package jrockit.annotations;

/**
 * This annotation should be placed on native methods running for a short time and not using 
 * allocation or callbacks.  
 *
 */
public @interface NoSafePoint{}
