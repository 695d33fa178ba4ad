package com.dynatrace.android.instrumentation.sensor;

import com.dynatrace.android.instrumentation.ClassInfo;

import java.util.List;

/**
 * Defines specific structure elements of a class which should be modified.
 */
public interface SensorGroup<T> {

    /**
     * Checks whether this group applies to the given class.
     *
     * @param classInfo the class to check
     */
    boolean matchClass(ClassInfo classInfo);

    /**
     * Returns a Sensor instructing how to transform a certain class structure element.
     *
     * @return sensors.
     */
    List<T> getSensors();
}
