/*
 * Reads the merged manifest file as UTF-8, passes its text through ManifestInstrumentor, and
 * writes the result as UTF-8 to the output file. Gradle tracks the two annotated file properties
 * as the task's input and output when deciding whether the task is up to date.
 */
package com.dynatrace.tools.android.manifest;

import com.dynatrace.tools.android.InstrumentationException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.gradle.api.DefaultTask;
import org.gradle.api.file.RegularFileProperty;
import org.gradle.api.tasks.InputFile;
import org.gradle.api.tasks.OutputFile;
import org.gradle.api.tasks.PathSensitive;
import org.gradle.api.tasks.PathSensitivity;
import org.gradle.api.tasks.TaskAction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Task to instrument the AndroidManifest.xml by adding a custom Application class.
 *
 * <p>This task runs after the merging of all AndroidManifest.xml inputs to one final
 * AndroidManifest.xml.
 */
public abstract class ManifestTransformationTask extends DefaultTask {

  private static final Logger LOGGER =
      LoggerFactory.getLogger(ManifestTransformationTask.class.getSimpleName());

  /**
   * PathSensitivity.NONE makes only the file content count for up-to-date checks and caching, so a
   * moved or renamed input does not by itself rerun the task.
   */
  @PathSensitive(PathSensitivity.NONE)
  @InputFile
  public abstract RegularFileProperty getInputManifest();

  @OutputFile
  public abstract RegularFileProperty getInstrumentedManifest();

  @TaskAction
  public final void taskAction() {
    // Both properties must be set, since get() throws when a property has no value.
    Path inputManifestPath = getInputManifest().getAsFile().get().toPath();
    Path instrumentedManifestPath = getInstrumentedManifest().getAsFile().get().toPath();

    LOGGER.debug("Transforming the manifest at: " + inputManifestPath);
    String manifestContent;
    try {
      byte[] bytes = Files.readAllBytes(inputManifestPath);
      manifestContent = new String(bytes, StandardCharsets.UTF_8);
    } catch (IOException e) {
      throw new InstrumentationException("Failed to read merged manifest file");
    }

    ManifestInstrumentor instrumentor = new ManifestInstrumentor();
    // An exception from the instrumentor propagates and fails the task before anything is written.
    String instrumentedManifest = instrumentor.instrumentManifest(manifestContent);

    try {
      // Files.write with default options creates the file or truncates an existing one, so a rerun
      // replaces the previous output completely.
      Files.write(
          instrumentedManifestPath, instrumentedManifest.getBytes(StandardCharsets.UTF_8));
      LOGGER.debug("Transformed manifest was written to: " + instrumentedManifestPath);
    } catch (IOException e) {
      throw new InstrumentationException("Failed to write instrumented manifest file");
    }
  }
}
