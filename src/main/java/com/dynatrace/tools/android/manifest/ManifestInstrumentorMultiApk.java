/*
 * Gradle task action that fetches the multi-APK manifest output directory from the task through
 * Utils.getValue. It selects the sub-variant manifest in that directory and has
 * AndroidManifestProcessor rewrite that file in place.
 */
package com.dynatrace.tools.android.manifest;

import com.dynatrace.tools.android.util.Utils;

import java.nio.file.Path;

import org.gradle.api.Action;
import org.gradle.api.GradleException;
import org.gradle.api.Task;
import org.gradle.api.file.DirectoryProperty;

/** Injects the Dynatrace Application class into the multi-APK manifest. */
@Deprecated
public class ManifestInstrumentorMultiApk extends ManifestInstrumentorBase
    implements Action<Task> {

  private static final String GET_MULTI_APK_MANIFEST_OUTPUT_DIRECTORY =
      "getMultiApkManifestOutputDirectory";

  private AndroidManifestProcessor processor;

  public ManifestInstrumentorMultiApk(String subVariantName, boolean failsOnWarning) {
    super(subVariantName);
    // The processor's failsOnWarning decides whether manifest problems only log a warning or
    // throw.
    processor = new AndroidManifestProcessor(failsOnWarning);
  }

  @Override
  public void execute(Task task) {
    // Look up the manifest output directory through the task's getter
    Path manifestDir;
    // A missing getter, a value of another type or an unset property all end in the catch, which
    // logs and stops the build with GradleException.
    try {
      DirectoryProperty property =
          (DirectoryProperty) Utils.getValue(task, GET_MULTI_APK_MANIFEST_OUTPUT_DIRECTORY);
      manifestDir = property.getAsFile().get().toPath();
    } catch (Exception e) {
      logger.error(FAILED_FINDING_MANIFEST);
      throw new GradleException(FAILED_FINDING_MANIFEST, e);
    }
    // The path is passed alone, so the processor writes the result back to the same file.
    processor.instrumentManifest(selectManifestFile(manifestDir));
  }
}
