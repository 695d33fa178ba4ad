package com.dynatrace.android.instrumentation.sensor.instruction;

import com.dynatrace.android.instrumentation.ClassInfo;

/**
 * Common interface for filtering instructions names
 */
@FunctionalInterface
public interface InstructionFilter {
    /**
     * Returns true when a call to the given owner, name and descriptor should be transformed.
     */
    boolean matchInstruction(ClassInfo owner, String name, String desc);
}
