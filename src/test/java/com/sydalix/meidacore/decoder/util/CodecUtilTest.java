/*
 * Checks CodecUtil's lookups against a shadow codec list built with TrackDecodersTest.addDecoder,
 * plus one encoder added directly. Decoder names for a MIME must come back in the order they were
 * added, leaving out other types and encoders. The software decoder is picked by its OMX.google
 * name, and a MIME with no codecs gives null.
 */
package com.sydalix.meidacore.decoder.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.media.MediaFormat;

import com.sydalix.meidacore.decoder.mini.TrackDecodersTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CodecUtilTest {

    @Test
    public void listsTheDecodersOfAType() {
        TrackDecodersTest.addDecoder("OMX.qcom.video.decoder.avc", "video/avc", 3840, 2160);
        TrackDecodersTest.addDecoder("OMX.google.aac.decoder", "audio/mp4a-latm", 0, 0);
        TrackDecodersTest.addDecoder("OMX.google.h264.decoder", "video/avc", 1920, 1088);
        // An encoder of the same MIME, which must not show up among the decoders.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("OMX.google.h264.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true)
                        .setMediaFormat(MediaFormat.createVideoFormat("video/avc", 1920, 1088))
                        .setColorFormats(new int[]{0x7f420888}).build()).build());

        // Registration order is kept: the qcom decoder added first comes first.
        assertEquals(Arrays.asList("OMX.qcom.video.decoder.avc", "OMX.google.h264.decoder"),
                CodecUtil.getDecoderNameListFromMime("video/avc"));
        assertEquals(Arrays.asList("OMX.google.aac.decoder"), CodecUtil.getDecoderNameListFromMime("audio/mp4a-latm"));
        // Both avc decoders qualify by type; the software one is picked by its OMX.google name.
        assertEquals("OMX.google.h264.decoder", CodecUtil.getSoftWareDecoderName("video/avc"));
        // No codec of this type is registered, so null.
        assertNull(CodecUtil.getSoftWareDecoderName("video/hevc"));
    }
}
