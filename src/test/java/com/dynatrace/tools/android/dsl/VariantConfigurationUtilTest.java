/*
 * Covers how the DSL becomes runtime decisions: which declared configuration a variant name
 * selects, what the exclude block keeps out of instrumentation, how mandatory classes override it,
 * and that user action blocks compare unequal when one setting differs.
 */
package com.dynatrace.tools.android.dsl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dynatrace.android.instrumentation.filter.ExclusionManager;
import com.dynatrace.tools.android.AgpDriver;

import java.util.List;
import java.util.Optional;

import org.gradle.api.Project;
import org.gradle.testfixtures.ProjectBuilder;
import org.junit.jupiter.api.Test;

class VariantConfigurationUtilTest {

    @Test
    void firstConfigurationInDeclarationOrderWhoseFilterIsFoundInTheName() {
        Project project = ProjectBuilder.builder().build();
        project.getPluginManager().apply("com.dynatrace.instrumentation");
        DynatraceExtension extension = project.getExtensions().getByType(DynatraceExtension.class);
        extension.configurations(configurations -> {
            // zRelease is declared first, so it is tried first even though it sorts after aFree by
            // name.
            configurations.create("zRelease", c -> c.variantFilter("[Rr]elease"));
            configurations.create("aFree", c -> c.variantFilter("free"));
        });
        // freeRelease matches both filters and gets zRelease, so the first match in declaration
        // order wins and the filter may match anywhere in the variant name.
        assertEquals(Optional.of("zRelease"), name(extension, "freeRelease"));
        assertEquals(Optional.of("aFree"), name(extension, "freeDebug"));
        assertEquals(Optional.empty(), name(extension, "paidDebug"));
        extension.configurations(configurations -> configurations.create("all", c -> {}));
        // The added configuration has no variantFilter, yet it now takes paidDebug, which no
        // earlier filter matched.
        assertEquals(Optional.of("all"), name(extension, "paidDebug"));
    }

    @Test
    void excludeBlockRulesWithMandatoryClassesWinning() {
        VariantConfiguration configuration = AgpDriver.configuration(c -> c.exclude(e -> {
            e.packages("com.foo");
            e.classes("a.B");
            e.methods("c.D.run");
            e.filter(f -> f.className("^x\\.Y$"));
            e.filter(f -> {
                f.className("Z$");
                f.methodName("^on");
            });
        }));
        ExclusionManager manager = VariantConfigurationUtil.generateExclusionManager(configuration);
        // packages excludes the package and its subpackages but not a name that merely shares its
        // prefix: com.foo.bar.Baz is excluded and com.foobar.Baz is not.
        assertTrue(manager.filterClass("com.foo.bar.Baz"));
        assertFalse(manager.filterClass("com.foobar.Baz"));
        // classes covers the class and its nested classes, split at the $, so a.BC stays included.
        assertTrue(manager.filterClass("a.B$Inner"));
        assertFalse(manager.filterClass("a.BC"));
        // Filters are regular expressions on the dotted name, and anchoring both ends keeps x.YZ
        // included.
        assertTrue(manager.filterClass("x.Y"));
        assertFalse(manager.filterClass("x.YZ"));
        assertTrue(manager.filterMethod("c.D", "run", "()V"));
        assertFalse(manager.filterMethod("c.D", "runs", "()V"));
        // A filter with both className and methodName excludes only methods that match both:
        // q.Z.onClick is excluded and q.Z.click is not.
        assertTrue(manager.filterMethod("q.Z", "onClick", "()V"));
        assertFalse(manager.filterMethod("q.Z", "click", "()V"));
        // Calls into an excluded class are filtered as well.
        assertTrue(manager.filterInvokeInstruction("a.B", "any", "()V"));

        // Mandatory classes override the exclude rules above for the class itself, its methods and
        // calls into it.
        manager.addMandatoryClasses(List.of("a.B", "c.D"));
        assertFalse(manager.filterClass("a.B"));
        assertFalse(manager.filterMethod("c.D", "run", "()V"));
        assertFalse(manager.filterInvokeInstruction("a.B", "any", "()V"));
    }

    @Test
    void userActionBlocksDifferingInEmptyActionsAreNotEqual() {
        assertNotEquals(AgpDriver.configuration(c -> {}).getUserActions(),
                AgpDriver.configuration(c -> c.userActions(u -> u.emptyActions(false))).getUserActions());
    }

    private static Optional<String> name(DynatraceExtension extension, String variant) {
        return VariantConfigurationUtil.determineVariantConfiguration(extension, variant).map(VariantConfiguration::getName);
    }
}
