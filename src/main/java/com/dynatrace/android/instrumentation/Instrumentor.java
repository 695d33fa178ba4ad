/*
 * Drives bytecode instrumentation: the builder turns transformer factories into a transformer
 * chain and fills a shared exclusion manager, and the resulting instance rewrites classes with
 * ASM's tree API. For a byte array, the class name is checked against the exclusion filters, every
 * transformer must accept the resolved ClassInfo, the bytes are parsed into a ClassNode, transform
 * runs the chain, and the node is serialised again. The same ClassResolver is handed to the
 * factories and to the class writer. Any failure to read or write a class falls back to returning
 * the input bytes.
 */
package com.dynatrace.android.instrumentation;

import com.dynatrace.android.instrumentation.filter.ClassLevelFilter;
import com.dynatrace.android.instrumentation.filter.ExclusionManager;
import com.dynatrace.android.instrumentation.filter.PackageExclusionFilter;
import com.dynatrace.android.instrumentation.shared.ResolvingClassWriter;
import com.dynatrace.android.instrumentation.shared.SubTransformer;
import com.dynatrace.android.instrumentation.transform.factory.TransformerFactory;
import com.dynatrace.android.instrumentation.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Instrumentor {
    private static final Logger logger = LoggerFactory.getLogger("Instrumentor");
    private final ClassResolver classResolver;
    private final List<SubTransformer> transformers;
    private ExclusionManager exclusionManager = null;

    private Instrumentor(ClassResolver classResolver, List<SubTransformer> transformers) {
        this.classResolver = classResolver;
        this.transformers = transformers;
    }

    /**
     * Every transformer is asked, with no short-circuit, and all must agree; a single false skips
     * the class.
     */
    private boolean shouldBeInstrumented(ClassInfo classInfo) {
        boolean instrument = true;
        for (SubTransformer transformer : transformers) {
            instrument &= transformer.shouldBeInstrumented(classInfo);
        }

        if (!instrument) {
            logger.debug("Ignore class {}", classInfo.getName());
            return false;
        }

        return true;
    }

    public static class Builder {
        private static final List<String> EXCLUDE_FIREBASE_PERF = Arrays.asList("com.google.firebase.perf", "com.google.android.gms.internal.firebase-perf");
        private ClassResolver classResolver = null;
        private List<TransformerFactory> factories = new ArrayList<>();
        private ExclusionManager exclusionManager  = new ExclusionManager(new ArrayList<>(), new ArrayList<>());

        public Builder setClassResolver(ClassResolver classResolver) {
            this.classResolver = classResolver;
            return this;
        }

        public Builder setExclusionManager(ExclusionManager exclusionManager) {
            this.exclusionManager  = exclusionManager;
            return this;
        }

        public Builder setTransformerFactories(List<TransformerFactory> factories) {
            this.factories = factories;
            return this;
        }

        public Builder addTransformerFactory(TransformerFactory factory) {
            factories.add(factory);
            return this;
        }

        public Builder addTransformerFactories(TransformerFactory... factories) {
            for (TransformerFactory factory : factories) {
                addTransformerFactory(factory);
            }
            return this;
        }

        /**
         * Throws when no resolver was set. The built-in filters for this package, package-info,
         * module-info and the listed Firebase packages are added to the builder's exclusion
         * manager itself, so that same manager ends up in the Instrumentor.
         */
        public Instrumentor build() throws Exception {
            if (classResolver == null) {
                throw new IllegalArgumentException("Missing component classResolver");
            }

            exclusionManager.addClassFileFilter(Arrays.<ClassLevelFilter>asList(
                    new PackageExclusionFilter("com.dynatrace.android"),
                    className -> className.endsWith("package-info"),
                    className -> className.endsWith("module-info")
            ));

            exclusionManager.addClassFileFilter(
                    EXCLUDE_FIREBASE_PERF.stream().map(PackageExclusionFilter::new).collect(Collectors.toList()));

            List<SubTransformer> transformers = new ArrayList<>();
            for (TransformerFactory factory : factories) {
                SubTransformer transformer = factory.generateTransformer(classResolver);
                // A factory that yields no transformer contributes neither mandatory classes nor
                // class-file exclusions.
                if (transformer != null) {
                    transformers.add(transformer);
                    exclusionManager.addMandatoryClasses(factory.mandatoryClasses());
                    exclusionManager.addClassFileFilter(factory.excludeClassFiles());
                }
            }
            Instrumentor instrumentor = new Instrumentor(classResolver, transformers);
            // The private constructor takes no exclusion manager, so it is assigned here before
            // the instance is returned; instrument and transform rely on it being set.
            instrumentor.exclusionManager = exclusionManager;
            return instrumentor;
        }
    }

    /**
     * Returns the same array it received whenever the class is excluded, rejected by a
     * transformer, unreadable by ASM, left unchanged by transform, or cannot be written back; only
     * a successful rewrite yields a new array.
     */
    public byte[] instrument(String className, byte[] bytes) throws ClassNotFoundException {
        if (exclusionManager.filterClass(className)) {
            return bytes;
        }

        ClassInfo classInfo = classResolver.resolveClass(className);
        if (!shouldBeInstrumented(classInfo)) {
            return bytes;
        }

        // create root node for manipulation
        ClassNode cn = new ClassNode();
        try {
            ClassReader cr = new ClassReader(bytes);
            cr.accept(cn, 0);
        } catch (Throwable t) {
            logger.info("skip non readable class {}, {}", className, t.toString());
            return bytes;
        }

        if (!transform(cn, classInfo)) {
            logger.debug("No modifications for {}", classInfo.getName());
            return bytes;
        }

        // COMPUTE_MAXS recomputes stack and local sizes after edits; stack map frames are
        // recomputed only for class-file version 51 (Java 7) and later, where verification
        // requires them.
        try {
            // resolve common super classes through the class resolver
            ClassWriter writer = new ResolvingClassWriter(
                    ClassWriter.COMPUTE_MAXS | (cn.version >= Opcodes.V1_7 ? ClassWriter.COMPUTE_FRAMES : 0),
                    classResolver);

            cn.accept(writer);

            return writer.toByteArray();
        } catch (Throwable t) {
            logger.info("skip non writeable class {}, {}", className, t.toString());
            return bytes;
        }
    }

    /**
     * Rewrites the given node in place for callers that already hold a parsed tree; unlike the
     * byte-array variant it applies no class-name filter, only the transformers' own checks and
     * the method filter inside transform.
     */
    public void instrument(ClassNode classNode) {
        ClassInfo classInfo = classResolver.resolveClass(Utils.slashToDot(classNode.name));
        if (!shouldBeInstrumented(classInfo)) {
            return;
        }
        if (!transform(classNode, classInfo)) {
            logger.debug("No modifications for {}", classNode.name);
        }
    }

    /**
     * Runs each transformer's class-level hook first, then every transformer's method hook for
     * each method; results are combined with |= so no hook is skipped once reached, and one change
     * from any hook makes the result true.
     */
    private boolean transform(ClassNode classNode, ClassInfo classInfo) {
        // use the complete transformer chain
        boolean transformed = false;
        for (SubTransformer transformer : transformers) {
            transformed |= transformer.transformClass(classInfo, classNode, exclusionManager);
        }

        // Iterates over a copy, so transformers may add methods to classNode.methods without
        // disturbing the loop; methods added this way are not themselves visited.
        List<MethodNode> methods = new ArrayList<>(classNode.methods);
        for (MethodNode method : methods) {
            // skip {abstract,native} methods
            if (method.instructions == null || 0 == method.instructions.size()) {
                continue;
            }
            // Method filtering uses the dotted class name, e.g. com/example/Foo becomes
            // com.example.Foo.
            if (exclusionManager.filterMethod(classNode.name.replaceAll("/", "."), method.name, method.desc)) {
                continue;
            }

            // prepare method
            if (method.localVariables == null) {
                // Lets transformers append local variable entries without a null check.
                method.localVariables = new ArrayList<>();
            }

            // apply transformer
            for (SubTransformer transformer : transformers) {
                transformed |= transformer.transformMethod(classInfo, classNode, method, exclusionManager);
            }
        }

        return transformed;
    }
}
