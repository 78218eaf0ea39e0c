package jrockit.annotations;

/**
 * Annotation to denote that the class/method affected should only 
 * be used internally by the vm itself. I.e. not meant for public or user consumption.
 *
 */
public @interface Internal{}
