/*
 * Creates the variant affiliation task on a test project and fills its mapping. It then checks
 * that Gradle can snapshot the task's input properties, and the exact text that print writes to
 * standard output.
 */
package com.dynatrace.tools.android;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.gradle.api.Project;
import org.gradle.api.internal.project.ProjectInternal;
import org.gradle.internal.snapshot.ValueSnapshotter;
import org.gradle.testfixtures.ProjectBuilder;
import org.junit.jupiter.api.Test;

class PrintVariantAffiliationTaskTest {

    @Test
    void mappingIsFingerprintedAsAnInputAndPrinted() {
        Project project = ProjectBuilder.builder().build();
        var task = project.getTasks().create("printVariantAffiliation", PrintVariantAffiliationTask.class);
        task.getVariantMapping().put("debug", "debugConfig");
        // An empty configuration name stands for a variant with no matching configuration, and the
        // expected text below prints it that way.
        task.getVariantMapping().put("release", "");
        ((ProjectInternal) project).getServices().get(ValueSnapshotter.class).snapshot(task.getInputs().getProperties());

        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // System.out is swapped for a buffer and restored in finally, so later tests still print
        // to the console.
        System.setOut(new PrintStream(printed, true));
        try {
            task.print();
        } finally {
            System.setOut(out);
        }
        assertEquals(String.format("Variant 'debug' will use configuration 'debugConfig'%n"
                + "Variant 'release' has no matching configuration%n"), printed.toString());
    }
}
