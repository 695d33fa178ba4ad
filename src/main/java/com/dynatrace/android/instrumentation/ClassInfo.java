package com.dynatrace.android.instrumentation;

import java.util.List;

/**
 * Describes a class and its type hierarchy.
 */
public interface ClassInfo {
    public String getName();
    public List<String> getSuperClasses();
    public List<String> getInterfaces();
    public boolean isAssignableFrom(ClassInfo other);
    /**
     * Complete infos are backed by a loaded class; incomplete ones only know their name, so
     * assignability falls back to name checks.
     */
    public boolean isComplete();
}
