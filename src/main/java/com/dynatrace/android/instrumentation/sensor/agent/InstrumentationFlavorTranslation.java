package com.dynatrace.android.instrumentation.sensor.agent;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * Translates an InstrumentationFlavor into the name of the agent's InstrumentationFlavor constant.
 */
public final class InstrumentationFlavorTranslation implements Function<InstrumentationFlavor, String> {

    /**
     * The map is built once and only read after that.
     */
    private static final Map<String, String> translationTable = generateInstrumentationMap();

    /**
     * Maps each flavor name explicitly to the name of the matching agent constant.
     */
    private static Map<String, String> generateInstrumentationMap() {
        Map<String, String> translationMap = new HashMap<>();
        translationMap.put("PLAIN", "PLAIN");
        translationMap.put("XAMARIN", "XAMARIN");
        translationMap.put("CORDOVA", "CORDOVA");
        translationMap.put("FLUTTER", "FLUTTER");
        translationMap.put("REACT_NATIVE", "REACT_NATIVE");
        translationMap.put("MAUI", "MAUI");
        return translationMap;
    }

    @Override
    public String apply(InstrumentationFlavor instrumentationFlavor) {
        // Throws a NullPointerException for a null flavor, and returns null for a flavor that has
        // no mapping.
        return translationTable.get(instrumentationFlavor.name());
    }

}
