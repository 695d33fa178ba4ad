package com.dynatrace.android.instrumentation.shared;

import com.dynatrace.android.instrumentation.ClassInfo;
import com.dynatrace.android.instrumentation.ClassResolver;

import org.objectweb.asm.ClassWriter;

/**
 * Computes common super classes with the instrumentor's class resolver instead of the writer's own
 * class loader; a class that the resolver cannot fully resolve makes the computation fail.
 */
public class ResolvingClassWriter extends ClassWriter {

    private final ClassResolver classResolver;

    public ResolvingClassWriter(int flags, ClassResolver classResolver) {
        super(flags);
        this.classResolver = classResolver;
    }

    /**
     * ASM calls this while computing frames. Names arrive and leave in internal '/' form.
     */
    @Override
    protected String getCommonSuperClass(String type1, String type2) {
        ClassInfo class1 = resolve(type1);
        ClassInfo class2 = resolve(type2);
        if (class1.isAssignableFrom(class2)) {
            return type1;
        }
        if (class2.isAssignableFrom(class1)) {
            return type2;
        }
        // an interface lists only java.lang.Object among its super classes
        for (String superClass : class1.getSuperClasses()) {
            if (resolve(superClass).isAssignableFrom(class2)) {
                // Super class names come back dotted and are turned into internal form again.
                return superClass.replace('.', '/');
            }
        }
        // Reached when no super class of type1 accepts type2, for example with two unrelated
        // interfaces.
        return "java/lang/Object";
    }

    private ClassInfo resolve(String type) {
        ClassInfo classInfo = classResolver.resolveClass(type.replace('/', '.'));
        if (!classInfo.isComplete()) {
            // An incomplete class aborts the write instead of yielding a guessed common super
            // class.
            throw new TypeNotPresentException(type, null);
        }
        return classInfo;
    }
}
