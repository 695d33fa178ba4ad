/*
 * Test support that stands in for the Android Gradle Plugin. One shared Gradle test project with
 * the plugin applied supplies configurations and class visitor factories. Classes from the test
 * classpath are fed through a factory's visitor and written back with their frames computed.
 * ClassContext and ClassData views are built by reflection over the same class loader, and the
 * read-back helpers turn the written bytes into ASM trees and lists of calls or method names.
 * configuration looks the extension up on that project, so the plugin is applied in the static
 * initializer before any test can ask for it.
 */
package com.dynatrace.tools.android;

import com.android.build.api.instrumentation.ClassContext;
import com.android.build.api.instrumentation.ClassData;
import com.dynatrace.android.instrumentation.ClassLoaderClassResolver;
import com.dynatrace.android.instrumentation.shared.ResolvingClassWriter;
import com.dynatrace.tools.android.dsl.DynatraceExtension;
import com.dynatrace.tools.android.dsl.VariantConfiguration;
import com.dynatrace.tools.android.transformation.DynatraceClassVisitorFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.gradle.api.Action;
import org.gradle.api.Project;
import org.gradle.testfixtures.ProjectBuilder;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * Drives DynatraceClassVisitorFactory the way AGP does: ObjectFactory-made factory and parameters,
 * ClassContext and ClassData over the test classpath, the result read back with ASM.
 */
public final class AgpDriver {

    public static final Project PROJECT = ProjectBuilder.builder().build();
    private static final ClassLoader LOADER = AgpDriver.class.getClassLoader();
    /**
     * Gives each created configuration a new name, because a Gradle named container refuses two
     * entries with the same name.
     */
    private static int configurationCount;

    static {
        PROJECT.getPluginManager().apply("com.dynatrace.instrumentation");
    }

    private AgpDriver() {
    }

    /** A configuration declared in the plugin's `dynatrace { configurations { ... } }` block. */
    public static VariantConfiguration configuration(Action<VariantConfiguration> action) {
        DynatraceExtension extension = PROJECT.getExtensions().getByType(DynatraceExtension.class);
        // Names run configuration0, configuration1 and so on across the whole test run, since
        // every test class shares the project and the counter.
        return extension.getConfigurations().create("configuration" + configurationCount++, action);
    }

    public static DynatraceClassVisitorFactory factory(VariantConfiguration configuration) {
        // Builds the Gradle properties from the shared project, so flavor and Session Replay
        // settings come from that project's properties.
        return factory(configuration, new DynatraceGradleProperties.PropertyFactory().fromProject(PROJECT).build());
    }

    /** Fills the parameters as InstrumentationPlugin's transformClassesWith lambda does. */
    public static DynatraceClassVisitorFactory factory(VariantConfiguration configuration,
                                                       DynatraceGradleProperties gradleProperties) {
        var objects = PROJECT.getObjects();
        var factory = objects.newInstance(DynatraceClassVisitorFactory.class);
        var params = objects.newInstance(DynatraceClassVisitorFactory.Parameters.class);
        params.getVariantConfiguration().set(configuration);
        params.getInstrumentationFlavor().set(gradleProperties.getInstrumentationFlavor());
        params.getSessionReplayComposeIsInstrumentable().set(gradleProperties.isSessionReplayComposeEnabled());
        factory.getParameters().set(params);
        factory.getInstrumentationContext().getApiVersion().set(Opcodes.ASM9);
        return factory;
    }

    /** Returns the class as AGP would write it, or null when the factory says it is not instrumentable. */
    public static byte[] instrument(DynatraceClassVisitorFactory factory, String className) {
        // Returns null before any bytes are read, so a caller such as instrumentingLoader can fall
        // back to the original class file.
        if (!factory.isInstrumentable(classData(className))) {
            return null;
        }
        // COMPUTE_FRAMES makes ASM recompute stack map frames after instrumentation, and the
        // resolving writer answers the common-superclass lookups this needs through the test class
        // loader.
        ClassWriter writer = new ResolvingClassWriter(ClassWriter.COMPUTE_FRAMES, new ClassLoaderClassResolver(LOADER));
        new ClassReader(bytes(className)).accept(factory.createClassVisitor(classContext(className), writer), 0);
        return writer.toByteArray();
    }

    /** AGP's view of the class being instrumented and of the classes it refers to. */
    public static ClassContext classContext(String className) {
        // Both lookups go through classData, so a class missing from the test classpath yields
        // null rather than an exception.
        return new ClassContext() {
            @Override
            public ClassData getCurrentClassData() {
                return classData(className);
            }

            @Override
            public ClassData loadClassData(String name) {
                return classData(name);
            }
        };
    }

    /** Defines the classes under the prefix as the factory instruments them; the rest come from the test classpath. */
    public static ClassLoader instrumentingLoader(DynatraceClassVisitorFactory factory, String prefix) {
        return new ClassLoader(LOADER) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                // Names outside the prefix go to the usual parent-first lookup through LOADER.
                if (!name.startsWith(prefix)) {
                    return super.loadClass(name, resolve);
                }
                // The per-name lock and the findLoadedClass check keep two threads, or a repeated
                // call, from defining the same class twice, which defineClass would reject with a
                // LinkageError.
                synchronized (getClassLoadingLock(name)) {
                    Class<?> loaded = findLoadedClass(name);
                    if (loaded == null) {
                        byte[] bytes = instrument(factory, name);
                        // A class the factory declines is still defined here from its original
                        // bytes, so it comes from this loader like the instrumented ones and not
                        // from the parent.
                        bytes = bytes != null ? bytes : bytes(name);
                        loaded = defineClass(name, bytes, 0, bytes.length);
                    }
                    return loaded;
                }
            }
        };
    }

    public static ClassNode instrumentToNode(VariantConfiguration configuration, Class<?> type) {
        return read(instrument(factory(configuration), type.getName()));
    }

    public static ClassNode read(byte[] bytes) {
        ClassNode node = new ClassNode();
        new ClassReader(bytes).accept(node, 0);
        return node;
    }

    public static byte[] bytes(String className) {
        // Turns a binary name into its resource path, so sample.ClickListener is read from
        // sample/ClickListener.class.
        try (InputStream in = LOADER.getResourceAsStream(className.replace('.', '/') + ".class")) {
            return in.readAllBytes();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The calls of the named methods, as "owner.name", in order. */
    public static List<String> calls(ClassNode node, String methodName) {
        List<String> calls = new ArrayList<>();
        // Every method with this name is scanned, so overloads add their calls one after another
        // in declaration order.
        for (MethodNode method : node.methods) {
            if (method.name.equals(methodName)) {
                for (AbstractInsnNode insn : method.instructions) {
                    if (insn instanceof MethodInsnNode) {
                        calls.add(((MethodInsnNode) insn).owner + "." + ((MethodInsnNode) insn).name);
                    }
                }
            }
        }
        return calls;
    }

    public static List<String> methodNames(ClassNode node) {
        return node.methods.stream().map(method -> method.name).collect(Collectors.toList());
    }

    public static ClassData classData(String className) {
        Class<?> type;
        try {
            // Passing false loads the class without running its static initializers.
            type = Class.forName(className, false, LOADER);
        } catch (ClassNotFoundException | LinkageError e) {
            // A class that is absent or fails to link gives null, and loadClassData passes that
            // on.
            return null;
        }
        List<String> superClasses = new ArrayList<>();
        // A LinkedHashSet keeps first-seen order and drops an interface that is reached more than
        // once, for example through both a class and its superclass.
        Set<String> interfaces = new LinkedHashSet<>();
        // Walks from the class up to Object, skipping the class itself for superClasses but still
        // collecting its own interfaces; for class C extends B, superClasses becomes [B,
        // java.lang.Object].
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            if (current != type) {
                superClasses.add(current.getName());
            }
            collectInterfaces(current, interfaces);
        }
        return new ClassData() {
            @Override
            public String getClassName() {
                return className;
            }

            @Override
            public List<String> getClassAnnotations() {
                // No annotations are ever reported, so an instrumentability check based on class
                // annotations sees none.
                return Collections.emptyList();
            }

            @Override
            public List<String> getInterfaces() {
                // Returns a new list on each call, so a caller's changes never reach the collected
                // set.
                return new ArrayList<>(interfaces);
            }

            @Override
            public List<String> getSuperClasses() {
                return superClasses;
            }
        };
    }

    private static void collectInterfaces(Class<?> type, Set<String> interfaces) {
        // Recurses into super-interfaces, so a class implementing List also reports Collection and
        // Iterable.
        for (Class<?> implemented : type.getInterfaces()) {
            interfaces.add(implemented.getName());
            collectInterfaces(implemented, interfaces);
        }
    }
}
