/*
 * Contract for factories that build a sub-transformer from a class resolver, optionally naming
 * mandatory classes and class filters.
 */
package com.dynatrace.android.instrumentation.transform.factory;

import com.dynatrace.android.instrumentation.ClassResolver;
import com.dynatrace.android.instrumentation.filter.ClassLevelFilter;
import com.dynatrace.android.instrumentation.shared.SubTransformer;

import java.util.ArrayList;
import java.util.List;

public interface TransformerFactory {

    SubTransformer generateTransformer(ClassResolver classResolver) throws Exception;

    /**
     * Both defaults return a new empty list on each call, meaning none.
     */
    default List<String> mandatoryClasses() {
        return new ArrayList<>();
    }

    default List<ClassLevelFilter> excludeClassFiles() {
        return new ArrayList<>();
    }

}
