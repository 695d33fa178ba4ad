/*
 * Runs AgpTransformer through the legacy Transform API, with every AGP input faked by dynamic
 * proxies over a temporary directory. The inputs are a class folder holding sample.ClickListener
 * and a text file, and a jar holding sample.App. Output locations map back into the temp folder so
 * the tests can read what was written. The tests check a full build, the copy-only path without a
 * configuration, an incremental build driven by changed-file statuses, and the refusal of a
 * classpath without the agent.
 */
package com.dynatrace.tools.android.transformation;

import static com.dynatrace.tools.android.AgpDriver.bytes;
import static com.dynatrace.tools.android.AgpDriver.calls;
import static com.dynatrace.tools.android.AgpDriver.configuration;
import static com.dynatrace.tools.android.AgpDriver.read;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.android.build.api.transform.DirectoryInput;
import com.android.build.api.transform.Format;
import com.android.build.api.transform.JarInput;
import com.android.build.api.transform.Status;
import com.android.build.api.transform.TransformInput;
import com.android.build.api.transform.TransformInvocation;
import com.android.build.api.transform.TransformOutputProvider;
import com.dynatrace.android.instrumentation.sensor.agent.InstrumentationFlavor;
import com.dynatrace.tools.android.classpath.IllegalClassPathException;
import com.dynatrace.tools.android.dsl.VariantConfiguration;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AgpTransformerTest {

    private static final String CALLBACK_ENTER = "com/dynatrace/android/callback/Callback.onClick_enter";
    /**
     * The jar or folder that holds android.view.View on the test classpath serves as the boot
     * classpath.
     */
    private static final List<File> BOOT_CLASSPATH =
            List.of(new File(android.view.View.class.getProtectionDomain().getCodeSource().getLocation().getPath()));
    /**
     * The location of the compiled test classes; the tests that expect instrumentation pass it as
     * a referenced input, and the test that leaves it out gets "OneAgent SDK missing".
     */
    private static final File TEST_CLASSES =
            new File(AgpTransformerTest.class.getProtectionDomain().getCodeSource().getLocation().getPath());

    @TempDir
    Path temp;
    private Path classes;
    private Path jar;
    private Path output;

    @BeforeEach
    void inputs() throws IOException {
        classes = Files.createDirectories(temp.resolve("classes"));
        Files.createDirectories(classes.resolve("sample"));
        // The class bytes are copied from the test classpath, so the fixture uses the classes
        // compiled with the tests.
        Files.write(classes.resolve("sample/ClickListener.class"), bytes("sample.ClickListener"));
        Files.writeString(classes.resolve("notes.txt"), "text");
        jar = temp.resolve("lib.jar");
        // The jar is rebuilt in each test's own temporary folder, so no test sees another's
        // output.
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(jar))) {
            out.putNextEntry(new ZipEntry("sample/App.class"));
            out.write(bytes("sample.App"));
        }
        output = temp.resolve("out");
    }

    @Test
    void fullBuildInstrumentsClassesAndCopiesOtherFiles() throws IOException {
        transform(configuration(c -> {}), false, Map.of(), List.of(TEST_CLASSES));
        // Directory output lands under out/dir because the fake output provider resolves locations
        // by the input's name.
        assertTrue(calls(read(Files.readAllBytes(output.resolve("dir/sample/ClickListener.class"))), "onClick").contains(CALLBACK_ENTER));
        assertEquals("text", Files.readString(output.resolve("dir/notes.txt")));
        try (ZipFile outJar = new ZipFile(output.resolve("jar.jar").toFile())) {
            byte[] app = outJar.getInputStream(outJar.getEntry("sample/App.class")).readAllBytes();
            // The jar input is instrumented too: App's onCreate gains the onCreate callback.
            assertTrue(calls(read(app), "onCreate").contains("com/dynatrace/android/callback/Callback.onCreate"));
        }
    }

    @Test
    void noConfigurationCopiesUnchanged() throws IOException {
        // A null configuration with no referenced inputs raises no classpath error, and the class
        // is copied byte for byte.
        transform(null, false, Map.of(), List.of());
        assertArrayEquals(bytes("sample.ClickListener"), Files.readAllBytes(output.resolve("dir/sample/ClickListener.class")));
    }

    @Test
    void incrementalBuildRewritesChangedAndDeletesRemovedClasses() throws IOException {
        // A stale output for a class that the input reports as REMOVED; the transform must delete
        // it.
        Path removed = output.resolve("dir/sample/Removed.class");
        Files.createDirectories(removed.getParent());
        Files.write(removed, new byte[0]);
        transform(configuration(c -> {}), true, Map.of(
                classes.resolve("sample/ClickListener.class").toFile(), Status.CHANGED,
                classes.resolve("sample/Removed.class").toFile(), Status.REMOVED), List.of(TEST_CLASSES));
        assertTrue(calls(read(Files.readAllBytes(output.resolve("dir/sample/ClickListener.class"))), "onClick").contains(CALLBACK_ENTER));
        assertFalse(Files.exists(removed));
        // In the incremental run, notes.txt is not listed as changed and the jar is NOTCHANGED, so
        // neither is written.
        assertFalse(Files.exists(output.resolve("dir/notes.txt")));
        assertFalse(Files.exists(output.resolve("jar.jar")));
    }

    @Test
    void classpathWithoutAgentIsRefused() {
        var e = assertThrows(IllegalClassPathException.class, () -> transform(configuration(c -> {}), false, Map.of(), List.of()));
        assertEquals("OneAgent SDK missing", e.getMessage());
    }

    private void transform(VariantConfiguration configuration, boolean incremental, Map<File, Status> changedFiles,
                           List<File> referenced) throws IOException {
        // Any method missing from an answer map returns null from the proxy.
        DirectoryInput directory = proxy(DirectoryInput.class, Map.of("getName", "dir", "getFile", classes.toFile(),
                "getContentTypes", Set.of(), "getScopes", Set.of(), "getChangedFiles", changedFiles));
        JarInput jarInput = proxy(JarInput.class, Map.of("getName", "jar", "getFile", jar.toFile(),
                "getContentTypes", Set.of(), "getScopes", Set.of(), "getStatus", Status.NOTCHANGED));
        TransformInput input = proxy(TransformInput.class, Map.of("getDirectoryInputs", List.of(directory), "getJarInputs", List.of(jarInput)));
        // Each referenced entry is a DirectoryInput that answers only getFile.
        TransformInput referencedInput = proxy(TransformInput.class, Map.of("getDirectoryInputs", referenced.stream()
                .map(file -> proxy(DirectoryInput.class, Map.of("getFile", file))).collect(Collectors.toList()),
                "getJarInputs", List.of()));
        // getContentLocation gets the name first and the format fourth: name "jar" with Format.JAR
        // maps to out/jar.jar, and name "dir" maps to out/dir.
        Function<Object[], Object> location = args -> output.resolve(args[0] + (args[3] == Format.JAR ? ".jar" : "")).toFile();
        TransformOutputProvider outputProvider = proxy(TransformOutputProvider.class, Map.of("getContentLocation", location));
        TransformInvocation invocation = proxy(TransformInvocation.class, Map.of("getInputs", List.of(input),
                "getReferencedInputs", List.of(referencedInput), "getOutputProvider", outputProvider, "isIncremental", incremental));
        // The same flag feeds both isIncremental and transform, so the invocation and the call
        // agree.
        new AgpTransformer(configuration, BOOT_CLASSPATH, InstrumentationFlavor.PLAIN).transform(invocation, incremental);
    }

    /** Answers each interface method by name; a Function answer gets the call's arguments. */
    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, Map<String, Object> answers) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (self, method, args) -> {
            Object answer = answers.get(method.getName());
            // args is the call's argument array, or null for a method without parameters, and a
            // boolean answer such as isIncremental is unboxed by the proxy.
            return answer instanceof Function ? ((Function<Object[], Object>) answer).apply(args) : answer;
        }));
    }
}
