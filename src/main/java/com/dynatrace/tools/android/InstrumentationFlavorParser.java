/*
 * Turns a property string into an InstrumentationFlavor, allowing only a given list of flavors,
 * and maps null to PLAIN.
 */
package com.dynatrace.tools.android;

import com.dynatrace.android.instrumentation.sensor.agent.InstrumentationFlavor;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class InstrumentationFlavorParser {
    /**
     * PLAIN is not listed, so with the default list the text plain is rejected, even though a null
     * value yields PLAIN.
     */
    private static final List<InstrumentationFlavor> VALID_VALUES = Arrays.asList(
            InstrumentationFlavor.FLUTTER, InstrumentationFlavor.CORDOVA, InstrumentationFlavor.REACT_NATIVE
    );

    private final List<InstrumentationFlavor> validValues;

    public InstrumentationFlavorParser() {
        this(VALID_VALUES);
    }

    public InstrumentationFlavorParser(final List<InstrumentationFlavor> validValues) {
        this.validValues = validValues;
    }

    public InstrumentationFlavor parse(final String value) throws IllegalArgumentException {
        if (value == null) {
            return InstrumentationFlavor.PLAIN;
        }
        // Upper-casing with the ROOT locale makes flutter and Flutter both give FLUTTER. valueOf
        // throws IllegalArgumentException for an unknown or empty name, the same type thrown for a
        // disallowed flavor.
        final InstrumentationFlavor instrFlavor =
                InstrumentationFlavor.valueOf(value.toUpperCase(Locale.ROOT));
        if (!validValues.contains(instrFlavor)) {
            throw new IllegalArgumentException("value " + instrFlavor + " is not allowed");
        }

        return instrFlavor;
    }
}
