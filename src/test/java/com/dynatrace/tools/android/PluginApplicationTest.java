/*
 * Applies the two plugin ids to Gradle test projects and checks where each is accepted. The root
 * plugin creates the Dynatrace extension on a top-level project. It is refused on a subproject
 * unless that subproject sets dynatrace.ignoreBuildWarning. The module plugin is refused on a
 * project that is not an Android application.
 */
package com.dynatrace.tools.android;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dynatrace.tools.android.dsl.DynatraceExtension;

import org.gradle.api.Project;
import org.gradle.testfixtures.ProjectBuilder;
import org.junit.jupiter.api.Test;

class PluginApplicationTest {

    @Test
    void rootPluginCreatesTheExtensionAndRefusesSubprojectsUnlessIgnored() {
        Project root = ProjectBuilder.builder().build();
        root.getPluginManager().apply("com.dynatrace.instrumentation");
        assertNotNull(root.getExtensions().findByType(DynatraceExtension.class));

        Project sub = ProjectBuilder.builder().withParent(root).withName("sub").build();
        // The plugin's failure arrives wrapped, so the message is checked on the innermost cause
        // through rootCause.
        var e = assertThrows(Exception.class, () -> sub.getPluginManager().apply("com.dynatrace.instrumentation"));
        assertTrue(rootCause(e).getMessage().startsWith("The Dynatrace Android Gradle plugin must be applied in the top-level build.gradle"));

        Project ignored = ProjectBuilder.builder().withParent(root).withName("ignored").build();
        // The extra property is set before apply, because the check runs while the plugin is being
        // applied.
        ignored.getExtensions().getExtraProperties().set("dynatrace.ignoreBuildWarning", "true");
        ignored.getPluginManager().apply("com.dynatrace.instrumentation");
        assertNotNull(ignored.getExtensions().findByType(DynatraceExtension.class));
    }

    @Test
    void modulePluginRefusesNonApplicationModules() {
        var e = assertThrows(Exception.class,
                () -> ProjectBuilder.builder().build().getPluginManager().apply("com.dynatrace.instrumentation.module"));
        assertTrue(rootCause(e).getMessage().startsWith("The Dynatrace Android Gradle Plugin can only be applied to Android application"));
    }

    private static Throwable rootCause(Throwable e) {
        // Follows getCause down to the last throwable in the chain.
        return e.getCause() == null ? e : rootCause(e.getCause());
    }
}
