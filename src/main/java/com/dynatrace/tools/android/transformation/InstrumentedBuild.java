/*
 * Routes each build file by its path: a path ending in .class is turned into a dotted class name
 * and rewritten by the held Instrumentor, and any other path gets its content back as given.
 */
package com.dynatrace.tools.android.transformation;

import com.dynatrace.android.instrumentation.Instrumentor;
import com.dynatrace.tools.android.InstrumentationException;

/**
 * Passes each class file through the Instrumentor; other files are copied unchanged.
 */
public class InstrumentedBuild implements BuildHandler {

    private static final String CLASS_SUFFIX = ".class";

    private final Instrumentor instrumentor;

    public InstrumentedBuild(Instrumentor instrumentor) {
        this.instrumentor = instrumentor;
    }

    @Override
    public byte[] handleFile(String path, byte[] content) {
        if (!path.endsWith(CLASS_SUFFIX)) {
            return content;
        }
        // Strips the suffix and swaps slashes for dots, so "com/foo/Bar.class" becomes
        // "com.foo.Bar".
        String className = path.substring(0, path.length() - CLASS_SUFFIX.length()).replace('/', '.');
        try {
            return instrumentor.instrument(className, content);
        } catch (ClassNotFoundException e) {
            // A class the instrumentor cannot resolve stops the build with an
            // InstrumentationException that names the class.
            throw new InstrumentationException("Unable to instrument class " + className, e);
        }
    }
}
