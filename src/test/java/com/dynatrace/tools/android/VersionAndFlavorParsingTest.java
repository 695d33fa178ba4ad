/*
 * Pins the parsing rules for the AGP version string and the instrumentation flavor property, and
 * the supported AGP version range.
 */
package com.dynatrace.tools.android;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dynatrace.android.instrumentation.sensor.agent.InstrumentationFlavor;

import org.junit.jupiter.api.Test;

class VersionAndFlavorParsingTest {

    @Test
    void agpVersionParsingAndSupportedBounds() {
        AgpVersionParser parser = new AgpVersionParser();
        // Only major and minor are kept: 7.4.2 gives 7.4, a pre-release suffix after the patch
        // part is accepted, and a string with no patch part gives null.
        assertEquals(new AgpVersion(7, 4), parser.parse("7.4.2"));
        assertEquals(new AgpVersion(10, 12), parser.parse("10.12.0-alpha01"));
        assertNull(parser.parse("7.4"));
        // Supported bounds: 3.6 is too low and 4.0 is not, 8.99 is allowed and 9.0 is too high.
        assertTrue(AgpVersionUtil.isVersionTooLow(new AgpVersion(3, 6)));
        assertFalse(AgpVersionUtil.isVersionTooLow(new AgpVersion(4, 0)));
        assertFalse(AgpVersionUtil.isVersionTooHigh(new AgpVersion(8, 99)));
        assertTrue(AgpVersionUtil.isVersionTooHigh(new AgpVersion(9, 0)));
    }

    @Test
    void instrumentationFlavorParsing() {
        InstrumentationFlavorParser parser = new InstrumentationFlavorParser();
        // A missing property means PLAIN, yet the text "plain" is rejected just like an unknown
        // name, while react_native is accepted.
        assertEquals(InstrumentationFlavor.PLAIN, parser.parse(null));
        assertEquals(InstrumentationFlavor.REACT_NATIVE, parser.parse("react_native"));
        assertThrows(IllegalArgumentException.class, () -> parser.parse("plain"));
        assertThrows(IllegalArgumentException.class, () -> parser.parse("unknown"));
    }
}
