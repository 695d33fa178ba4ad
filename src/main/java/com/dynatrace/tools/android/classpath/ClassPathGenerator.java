/*
 * Builds the URL array for a class loader from the boot class path plus every directory and jar of
 * the transform's own inputs and referenced inputs. get joins the three sources in that order:
 * boot entries first, then inputs, then referenced inputs. It turns each file into a file URI and
 * then into a URL, keeping that order in the resulting array.
 */
package com.dynatrace.tools.android.classpath;

import com.android.build.api.transform.QualifiedContent;
import com.android.build.api.transform.TransformInput;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.Collection;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Stream;

public class ClassPathGenerator implements Supplier<URL[]> {

  private Collection<File> bootClasspath;
  private Collection<TransformInput> inputs;
  private Collection<TransformInput> referencedInputs;

  public ClassPathGenerator(
      Collection<File> bootClasspath,
      Collection<TransformInput> inputs,
      Collection<TransformInput> referencedInputs) {
    this.bootClasspath = bootClasspath;
    this.inputs = inputs;
    this.referencedInputs = referencedInputs;
  }

  /**
   * For each TransformInput, its directory inputs come before its jar inputs, and each
   * QualifiedContent contributes only its file.
   */
  private static Stream<File> convertToFileStream(Collection<TransformInput> input) {
    return input.stream()
        .flatMap(
            transformInput ->
                Stream.of(transformInput.getDirectoryInputs(), transformInput.getJarInputs()))
        .flatMap(Collection::stream)
        .map(QualifiedContent::getFile);
  }

  private static URL convertUriToUrl(URI uri) {
    try {
      return uri.toURL();
    } catch (MalformedURLException e) {
      // The checked exception is wrapped because the map lambda in get cannot throw checked
      // exceptions.
      throw new RuntimeException("invalid uri: " + uri, e);
    }
  }

  @Override
  public URL[] get() {
    return Stream.of(
            bootClasspath.stream(), convertToFileStream(inputs), convertToFileStream(referencedInputs))
        .flatMap(Function.identity())
        .map(File::toURI)
        .map(ClassPathGenerator::convertUriToUrl)
        .toArray(URL[]::new);
  }
}
