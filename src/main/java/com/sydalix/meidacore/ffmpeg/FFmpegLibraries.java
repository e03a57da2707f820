package com.sydalix.meidacore.ffmpeg;

/**
 * Loads meidacore's native half (libkdmedia: the FFmpeg demuxer and decoders, see src/main/cpp)
 * once per process, before the first native call of FFmpegExtractor or FFTrackDecoder.
 */
public class FFmpegLibraries {
    public static final String LIBRARY = "kdmedia";

    private static boolean sLoaded = false;

    private FFmpegLibraries() {
    }

    public static synchronized void loadLibrariesOnce() {
        if (!sLoaded) {
            System.loadLibrary(LIBRARY);
            sLoaded = true;
        }
    }
}
