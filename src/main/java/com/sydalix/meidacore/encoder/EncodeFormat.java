/*
 * Holds the video and audio settings for one encode as public mutable fields, with defaults of
 * H.264 (AVC) video, 30 fps and 48000 Hz audio. The sizing constructor fills in resolution and
 * video bitrate and turns audio and passthrough on. The empty constructor leaves width, height,
 * both bitrates and channels at zero, with the audio flags false. copy gives an independent
 * instance, so edits to one format do not change the other.
 */
package com.sydalix.meidacore.encoder;

import android.media.MediaFormat;

public class EncodeFormat {
    // video media format
    public String mime = MediaFormat.MIMETYPE_VIDEO_AVC;
    // Video definition(resolution)
    public int width;
    public int height;
    // bits per seconds
    public int videoBitrate;
    // Frame per seconds
    public int frameRate = 30;

    // audio media format
    // audio channels
    public int channels;
    // audio samples per sec
    public int sampleRate = 48000;

    // bits per seconds
    public int audioBitrate;

    public boolean audioPassthrough;

    public boolean hasAudio;

    public boolean hasBackgoundAudio = false;

    public String backgoundAudioUrl = null;

    public long backgoundAudioDuration = 0l;

    public float backgoundAudioVolume = 1.0f;

    /**
     * Example: new EncodeFormat(1280, 720, 4000000) gives 1280x720 video at 4000000 bits per
     * second and 30 fps, with audio and passthrough on and no background audio, while channels and
     * audioBitrate stay 0.
     */
    public EncodeFormat(int width, int height, int videoBitrate) {
        this.width = width;
        this.height = height;
        this.videoBitrate = videoBitrate;
        this.audioPassthrough = true;
        this.hasAudio = true;
        this.hasBackgoundAudio = false;
    }

    public EncodeFormat() {

    }

    /**
     * A null source gives null rather than an exception. Every field, mime included, is carried
     * over, and the URL string is shared as-is.
     */
    public static EncodeFormat copy(EncodeFormat source) {
        if (source == null) {
            return null;
        }
        EncodeFormat result = new EncodeFormat();
        result.mime = source.mime;
        result.width = source.width;
        result.height = source.height;
        result.videoBitrate = source.videoBitrate;
        result.frameRate = source.frameRate;
        result.channels = source.channels;
        result.sampleRate = source.sampleRate;
        result.audioBitrate = source.audioBitrate;
        result.audioPassthrough = source.audioPassthrough;
        result.hasAudio = source.hasAudio;
        result.hasBackgoundAudio = source.hasBackgoundAudio;
        result.backgoundAudioUrl = source.backgoundAudioUrl;
        result.backgoundAudioDuration = source.backgoundAudioDuration;
        result.backgoundAudioVolume = source.backgoundAudioVolume;
        return result;
    }

    /**
     * mime is left out of this text, so two formats that differ only in mime print the same.
     */
    @Override
    public String toString() {
        return "EncodeFormat{" +
                "width=" + width +
                ", height=" + height +
                ", videoBitrate=" + videoBitrate +
                ", frameRate=" + frameRate +
                ", channels=" + channels +
                ", sampleRate=" + sampleRate +
                ", audioBitrate=" + audioBitrate +
                ", audioPassthrough=" + audioPassthrough +
                ", hasAudio=" + hasAudio +
                ", hasBackgoundAudio=" + hasBackgoundAudio +
                ", backgoundAudioUrl='" + backgoundAudioUrl + '\'' +
                ", backgoundAudioDuration=" + backgoundAudioDuration +
                ", backgoundAudioVolume=" + backgoundAudioVolume +
                '}';
    }
}
