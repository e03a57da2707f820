package com.sydalix.file;

/**
 * Converts file information reported by a camera; the camera only stores and returns it.
 */
public interface IFileInfoConverter {
}
