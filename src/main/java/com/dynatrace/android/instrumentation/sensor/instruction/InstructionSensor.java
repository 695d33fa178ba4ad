package com.dynatrace.android.instrumentation.sensor.instruction;

/**
 * Selects method calls and changes them.
 */
public interface InstructionSensor extends InstructionFilter, InstructionTransformation {
}
