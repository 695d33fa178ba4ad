package com.dynatrace.android.instrumentation;

/**
 * Implementation of {@link ClassResolver} interface - wrapper around Java native ClassLoader
 */
public class ClassLoaderClassResolver implements ClassResolver {
    private final ClassLoader classLoader;

    public ClassLoaderClassResolver(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    @Override
    public ClassInfo resolveClass(String className) {
        try {
            Class<?> clazz = Class.forName(className, false, classLoader);
            return new ClassLoaderClassInfo(clazz, classLoader);
        } catch (UnsupportedClassVersionError classVersionError) {
            // class version errors are propagated to the caller
            throw classVersionError;
        } catch (Throwable t) {
            // Any other failure, including missing dependencies, gives a name-only info rather
            // than failing the caller.
            return new IncompleteClassInfo(className);
        }
    }
}
