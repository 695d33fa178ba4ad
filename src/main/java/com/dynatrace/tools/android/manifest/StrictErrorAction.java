package com.dynatrace.tools.android.manifest;

import org.gradle.api.Action;
import org.gradle.api.GradleException;
import org.gradle.api.Task;

/**
 * Fails the build for a variant that has no matching configuration.
 */
@Deprecated
public class StrictErrorAction implements Action<Task> {
  /**
   * The variant name is used only in the error message.
   */
  private String variantName;

  public StrictErrorAction(String variantName) {
    this.variantName = variantName;
  }

  @Override
  public void execute(Task task) {
    // Running this action always fails the build.
    throw new GradleException("Variant '" + variantName + "' has no matching configuration");
  }
}
