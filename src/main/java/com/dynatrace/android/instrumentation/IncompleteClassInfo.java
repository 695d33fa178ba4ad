/*
 * Represents a class known only by its name, with empty superclass and interface lists and
 * isComplete always false. Assignability is decided from the other side: it holds when the other
 * class has the same name or lists this name among its superclasses or interfaces, so against
 * another incomplete class only an exact name match succeeds.
 */
package com.dynatrace.android.instrumentation;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of {@link ClassInfo} interface - used when {@link ClassLoader} used through
 * {@link ClassLoaderClassResolver} cannot find given class name
 */
public class IncompleteClassInfo implements ClassInfo {
    private final String className;

    public IncompleteClassInfo(String className) {
        this.className = className;
    }

    @Override
    public String getName() {
        return this.className;
    }

    @Override
    public List<String> getSuperClasses() {
        return new ArrayList<>();
    }

    @Override
    public List<String> getInterfaces() {
        return new ArrayList<>();
    }

    @Override
    public boolean isAssignableFrom(ClassInfo other) {
        if (other == null) {
            return false;
        }
        return className.equals(other.getName())
                || other.getSuperClasses().contains(className)
                || other.getInterfaces().contains(className);
    }

    @Override
    public boolean isComplete() {
        return false;
    }
}
