package com.bea.jvm;

/**
 * Something that can describe itself in text.
 */
public interface Describable {
  /**
   * Return a description of this object.
   */
  public String getDescription();
}
