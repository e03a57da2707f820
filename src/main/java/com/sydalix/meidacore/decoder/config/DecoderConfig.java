/*
 * Scans the device's codec list for a hardware video decoder that accepts 3840x1920 frames.
 */
package com.sydalix.meidacore.decoder.config;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

/**
 * What the device's decoders can do, read from MediaCodecList.
 */
public class DecoderConfig {

    /**
     * Size of the camera's 4K recordings (see UdtaBox's VIDEO_RESOLUTION).
     */
    private static final int WIDTH_4K = 3840;
    private static final int HEIGHT_4K = 1920;

    private DecoderConfig() {
    }

    /**
     * True when a hardware (not OMX.google / c2.android) video decoder takes 4K frames.
     */
    public static boolean support4KHardDecode() {
        // REGULAR_CODECS lists only the codecs meant for ordinary buffer-to-buffer use.
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            String name = info.getName();
            // Encoders are skipped, and so are the platform's software codecs, named OMX.google.*
            // and c2.android.*. Only vendor decoders count.
            if (info.isEncoder() || name.startsWith("OMX.google.") || name.startsWith("c2.android.")) {
                continue;
            }
            for (String type : info.getSupportedTypes()) {
                if (!type.startsWith("video/")) {
                    continue;
                }
                MediaCodecInfo.VideoCapabilities caps = info.getCapabilitiesForType(type).getVideoCapabilities();
                // isSizeSupported checks only the frame size, not the frame rate or profile. Any
                // video type counts, so true does not say which format handles 4K.
                if (caps != null && caps.isSizeSupported(WIDTH_4K, HEIGHT_4K)) {
                    return true;
                }
            }
        }
        return false;
    }
}
