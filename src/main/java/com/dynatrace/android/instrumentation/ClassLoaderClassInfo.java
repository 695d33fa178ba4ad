/*
 * Describes a class that a ClassLoader could load, answering hierarchy questions from the loaded
 * Class object. The superclass chain and the full set of interface names are computed on first
 * request and cached in fields, and the interface set is built on top of the cached superclass
 * chain. Assignability against another complete class is decided by loading that class by name
 * through the same loader; against an incomplete one it falls back to a name match.
 */
package com.dynatrace.android.instrumentation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Implementation of {@link ClassInfo} interface - wrapper around regular {@link Class} object
 */
public class ClassLoaderClassInfo implements ClassInfo {
    private final ClassLoader classLoader;
    private final Class<?> clazz;
    private List<Class<?>> superClasses;
    private List<String> interfaces;

    public ClassLoaderClassInfo(Class<?> clazz, ClassLoader classLoader) {
        this.classLoader = classLoader;
        this.clazz = clazz;
    }

    /**
     * Walks getSuperclass until null, nearest first: for ArrayList that gives AbstractList,
     * AbstractCollection, Object, and Object itself yields an empty list. Interfaces report only
     * Object, since getSuperclass returns null for them.
     */
    static List<Class<?>> gatherSuperClasses(Class<?> clazz) {
        List<Class<?>> superclasses = new ArrayList<>();
        if (clazz.isInterface()) {
            superclasses.add(Object.class);
            return superclasses;
        }
        Class<?> superclass = clazz.getSuperclass();
        while (superclass != null) {
            superclasses.add(superclass);
            superclass = superclass.getSuperclass();
        }
        return superclasses;
    }

    /**
     * Returns a new mutable set each time, even when empty, so callers can addAll into it;
     * recursion adds super-interfaces, so List yields List, Collection and Iterable, with
     * duplicates collapsed.
     */
    static Set<String> gatherInterfaces(Class<?>[] interfaces) {
        if (interfaces.length == 0) {
            return new HashSet<>();
        }
        Set<String> stringInterfaces = new HashSet<>();
        for (Class<?> ifClass: interfaces) {
            stringInterfaces.add(ifClass.getName());
            stringInterfaces.addAll(gatherInterfaces(ifClass.getInterfaces()));
        }
        return stringInterfaces;
    }

    // lazy init - cached list of super classes for class
    private List<Class<?>> lazyListOfSuperClasses() {
        if (superClasses == null) {
            superClasses = gatherSuperClasses(clazz);
        }

        return superClasses;
    }

    // lazy init - cache whole tree of interfaces
    private List<String> lazyListOfInterfaces() {
        if (interfaces == null) {
            Set<String> uniqueInterfaces = gatherInterfaces(clazz.getInterfaces());
            // Interfaces inherited through superclasses are merged in; the resulting list order
            // follows the HashSet and is unspecified.
            for (Class<?> superClass : lazyListOfSuperClasses()) {
                uniqueInterfaces.addAll(gatherInterfaces(superClass.getInterfaces()));
            }

            interfaces = new ArrayList<>(uniqueInterfaces);
        }
        return interfaces;
    }

    @Override
    public String getName() {
        return clazz.getName();
    }

    @Override
    public boolean isAssignableFrom(ClassInfo other) {
        if (!other.isComplete()) {
            return clazz.getName().equals(other.getName());
        }
        try {
            // Loads without initialising, so no static initialiser of the other class runs; any
            // failure, including linkage errors, is reported as not assignable.
            Class<?> otherClass = Class.forName(other.getName(), false, classLoader);
            return clazz.isAssignableFrom(otherClass);
        } catch (Throwable t) {
            return false;
        }
    }

    @Override
    public boolean isComplete() {
        return true;
    }

    @Override
    public List<String> getSuperClasses() {
        return lazyListOfSuperClasses().stream().map(Class::getName).collect(Collectors.toList());
    }

    @Override
    public List<String> getInterfaces() {
        return lazyListOfInterfaces();
    }
}
