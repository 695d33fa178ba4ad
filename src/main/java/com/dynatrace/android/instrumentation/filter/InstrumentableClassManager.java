/*
 * Answers whether a class may be instrumented. Names in the mandatory list always pass. Any other
 * class passes unless some class-level filter matches it, in which case the exclusion is logged at
 * debug level.
 */
package com.dynatrace.android.instrumentation.filter;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manager class for determining instrumentable classes
 */
public class InstrumentableClassManager {

    private static final Logger logger = LoggerFactory.getLogger("InstrumentableClassManager");

    private final List<ClassLevelFilter> classFilter;
    private final List<String> mandatoryStructure;

    public InstrumentableClassManager(List<ClassLevelFilter> classFilter, List<String> mandatoryStructure) {
        this.mandatoryStructure = mandatoryStructure;
        this.classFilter = classFilter;
    }

    /**
     * Checks whether the class should be instrumented.
     *
     * @return True if the class is instrumentable, otherwise false.
     */
    public boolean isInstrumentable(String name) {
        // Checked first, so mandatory names skip both filtering and logging.
        if (isMandatoryToBeInstrumented(name)) {
            return true;
        }
        // default instrumentable
        if (classFilter.stream()
                .noneMatch(filter -> filter.filter(name))) {
            return true;
        }
        logExclusion(name);
        return false;
    }

    private boolean isMandatoryToBeInstrumented(String name) {
        return mandatoryStructure.contains(name);
    }

    private void logExclusion(String name) {
        logger.debug("excluded {} from instrumentation", name);
    }
}
