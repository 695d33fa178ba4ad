/*
 * Returns every file's content as given, whatever its path, without changing a byte.
 */
package com.dynatrace.tools.android.transformation;

/**
 * Copies every file unchanged.
 */
public class NonInstrumentedBuild implements BuildHandler {
    @Override
    public byte[] handleFile(String path, byte[] content) {
        return content;
    }
}
