package com.sydalix.file;

/**
 * A file stored on the camera. Callers cast it to the implementation of the camera they use.
 */
public interface IFile {
}
