/*
 * Exposes the video decoder that renders a camera's live preview.
 */
package com.sydalix.camera;

import com.sydalix.unicorn.osc.decoder.VideoDecoder;

/**
 * Live preview of a camera.
 */
public interface IPreview {
    VideoDecoder getDecoder();
}
