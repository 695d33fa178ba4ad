/*
 * Implements the shared base transformer's hooks for a Transform API invocation. It supplies the
 * configuration and flavor given at construction and a class path drawn from the invocation,
 * clears all outputs through the output provider, and builds a routine that copies every input
 * into the provider's location. Directories are walked in full or, when incremental, only for
 * their changed files. Jars are rewritten entry by entry unless unchanged, and removed inputs
 * delete their outputs. Every file written passes through BuildHandler.handleFile.
 */
package com.dynatrace.tools.android.transformation;

import com.android.build.api.transform.DirectoryInput;
import com.android.build.api.transform.Format;
import com.android.build.api.transform.JarInput;
import com.android.build.api.transform.Status;
import com.android.build.api.transform.TransformInput;
import com.android.build.api.transform.TransformInvocation;
import com.android.build.api.transform.TransformOutputProvider;
import com.dynatrace.android.instrumentation.sensor.agent.InstrumentationFlavor;
import com.dynatrace.tools.android.BaseTransformer;
import com.dynatrace.tools.android.BuildArtifactTransformer;
import com.dynatrace.tools.android.api.Configuration;
import com.dynatrace.tools.android.classpath.ClassPathGenerator;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Transform API side of the legacy path: walks the directory and jar inputs of a
 * TransformInvocation into the output provider's locations, full or incremental, handing each file
 * to the BuildHandler.
 */
public class AgpTransformer extends BaseTransformer<TransformInvocation> {

    private final Configuration configuration;
    /**
     * Combined with the invocation's inputs and referenced inputs to build the class path used to
     * resolve classes.
     */
    private final Collection<File> bootClasspath;
    private final InstrumentationFlavor instrumentationFlavor;

    /**
     * @param configuration null copies every input unchanged
     */
    public AgpTransformer(Configuration configuration, Collection<File> bootClasspath,
                          InstrumentationFlavor instrumentationFlavor) {
        this.configuration = configuration;
        this.bootClasspath = bootClasspath;
        this.instrumentationFlavor = instrumentationFlavor;
    }

    @Override
    protected Configuration determineConfiguration(TransformInvocation transformData) {
        return configuration;
    }

    @Override
    protected void deleteOutputFiles(TransformInvocation transformData) throws IOException {
        transformData.getOutputProvider().deleteAll();
    }

    @Override
    protected Supplier<URL[]> getClassPathGenerator(TransformInvocation transformData) {
        return new ClassPathGenerator(bootClasspath, transformData.getInputs(), transformData.getReferencedInputs());
    }

    @Override
    protected InstrumentationFlavor getInstrumentationFlavor(TransformInvocation transformData) {
        return instrumentationFlavor;
    }

    @Override
    protected BuildArtifactTransformer<TransformInvocation> generateBuildArtifactTransformer(BuildHandler buildHandler,
                                                                                           boolean isIncremental) {
        // The routine receives the invocation when it runs, while the handler and the incremental
        // flag are fixed when it is built.
        return invocation -> {
            TransformOutputProvider outputProvider = invocation.getOutputProvider();
            for (TransformInput input : invocation.getInputs()) {
                for (DirectoryInput directoryInput : input.getDirectoryInputs()) {
                    // Each input gets its own output location, keyed by name, content types,
                    // scopes and format.
                    File outputDir = outputProvider.getContentLocation(directoryInput.getName(),
                            directoryInput.getContentTypes(), directoryInput.getScopes(), Format.DIRECTORY);
                    transformDirectory(buildHandler, isIncremental, directoryInput, outputDir);
                }
                for (JarInput jarInput : input.getJarInputs()) {
                    File outputJar = outputProvider.getContentLocation(jarInput.getName(),
                            jarInput.getContentTypes(), jarInput.getScopes(), Format.JAR);
                    // On a full build every jar counts as ADDED, so it is always rewritten.
                    Status status = isIncremental ? jarInput.getStatus() : Status.ADDED;
                    // A removed jar only deletes its previous output; NOTCHANGED jars are skipped,
                    // so their existing output is kept.
                    if (status == Status.REMOVED) {
                        Files.deleteIfExists(outputJar.toPath());
                    } else if (status != Status.NOTCHANGED) {
                        transformJar(buildHandler, jarInput.getFile(), outputJar);
                    }
                }
            }
        };
    }

    private static void transformDirectory(BuildHandler buildHandler, boolean isIncremental,
                                           DirectoryInput directoryInput, File outputDir) throws IOException {
        Path inputDir = directoryInput.getFile().toPath();
        // Full build: all regular files are collected first, and the walk stream is closed before
        // any output is written.
        if (!isIncremental) {
            List<Path> files;
            try (Stream<Path> walk = Files.walk(inputDir)) {
                files = walk.filter(Files::isRegularFile).collect(Collectors.toList());
            }
            for (Path file : files) {
                transformFile(buildHandler, inputDir, file, outputDir);
            }
            return;
        }
        // Incremental: only the files reported as changed are visited; all other files keep their
        // earlier output.
        for (Map.Entry<File, Status> change : directoryInput.getChangedFiles().entrySet()) {
            Path file = change.getKey().toPath();
            switch (change.getValue()) {
                case ADDED:
                case CHANGED:
                    // Directories can appear among the changes, so only regular files are
                    // transformed.
                    if (Files.isRegularFile(file)) {
                        transformFile(buildHandler, inputDir, file, outputDir);
                    }
                    break;
                case REMOVED:
                    // The output path mirrors the input path relative to the input folder;
                    // deleteIfExists tolerates an output that was never written.
                    Files.deleteIfExists(outputDir.toPath().resolve(inputDir.relativize(file).toString()));
                    break;
                default:
                    break;
            }
        }
    }

    private static void transformFile(BuildHandler buildHandler, Path inputDir, Path file, File outputDir)
            throws IOException {
        // Separators are normalized to '/' so the handler sees the same path form for folder files
        // and jar entries; for example, com\a\B.class on Windows becomes com/a/B.class.
        String relativePath = inputDir.relativize(file).toString().replace(File.separatorChar, '/');
        Path target = outputDir.toPath().resolve(relativePath);
        // Parent folders are created because the output mirrors nested package folders.
        Files.createDirectories(target.getParent());
        Files.write(target, buildHandler.handleFile(relativePath, Files.readAllBytes(file)));
    }

    private static void transformJar(BuildHandler buildHandler, File inputJar, File outputJar) throws IOException {
        Files.createDirectories(outputJar.toPath().getParent());
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(inputJar.toPath()));
             ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(outputJar.toPath()))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                // Entries are recreated from their name alone, so other attributes stored on the
                // input entry are not carried over.
                out.putNextEntry(new ZipEntry(entry.getName()));
                // Directory entries are written with no content; file entries are read whole and
                // replaced by the handler's output.
                if (!entry.isDirectory()) {
                    out.write(buildHandler.handleFile(entry.getName(), in.readAllBytes()));
                }
                out.closeEntry();
            }
        }
    }
}
