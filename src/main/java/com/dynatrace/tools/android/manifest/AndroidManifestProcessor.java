package com.dynatrace.tools.android.manifest;

import com.dynatrace.tools.android.InstrumentationException;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Rewrites a manifest file on disk. With failsOnWarning off, problems are only logged and the
 * method returns; with it on, they throw.
 */
@Deprecated
public class AndroidManifestProcessor {

  private static final Logger logger =
      LoggerFactory.getLogger(AndroidManifestProcessor.class.getSimpleName());

  private static final String DT_APPLICATION_CLASS = "com.dynatrace.android.app.Application";
  private static final String ANDROID_APPLICATION_CLASS = "android.app.Application";
  private static final String KEY_ANDROID_APPLICATION = "android:name";

  private boolean failsOnWarning;

  public AndroidManifestProcessor(boolean failsOnWarning) {
    this.failsOnWarning = failsOnWarning;
  }

  /**
   * Manipulates the manifest in place.
   *
   * @param inputManifest original Android manifest.
   */
  public void instrumentManifest(Path inputManifest) {
    // A null output means the input file is overwritten.
    instrumentManifest(inputManifest, null);
  }

  /**
   * Reads in the input manifest, looks for the Application class and rewrites the manifest to the
   * output manifest path.
   *
   * @param inputManifest input manifest file.
   * @param outputManifest output manifest file.
   */
  public void instrumentManifest(Path inputManifest, Path outputManifest) {
    // A null input is logged, and it only throws when failsOnWarning is set.
    if (inputManifest == null) {
      final String msg = "The AndroidManifest file is null";

      logger.warn(msg);
      if (failsOnWarning) {
        throw new IllegalArgumentException(msg);
      }

      return;
    }

    // Resolve all paths to absolute paths.
    inputManifest = inputManifest.toAbsolutePath();
    if (outputManifest != null) {
      outputManifest = outputManifest.toAbsolutePath();
    }
    logger.debug("Verifying Android manifest at " + inputManifest.toString());
    Document doc;

    try (InputStream input = Files.newInputStream(inputManifest)) {
      DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
      docBuilderFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
      DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
      doc = docBuilder.parse(input);

    } catch (Exception e) {

      // A parse failure stops processing, so the output file is not written or copied.
      logWarning("Failed to verify the AndroidManifest file at " + inputManifest.toString(), e);

      return;
    }

    // Without an application element there is no class to set, and the file is not written.
    Node application = doc.getElementsByTagName("application").item(0);
    if (application == null) {
      logWarning("No application element in the AndroidManifest file at " + inputManifest.toString(), null);
      return;
    }
    NamedNodeMap attributes = application.getAttributes();
    Node nameAttribute = attributes.getNamedItem(KEY_ANDROID_APPLICATION);

    try {
      // If we are going to modify the app class in place, we don't have to write something
      // else for a second store location.
      if (outputManifest == null) {
        outputManifest = inputManifest;
      } else {
        // Create the output parent directories, because the file created will not have parents.
        Files.createDirectories(outputManifest.getParent());
      }

      // The app class is replaced only when it is missing or is the plain Android base class. A
      // custom application class is kept.
      if (nameAttribute == null || ANDROID_APPLICATION_CLASS.equals(nameAttribute.getNodeValue())) {
        logger.info("Inserting the Dynatrace Application class into the Android manifest");

        ((Element) application).setAttribute(KEY_ANDROID_APPLICATION, DT_APPLICATION_CLASS);

        // Write the new file
        Transformer xmlTransformer = TransformerFactory.newInstance().newTransformer();
        xmlTransformer.setOutputProperty(OutputKeys.INDENT, "yes");
        xmlTransformer.setOutputProperty(OutputKeys.METHOD, "xml");
        DOMSource source = new DOMSource(doc);
        try (OutputStream output = Files.newOutputStream(outputManifest)) {
          xmlTransformer.transform(source, new StreamResult(output));
        }
      } else {
        // An unchanged manifest is still copied, so the output location always holds a manifest.
        if (!outputManifest.equals(inputManifest)) {
          Files.copy(inputManifest, outputManifest, StandardCopyOption.REPLACE_EXISTING);
        }
      }

    } catch (Exception e) {
      logWarning("Failed to write modified manifest file at " + outputManifest.toString(), e);
    }
  }

  private void logWarning(String message, Exception e) {
    logger.warn(message, e);
    if (failsOnWarning) {
      throw new InstrumentationException(message, e);
    }
  }
}
