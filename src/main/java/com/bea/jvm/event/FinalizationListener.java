package com.bea.jvm.event;

import java.util.EventListener;

/**
 * A listener for finalization; the garbage collector refuses it.
 */
public interface FinalizationListener extends EventListener {
}
