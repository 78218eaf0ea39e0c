package com.bea.jvm;

/**
 * A part of the JVM, such as its memory system or its garbage collector.
 */
public interface JVMComponent extends Describable {
}
