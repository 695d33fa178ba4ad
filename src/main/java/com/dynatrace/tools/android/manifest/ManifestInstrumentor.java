/*
 * Points the application element of a merged Android manifest at the Dynatrace Application class
 * by editing the XML text. The text is parsed only to inspect the application element; the change
 * is made by string and regex replacement, so the rest of the text keeps its layout. With no
 * android:name the attribute is inserted, the plain Android Application class is replaced, and any
 * other class leaves the text unchanged. A parse failure, or a count of application elements other
 * than one, raises InstrumentationException.
 */
package com.dynatrace.tools.android.manifest;

import com.dynatrace.tools.android.InstrumentationException;

import java.io.StringReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ManifestInstrumentor {

  private static final Logger LOGGER =
      LoggerFactory.getLogger(ManifestInstrumentor.class.getSimpleName());

  private static final String DT_APPLICATION_CLASS = "com.dynatrace.android.app.Application";
  private static final String ANDROID_APPLICATION_CLASS = "android.app.Application";
  private static final String KEY_ANDROID_APPLICATION = "android:name";

  /**
   * Group 1 captures everything from "<application" up to and including "android:name =", allowing
   * quoted attributes before it. Group 2 is the quoted class name made of word characters and
   * dots, which the replacement swaps out while keeping group 1.
   */
  private static final String REGEX =
      "(<application\\s*(?:\\w*(?::\\w*)?=\".*\"\\s+)*\\s*android:name\\s*=\\s*)\"([\\w.]*)\"";
  private static final Pattern REGEX_PATTERN = Pattern.compile(REGEX);

  public String instrumentManifest(String androidManifestXml) {

    Document doc;
    try {
      DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
      docBuilderFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
      DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
      doc = docBuilder.parse(new InputSource(new StringReader(androidManifestXml)));

    } catch (Exception e) {
      throw new InstrumentationException("Failed to parse manifest XML", e);
    }

    // we expect to have exactly one application tag
    NodeList applicationTags = doc.getElementsByTagName("application");

    // Zero or several application elements leave no single target, so both cases stop
    // instrumentation.
    if (applicationTags.getLength() != 1) {
      throw new InstrumentationException(
          "Expected one application node but got " + applicationTags.getLength());
    }

    Node applicationTag = doc.getElementsByTagName("application").item(0);
    NamedNodeMap attributes = applicationTag.getAttributes();
    Node nameAttribute = attributes.getNamedItem(KEY_ANDROID_APPLICATION);
    if (nameAttribute == null) {
      LOGGER.debug("Inserting the Dynatrace application class into the Android manifest");
      // Each occurrence of the text "<application" gets the attribute. For example, "<application
      // android:icon=..." becomes "<application
      // android:name="com.dynatrace.android.app.Application"  android:icon=...", and the trailing
      // space keeps the next attribute separate.
      return androidManifestXml.replaceAll(
          "<application", "<application android:name=\"" + DT_APPLICATION_CLASS + "\" ");
    } else if (ANDROID_APPLICATION_CLASS.equals(nameAttribute.getNodeValue())) {
      Matcher matcher = REGEX_PATTERN.matcher(androidManifestXml);
      // The parsed document found the attribute, but the text must also match the pattern for the
      // replacement to work. Otherwise the whole manifest goes into the exception message.
      if (matcher.find()) {
        LOGGER.debug(
            "Replacing the existing Android application class with the Dynatrace application class in the Android manifest");
        return matcher.replaceAll("$1\"" + DT_APPLICATION_CLASS + "\"");
      } else {
        throw new InstrumentationException(
            "Could not parse application tag in: " + androidManifestXml);
      }
    } else {
      // we have something else as application name and can leave the manifest untouched
      return androidManifestXml;
    }
  }
}
