package com.sydalix.meidacore.muxer;

import android.media.MediaFormat;

import java.nio.ByteBuffer;

/**
 * Builds the decoder configuration record (avcC, hvcC) that an MP4 sample entry carries, from
 * the parameter sets a MediaFormat holds as Annex-B byte streams in its csd buffers.
 */
public abstract class AnnexBToDCR {

    /**
     * Returns a buffer positioned at 0 whose first getDecoderConfigurationRecordLen() bytes are
     * the record.
     */
    public abstract ByteBuffer getDecodeConfigRecord(MediaFormat mediaFormat);

    /**
     * Length in bytes of the record the last getDecodeConfigRecord call built.
     */
    public abstract int getDecoderConfigurationRecordLen();

    /**
     * Returns the index of the first byte of the next Annex-B start code at or after offset, or
     * -1 when there is none. Both 00 00 00 01 and 00 00 01 are start codes; where the four-byte
     * form begins, its index is returned rather than that of the 00 00 01 inside it. A NAL unit
     * runs from the end of its start code up to the index returned for the next one, so the
     * length of the code found is 4 when data[index + 2] is 0 and 3 otherwise.
     */
    protected static int findNalStart(byte[] data, int offset) {
        if (data == null) {
            return -1;
        }
        for (int i = Math.max(offset, 0); i + 2 < data.length; i++) {
            if (data[i] != 0 || data[i + 1] != 0) {
                continue;
            }
            if (data[i + 2] == 1) {
                return i;
            }
            if (data[i + 2] == 0 && i + 3 < data.length && data[i + 3] == 1) {
                return i;
            }
        }
        return -1;
    }
}
