/*
 * Shared base for the deprecated manifest task actions. It holds the sub-variant name, the common
 * error message and the logger, and maps an output directory to the manifest file inside it.
 */
package com.dynatrace.tools.android.manifest;

import java.io.File;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
public abstract class ManifestInstrumentorBase {
  protected static final String FAILED_FINDING_MANIFEST =
      "Failed to determine the location of the AndroidManifest.xml file. "
          + "Cannot add the Dynatrace Application class to the Android Manifest";
  protected static final String ANDROID_MANIFEST_XML = "AndroidManifest.xml";

  protected static final Logger logger =
      LoggerFactory.getLogger(ManifestInstrumentor.class.getSimpleName());

  private String subVariantName;

  public ManifestInstrumentorBase(String subVariantName) {
    this.subVariantName = subVariantName;
  }

  /**
   * With sub-variant "free", directory out gives out/free/AndroidManifest.xml; with a null or
   * empty name it gives out/AndroidManifest.xml.
   */
  protected Path selectManifestFile(Path directory) {
    String manifestXml = ANDROID_MANIFEST_XML;
    if (subVariantName != null && !subVariantName.isEmpty()) {
      manifestXml = subVariantName + File.separator + manifestXml;
    }
    return directory.resolve(manifestXml);
  }
}
