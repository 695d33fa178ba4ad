/*
 * Mutable DSL holder for one exclusion filter made of three patterns: class name, method name and
 * method description. Each pattern starts as ".*". The copy constructor reads values from any api
 * implementation, and equality compares all three strings in a null-safe way.
 */
package com.dynatrace.tools.android.dsl;

import java.io.Serializable;
import java.util.Objects;

public class ExcludeFilterOptions
    implements Serializable, com.dynatrace.tools.android.api.ExcludeFilterOptions {

  private String className;
  private String methodName;
  private String methodDescription;

  public ExcludeFilterOptions() {
    // A filter that sets only some patterns keeps ".*" for the rest.
    this(".*", ".*", ".*");
  }

  /**
   * Takes the api interface and uses only its getters. ExcludeOptions reaches it through
   * ExcludeFilterOptions::new to deep-copy its filters.
   */
  ExcludeFilterOptions(com.dynatrace.tools.android.api.ExcludeFilterOptions source) {
    this(source.getClassName(), source.getMethodName(), source.getMethodDescription());
  }

  ExcludeFilterOptions(String className, String methodName, String methodDescription) {
    this.className = className;
    this.methodName = methodName;
    this.methodDescription = methodDescription;
  }

  @Override
  public String getClassName() {
    return className;
  }

  /**
   * The setters drop the "Filter" suffix that their parameters carry, and the DSL uses the setter
   * names.
   */
  public void className(String classNameFilter) {
    this.className = classNameFilter;
  }

  @Override
  public String getMethodName() {
    return methodName;
  }

  public void methodName(String methodNameFilter) {
    this.methodName = methodNameFilter;
  }

  @Override
  public String getMethodDescription() {
    return methodDescription;
  }

  public void methodDescription(String methodDescriptionFilter) {
    this.methodDescription = methodDescriptionFilter;
  }

  @Override
  public int hashCode() {
    return Objects.hash(className, methodName, methodDescription);
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof ExcludeFilterOptions)) {
      return false;
    }

    ExcludeFilterOptions that = (ExcludeFilterOptions) other;
    // Objects.equals tolerates patterns set to null through the DSL.
    return Objects.equals(className, that.className)
        && Objects.equals(methodName, that.methodName)
        && Objects.equals(methodDescription, that.methodDescription);
  }

  @Override
  public String toString() {
    return "ExcludeFilterOptions{"
        + "className='"
        + className
        + '\''
        + ", methodName='"
        + methodName
        + '\''
        + ", methodDescription='"
        + methodDescription
        + '\''
        + '}';
  }
}
