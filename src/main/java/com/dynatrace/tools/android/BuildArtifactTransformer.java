/*
 * Processes one transform input; BaseTransformer chooses the build handler it works with.
 */
package com.dynatrace.tools.android;

import java.io.IOException;

public interface BuildArtifactTransformer<T> {
    void handleTransformation(T transformData) throws IOException;
}
