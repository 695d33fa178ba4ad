package com.dynatrace.android.instrumentation.shared;

import org.objectweb.asm.ClassWriter;

/**
 * Computes common super classes with the app's class loader instead of the writer's own, loading
 * types without initialising them; an interface gives java/lang/Object.
 */
public class ResolvingClassWriter extends ClassWriter {

    private final ClassLoader classLoader;

    public ResolvingClassWriter(int flags, ClassLoader classLoader) {
        super(flags);
        this.classLoader = classLoader;
    }

    @Override
    protected ClassLoader getClassLoader() {
        return classLoader;
    }

    @Override
    protected String getCommonSuperClass(String type1, String type2) {
        Class<?> class1;
        Class<?> class2;
        try {
            class1 = Class.forName(type1.replace('/', '.'), false, classLoader);
            class2 = Class.forName(type2.replace('/', '.'), false, classLoader);
        } catch (ClassNotFoundException | LinkageError e) {
            throw new TypeNotPresentException(e.getMessage(), e);
        }
        if (class1.isAssignableFrom(class2)) {
            return type1;
        }
        if (class2.isAssignableFrom(class1)) {
            return type2;
        }
        if (class1.isInterface() || class2.isInterface()) {
            return "java/lang/Object";
        }
        do {
            class1 = class1.getSuperclass();
        } while (!class1.isAssignableFrom(class2));
        return class1.getName().replace('.', '/');
    }
}
