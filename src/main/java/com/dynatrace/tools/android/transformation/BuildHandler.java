package com.dynatrace.tools.android.transformation;

import java.io.IOException;

/**
 * Decides what one file of a build artifact becomes in the output.
 */
public interface BuildHandler {
    /**
     * @param path    the file's path inside its folder or jar, with '/' separators
     * @param content the file's bytes
     * @return the bytes to write to the output
     */
    byte[] handleFile(String path, byte[] content) throws IOException;
}
