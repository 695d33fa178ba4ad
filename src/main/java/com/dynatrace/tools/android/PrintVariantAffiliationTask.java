package com.dynatrace.tools.android;

import org.gradle.api.DefaultTask;
import org.gradle.api.provider.MapProperty;
import org.gradle.api.tasks.Input;
import org.gradle.api.tasks.TaskAction;

/**
 * Configuration-cache-friendly variant of the legacy task. The mapping is resolved in advance and
 * passed in as an input, instead of reading project extensions when the task runs.
 */
public abstract class PrintVariantAffiliationTask extends DefaultTask {
	@Input
	public abstract MapProperty<String, String> getVariantMapping();

	@TaskAction
	public final void print() {
		// Output order follows the map's iteration order. An empty name means no configuration
		// matched the variant.
		getVariantMapping().get().forEach((variant, config) -> {
			if (!config.isEmpty()) {
				System.out.println("Variant '" + variant + "' will use configuration '"
						+ config + "'");
			} else {
				System.out.println("Variant '" + variant + "' has no matching configuration");
			}
		});
	}
}
