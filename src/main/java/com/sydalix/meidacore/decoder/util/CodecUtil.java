/*
 * Lists the names of the platform decoders that handle a given MIME type, and picks a software one
 * from that list. The lookup walks the platform codec list in order and skips encoders, so the
 * software pick takes the first match in that order.
 */
package com.sydalix.meidacore.decoder.util;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

import com.sydalix.common.util.LogU;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CodecUtil {

    public static List<String> getDecoderNameListFromMime(final String mime) {
        List<String> result = new ArrayList<String>();

        MediaCodecInfo codecInfo;
        int numCodecs = MediaCodecList.getCodecCount();
        for (int i = 0; i < numCodecs; i++) {
            codecInfo = MediaCodecList.getCodecInfoAt(i);

            if (codecInfo.isEncoder()) continue;

            String[] types = codecInfo.getSupportedTypes();
            for (String type : types) {
                // Matching ignores case, so a mime of VIDEO/AVC still finds a codec that lists
                // video/avc.
                if (type.equalsIgnoreCase(mime)) {
                    MediaCodecInfo.CodecCapabilities caps = codecInfo.getCapabilitiesForType(mime);
                    MediaCodecInfo.VideoCapabilities videoCaps = caps.getVideoCapabilities();
                    LogU.d(" decoder= " + codecInfo.getName());
                    // Video capabilities are read only for video types, and their upper width and
                    // height bounds are logged as the largest supported size.
                    if (mime.startsWith("video/")) {
                        LogU.i(" supported-size=" + videoCaps.getSupportedWidths().getUpper() + ", "
                                + videoCaps.getSupportedHeights().getUpper() + " color-formats=" + Arrays.toString(caps.colorFormats));
                    }
                    result.add(codecInfo.getName());
                }
            }
        }
        return result;
    }

    public static String getSoftWareDecoderName(final String mime) {
        List<String> softDecoders = getDecoderNameListFromMime(mime);
        for (String decoderName : softDecoders) {
            // Returns the first listed decoder whose name starts with OMX.google, or null when
            // none matches or no decoder handles the mime.
            if (decoderName.startsWith("OMX.google")) return decoderName;
        }
        return null;
    }
}
