package jrockit.annotations;

/**
 * This annotation should be placed on native methods loading but not modifying state 
 * of the object and accessing only a small number of final fields.
 *
 */
public @interface ImmutableLoad{}
