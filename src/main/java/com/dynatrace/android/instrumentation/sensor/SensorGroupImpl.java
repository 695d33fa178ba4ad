/*
 * Pairs a class predicate with a fixed list of sensors. Constructors that take a ClassInfo match
 * any class for which that ClassInfo's isAssignableFrom returns true. The varargs forms wrap the
 * sensors in a list.
 */
package com.dynatrace.android.instrumentation.sensor;

import com.dynatrace.android.instrumentation.ClassInfo;

import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

public class SensorGroupImpl<T> implements SensorGroup<T> {

    private final Predicate<ClassInfo> classMatcher;
    private final List<T> sensors;

    public SensorGroupImpl(ClassInfo classInfo, List<T> sensors) {
        this(classInfo::isAssignableFrom, sensors);
    }

    public SensorGroupImpl(ClassInfo classInfo, T... sensors) {
        // Arrays.asList returns a fixed-size list backed by the array, so adding sensors to it
        // later throws.
        this(classInfo, Arrays.asList(sensors));
    }

    public SensorGroupImpl(Predicate<ClassInfo> classMatcher, List<T> sensors) {
        this.classMatcher = classMatcher;
        this.sensors = sensors;
    }

    public SensorGroupImpl(Predicate<ClassInfo> classMatcher, T... sensors) {
        this(classMatcher, Arrays.asList(sensors));
    }

    @Override
    public boolean matchClass(ClassInfo classInfo) {
        return classMatcher.test(classInfo);
    }

    @Override
    public List<T> getSensors() {
        return sensors;
    }
}
