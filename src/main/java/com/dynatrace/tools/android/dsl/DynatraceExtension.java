/*
 * Top-level DSL object holding the plugin switch and strict mode, both on by default, plus a named
 * container of per-variant configurations. The container creates each VariantConfiguration through
 * the Instantiator. A configureEach hook appends every element to a plain list, so declaration
 * order is kept next to the name-keyed container.
 */
package com.dynatrace.tools.android.dsl;

import java.util.ArrayList;
import java.util.List;

import org.gradle.api.Action;
import org.gradle.api.NamedDomainObjectContainer;
import org.gradle.api.Project;
import org.gradle.internal.reflect.Instantiator;

public class DynatraceExtension {

  private boolean pluginEnabled;
  private boolean strictMode;
  private NamedDomainObjectContainer<VariantConfiguration> configurations;

  /** Keep an ordered list of the configurations */
  private List<VariantConfiguration> orderedConfigList;

  public DynatraceExtension(Project project, Instantiator instantiator) {
    pluginEnabled = true;
    strictMode = true;
    orderedConfigList = new ArrayList<>();
    // The factory passes the element name and the instantiator, so VariantConfiguration needs a
    // constructor taking exactly those two arguments.
    configurations =
        project.container(
            VariantConfiguration.class,
            (String name) ->
                instantiator.newInstance(VariantConfiguration.class, name, instantiator));
    // configureEach also covers elements added after this call, so the list grows in the order
    // configurations are declared in the build script.
    configurations.configureEach(configuration -> orderedConfigList.add(configuration));
  }

  public void pluginEnabled(boolean pluginEnabled) {
    this.pluginEnabled = pluginEnabled;
  }

  public void strictMode(boolean strictMode) {
    this.strictMode = strictMode;
  }

  public void configurations(Action<? super NamedDomainObjectContainer<VariantConfiguration>> action) {
    // Runs the build-script block directly against the container, so entries declared there are
    // created by the factory above.
    action.execute(configurations);
  }

  public boolean isPluginEnabled() {
    return pluginEnabled;
  }

  public boolean isStrictMode() {
    return strictMode;
  }

  public NamedDomainObjectContainer<VariantConfiguration> getConfigurations() {
    return configurations;
  }

  /** Get the list of variant configurations in order of declaration */
  List<VariantConfiguration> getOrderedConfigList() {
    return orderedConfigList;
  }
}
