/*
 * Mutable DSL holder for exclusion rules: lists of packages, classes and methods, plus a list of
 * structured filters. The single and varargs setters append, so repeated calls add up rather than
 * replace. filter builds an ExcludeFilterOptions through the Instantiator, lets the build script
 * configure it, then appends it. The copy constructor deep-copies the lists and each filter, and
 * equality compares all four lists in order.
 */
package com.dynatrace.tools.android.dsl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.gradle.api.Action;
import org.gradle.internal.reflect.Instantiator;

public class ExcludeOptions
    implements Serializable, com.dynatrace.tools.android.api.ExcludeOptions {

  private List<String> packages;
  private List<String> classes;
  private List<String> methods;
  private List<ExcludeFilterOptions> filters;
  /**
   * Transient, so it is not serialized. Only the public constructor sets it, and filter needs it,
   * so only instances built that way can add filters.
   */
  private transient Instantiator instantiator = null;

  public ExcludeOptions(Instantiator instantiator) {
    // Starts with four empty, mutable ArrayLists so that the append methods can add to them.
    this(new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
    this.instantiator = instantiator;
  }

  ExcludeOptions(ExcludeOptions source) {
    this(
        new ArrayList<>(source.packages),
        new ArrayList<>(source.classes),
        new ArrayList<>(source.methods),
        source.filters.stream().map(ExcludeFilterOptions::new).collect(Collectors.toList()));
  }

  ExcludeOptions(
      List<String> packages,
      List<String> classes,
      List<String> methods,
      List<ExcludeFilterOptions> filters) {
    this.packages = packages;
    this.classes = classes;
    this.methods = methods;
    this.filters = filters;
  }

  /**
   * Duplicates are kept: calling packages("a") twice gives ["a", "a"].
   */
  public void packages(String excludedPackage) {
    this.packages.add(excludedPackage);
  }

  /**
   * addAll copies the varargs elements into the list; a call with no arguments adds nothing.
   */
  public void packages(String... packages) {
    this.packages.addAll(Arrays.asList(packages));
  }

  public void classes(String excludedClass) {
    this.classes.add(excludedClass);
  }

  public void classes(String... classes) {
    this.classes.addAll(Arrays.asList(classes));
  }

  public void methods(String method) {
    this.methods.add(method);
  }

  public void methods(String... methods) {
    this.methods.addAll(Arrays.asList(methods));
  }

  public void filter(Action<? super ExcludeFilterOptions> action) {
    ExcludeFilterOptions excludeFilterOptions = instantiator.newInstance(ExcludeFilterOptions.class);
    // The filter is appended only after the action returns, so an action that throws leaves the
    // list unchanged.
    action.execute(excludeFilterOptions);
    filters.add(excludeFilterOptions);
  }

  @Override
  public List<String> getPackages() {
    // Returns the live list, so callers can change the stored exclusions through it.
    return packages;
  }

  @Override
  public List<String> getClasses() {
    return classes;
  }

  @Override
  public List<String> getMethods() {
    return methods;
  }

  @Override
  public List<ExcludeFilterOptions> getFilters() {
    return filters;
  }

  @Override
  public int hashCode() {
    // List hashing and equality depend on order, so the same entries added in a different order
    // make unequal options.
    return Objects.hash(packages, classes, methods, filters);
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof ExcludeOptions)) {
      return false;
    }

    ExcludeOptions that = (ExcludeOptions) other;
    return Objects.equals(packages, that.packages)
        && Objects.equals(classes, that.classes)
        && Objects.equals(methods, that.methods)
        && Objects.equals(filters, that.filters);
  }

  @Override
  public String toString() {
    return "ExcludeOptions{"
        + "packages="
        + packages
        + ", classes="
        + classes
        + ", methods="
        + methods
        + ", filters="
        + filters
        + '}';
  }
}
