/*
 * Mutable DSL holder for one agent behavior flag, startup load balancing, which is off by default.
 * The DSL method sets the flag, the getter serves the api interface, and the copy constructor lets
 * a configuration be duplicated. equals and hashCode compare only that flag.
 */
package com.dynatrace.tools.android.dsl;

import java.io.Serializable;
import java.util.Objects;

public class AgentBehaviorOptions
    implements Serializable, com.dynatrace.tools.android.api.AgentBehaviorOptions {
  private boolean startupLoadBalancing;

  public AgentBehaviorOptions() {
    this(false);
  }

  AgentBehaviorOptions(AgentBehaviorOptions source) {
    this(source.startupLoadBalancing);
  }

  AgentBehaviorOptions(boolean startupLoadBalancing) {
    this.startupLoadBalancing = startupLoadBalancing;
  }

  public void startupLoadBalancing(boolean startupLoadBalancing) {
    this.startupLoadBalancing = startupLoadBalancing;
  }

  @Override
  public boolean isStartupLoadBalancing() {
    return startupLoadBalancing;
  }

  @Override
  public int hashCode() {
    return Objects.hash(startupLoadBalancing);
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    // The instanceof test names this dsl class, not the api interface, so another implementation
    // of the interface never equals an instance of this class.
    if (!(other instanceof AgentBehaviorOptions)) {
      return false;
    }

    AgentBehaviorOptions that = (AgentBehaviorOptions) other;
    return startupLoadBalancing == that.startupLoadBalancing;
  }

  @Override
  public String toString() {
    return "AgentBehaviorOptions{" + "startupLoadBalancing=" + startupLoadBalancing + '}';
  }
}
