/*
 * Prints, when the task runs, which variant configuration each application variant resolves to, or
 * that none matches. It uses the same extension lookup as the plugin, but resolves every variant
 * even when the plugin is disabled.
 */
package com.dynatrace.tools.android;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.ApplicationVariant;
import com.dynatrace.tools.android.dsl.DynatraceExtension;
import com.dynatrace.tools.android.dsl.VariantConfiguration;
import com.dynatrace.tools.android.dsl.VariantConfigurationUtil;

import java.util.Optional;

import org.gradle.api.DefaultTask;
import org.gradle.api.GradleException;
import org.gradle.api.tasks.TaskAction;

@Deprecated
public class LegacyPrintVariantAffiliationTask extends DefaultTask {
	@TaskAction
	public void print() {
		// Root project extension first, then this module's.
		final DynatraceExtension extension = LegacyInstrumentationPlugin.determineExtension(getProject());
		if (extension == null) {
			throw new GradleException("No Dynatrace extension found");
		}

		final AppExtension androidExt = getProject().getExtensions().getByType(AppExtension.class);
		if (androidExt == null) {
			throw new GradleException("Could not find Android application extension");
		}

		// Iterates every application variant in the collection's order and prints one line per
		// variant.
		androidExt.getApplicationVariants().forEach((applicationVariant) -> {
			final Optional<VariantConfiguration> result = VariantConfigurationUtil.determineVariantConfiguration(extension,
					applicationVariant.getName());
			if (result.isPresent()) {
				System.out.println("Variant '" + applicationVariant.getName()
						+ "' will use configuration '" + result.get().getName() + "'");
			} else {
				System.out.println("Variant '" + applicationVariant.getName() + "' has no matching configuration");
			}
		});
	}
}
