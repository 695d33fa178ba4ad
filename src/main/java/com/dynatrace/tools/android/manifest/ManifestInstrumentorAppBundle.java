/*
 * Gradle task action that fetches two manifest output directories from the task by getter name
 * through Utils.getValue. It picks the sub-variant manifest file in each and has
 * AndroidManifestProcessor rewrite both in place. Failing to find either directory stops the build
 * with GradleException. Problems inside the processor only log or throw, depending on its
 * failsOnWarning setting.
 */
package com.dynatrace.tools.android.manifest;

import com.dynatrace.tools.android.AgpVersion;
import com.dynatrace.tools.android.util.Utils;

import java.io.File;

import org.gradle.api.Action;
import org.gradle.api.GradleException;
import org.gradle.api.Task;
import org.gradle.api.file.Directory;
import org.gradle.api.file.DirectoryProperty;
import org.gradle.api.provider.Provider;

@Deprecated
public class ManifestInstrumentorAppBundle extends ManifestInstrumentorBase
    implements Action<Task> {
  private static final String GET_BUNDLE_MANIFEST_OUTPUT_DIRECTORY =
      "getBundleManifestOutputDirectory";
  private static final String GET_MANIFEST_OUTPUT_DIRECTORY = "getManifestOutputDirectory";

  @SuppressWarnings("unused")
  private AgpVersion pluginVersion;

  /**
   * The action builds a single processor in its constructor from the failsOnWarning flag.
   */
  private AndroidManifestProcessor processor;

  public ManifestInstrumentorAppBundle(
      String subVariantName, AgpVersion pluginVersion, boolean failsOnWarning) {
    super(subVariantName);
    this.pluginVersion = pluginVersion;
    processor = new AndroidManifestProcessor(failsOnWarning);
  }

  @Override
  public void execute(Task task) {
    // Look up the manifest output directories through the task's getters
    File manifestDir;
    File bundleManifestDir;
    try {
      {
        // The normal manifest directory comes back as a Provider of Directory, while the bundle
        // one is a DirectoryProperty, so each is unwrapped its own way. A failed cast falls into
        // the same catch as a failed lookup.
        @SuppressWarnings("unchecked")
        Provider<Directory> directory =
            (Provider<Directory>) Utils.getValue(task, GET_MANIFEST_OUTPUT_DIRECTORY);
        manifestDir = directory.get().getAsFile();
      }
      {
        DirectoryProperty manifestDirectory =
            (DirectoryProperty) Utils.getValue(task, GET_BUNDLE_MANIFEST_OUTPUT_DIRECTORY);
        bundleManifestDir = manifestDirectory.getAsFile().get();
      }
    } catch (Exception e) {
      logger.error(FAILED_FINDING_MANIFEST);
      throw new GradleException(FAILED_FINDING_MANIFEST, e);
    }

    // The one-argument form writes each manifest back to where it lies; the normal manifest is
    // processed before the bundle one.
    processor.instrumentManifest(selectManifestFile(manifestDir.toPath()));
    processor.instrumentManifest(selectManifestFile(bundleManifestDir.toPath()));
  }
}
