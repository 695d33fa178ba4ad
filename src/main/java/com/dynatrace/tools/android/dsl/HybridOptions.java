/*
 * Mutable DSL holder for hybrid settings: an enabled flag, off by default, and two domain lists.
 * Each domain method appends one or more entries, keeping order and duplicates. The copy
 * constructor copies both lists so a duplicate can be changed on its own. Equality compares the
 * flag and both lists element by element in order.
 */
package com.dynatrace.tools.android.dsl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class HybridOptions implements Serializable, com.dynatrace.tools.android.api.HybridOptions {

  private boolean enabled;
  private List<String> domains;
  private List<String> httpsDomains;

  public HybridOptions() {
    this(false, new ArrayList<>(), new ArrayList<>());
  }

  HybridOptions(HybridOptions source) {
    // New ArrayLists mean later appends on the copy do not reach the source; the strings
    // themselves are shared.
    this(source.enabled, new ArrayList<>(source.domains), new ArrayList<>(source.httpsDomains));
  }

  HybridOptions(boolean enabled, List<String> domains, List<String> httpsDomains) {
    this.enabled = enabled;
    this.domains = domains;
    this.httpsDomains = httpsDomains;
  }

  public void enabled(boolean enabled) {
    this.enabled = enabled;
  }

  /**
   * Appending does not look at enabled, so domains are stored whatever the flag's value.
   */
  public void domains(String domain) {
    this.domains.add(domain);
  }

  public void domains(String... domains) {
    this.domains.addAll(Arrays.asList(domains));
  }

  public void httpsDomains(String httpsDomain) {
    this.httpsDomains.add(httpsDomain);
  }

  /**
   * For example, httpsDomains("c") followed by httpsDomains("a", "b") yields ["c", "a", "b"].
   */
  public void httpsDomains(String... httpsDomains) {
    this.httpsDomains.addAll(Arrays.asList(httpsDomains));
  }

  @Override
  public boolean isEnabled() {
    return enabled;
  }

  @Override
  public List<String> getDomains() {
    // Returns the live list, so outside changes alter these options and their equality.
    return domains;
  }

  @Override
  public List<String> getHttpsDomains() {
    return httpsDomains;
  }

  @Override
  public int hashCode() {
    return Objects.hash(enabled, domains, httpsDomains);
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof HybridOptions)) {
      return false;
    }

    HybridOptions that = (HybridOptions) other;
    return enabled == that.enabled
        && Objects.equals(domains, that.domains)
        && Objects.equals(httpsDomains, that.httpsDomains);
  }

  @Override
  public String toString() {
    return "HybridOptions{"
        + "enabled="
        + enabled
        + ", domains="
        + domains
        + ", httpsDomains="
        + httpsDomains
        + '}';
  }
}
