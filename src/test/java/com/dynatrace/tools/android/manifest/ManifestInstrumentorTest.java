/*
 * Checks the manifest rewrite that sets the Dynatrace application class on the application tag. A
 * missing name is added and the platform's android.app.Application is replaced, while any other
 * application class is kept. This holds for strings and for the file-based legacy processor. A
 * manifest with two application tags, or a file with none, is refused.
 */
package com.dynatrace.tools.android.manifest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dynatrace.tools.android.InstrumentationException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ManifestInstrumentorTest {

    private static final String NS = "xmlns:android=\"http://schemas.android.com/apk/res/android\"";

    private static String manifest(String application) {
        return "<manifest " + NS + " package=\"sample\">" + application + "</manifest>";
    }

    @Test
    void applicationClassIsAddedOrReplacedButACustomOneIsKept() {
        ManifestInstrumentor instrumentor = new ManifestInstrumentor();
        // A missing name is inserted right after the tag name, and the original space stays before
        // the next attribute, which gives the two spaces.
        assertEquals(manifest("<application android:name=\"com.dynatrace.android.app.Application\"  android:label=\"x\"/>"),
                instrumentor.instrumentManifest(manifest("<application android:label=\"x\"/>")));
        // An existing android.app.Application name is replaced in place, keeping the attribute
        // order.
        assertEquals(manifest("<application android:label=\"x\" android:name=\"com.dynatrace.android.app.Application\"/>"),
                instrumentor.instrumentManifest(manifest("<application android:label=\"x\" android:name=\"android.app.Application\"/>")));
        // Replacement keeps the line breaks and indentation of a tag spread over several lines.
        assertEquals(manifest("<application\n    android:label=\"x\"\n    android:icon=\"y\"\n    android:name=\"com.dynatrace.android.app.Application\"/>"),
                instrumentor.instrumentManifest(manifest("<application\n    android:label=\"x\"\n    android:icon=\"y\"\n    android:name=\"android.app.Application\"/>")));
        // A custom application subclass is left as it is, so the result equals the input.
        String custom = manifest("<application android:name=\"sample.App\"/>");
        assertEquals(custom, instrumentor.instrumentManifest(custom));
    }

    @Test
    void twoApplicationTagsAreRefused() {
        var e = assertThrows(InstrumentationException.class,
                () -> new ManifestInstrumentor().instrumentManifest(manifest("<application/><application/>")));
        assertEquals("Expected one application node but got 2", e.getMessage());
    }

    @Test
    void legacyProcessorRewritesTheManifestFile(@TempDir Path temp) throws IOException {
        Path input = Files.writeString(temp.resolve("AndroidManifest.xml"), manifest("<application/>"));
        Path output = temp.resolve("out/AndroidManifest.xml");
        new AndroidManifestProcessor(true).instrumentManifest(input, output);
        assertTrue(Files.readString(output).contains("android:name=\"com.dynatrace.android.app.Application\""));

        Files.writeString(input, manifest("<application android:name=\"sample.App\"/>"));
        new AndroidManifestProcessor(true).instrumentManifest(input, output);
        // With a custom class, the output file holds the input text unchanged.
        assertEquals(Files.readString(input), Files.readString(output));

        Files.writeString(input, manifest(""));
        // A manifest without any application tag fails when only the input path is given.
        assertThrows(InstrumentationException.class, () -> new AndroidManifestProcessor(true).instrumentManifest(input));
    }
}
