// Stand-in for the device's hardware H.264 encoder under Robolectric (which has no real codecs): encodes each
// NV12 frame as a real, decodable H.264 baseline IDR picture made of I_PCM macroblocks (the samples, uncompressed),
// with SPS/PPS in the output format's csd-0/csd-1 as a device encoder gives them. install() registers it with
// ShadowMediaCodec for video/avc, sized for one frame.
package cn.renridex.www.host;

import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import org.robolectric.shadows.ShadowMediaCodec;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

public class PcmH264Encoder implements ShadowMediaCodec.CodecConfig.Codec {
    private int mWidth;
    private int mHeight;
    private int mIdrId;

    public static void install(int width, int height) {
        int frame = width * height * 3 / 2;
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                new ShadowMediaCodec.CodecConfig(frame, frame * 3 / 2 + 4096, new PcmH264Encoder()));
    }

    @Override
    public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
        // Only width and height are read; bit rate, frame rate and key-frame interval in the
        // format are ignored, while a hardware encoder honours them.
        mWidth = format.getInteger(MediaFormat.KEY_WIDTH);
        mHeight = format.getInteger(MediaFormat.KEY_HEIGHT);
        format.setByteBuffer("csd-0", ByteBuffer.wrap(nal(0x67, sps())));
        format.setByteBuffer("csd-1", ByteBuffer.wrap(nal(0x68, pps())));
    }

    @Override
    public void process(ByteBuffer in, ByteBuffer out) {
        if (!in.hasRemaining()) {
            return;     // end of stream
        }
        byte[] nv12 = new byte[in.remaining()];
        in.get(nv12);
        // Every frame comes out as an IDR picture of raw, uncompressed I_PCM samples, slightly
        // larger than its NV12 input. A hardware encoder compresses frames and emits IDR pictures
        // only at its key-frame interval.
        out.put(nal(0x65, slice(nv12)));
    }

    private byte[] sps() {
        Bits b = new Bits();
        b.u(8, 66).u(8, 0).u(8, 51);            // baseline profile, level 5.1
        b.ue(0).ue(0).ue(2).ue(1).u(1, 0);      // sps id, log2_max_frame_num-4, poc type 2, 1 ref, no gaps
        int mbw = (mWidth + 15) / 16;
        int mbh = (mHeight + 15) / 16;
        b.ue(mbw - 1).ue(mbh - 1).u(1, 1).u(1, 1);
        boolean crop = mbw * 16 != mWidth || mbh * 16 != mHeight;
        b.u(1, crop ? 1 : 0);
        if (crop) {
            b.ue(0).ue((mbw * 16 - mWidth) / 2).ue(0).ue((mbh * 16 - mHeight) / 2);
        }
        return b.u(1, 0).trailing();            // no VUI
    }

    private static byte[] pps() {
        Bits b = new Bits();
        b.ue(0).ue(0).u(1, 0).u(1, 0).ue(0).ue(0).ue(0).u(1, 0).u(2, 0);   // CAVLC, one slice group
        b.se(0).se(0).se(0).u(1, 1).u(1, 0).u(1, 0);                      // qp offsets, deblocking control
        return b.trailing();
    }

    private byte[] slice(byte[] nv12) {
        Bits b = new Bits();
        b.ue(0).ue(7).ue(0).u(4, 0).ue(mIdrId++ & 1);   // first mb, I slice, pps, frame_num, idr_pic_id
        b.u(1, 0).u(1, 0).se(0).ue(1);                  // ref pic marking, qp delta, no deblocking
        int mbw = (mWidth + 15) / 16;
        int mbh = (mHeight + 15) / 16;
        for (int my = 0; my < mbh; my++) {
            for (int mx = 0; mx < mbw; mx++) {
                b.ue(25).align();                       // I_PCM
                for (int i = 0; i < 256; i++) {
                    b.u(8, sample(nv12, Math.min(mx * 16 + i % 16, mWidth - 1), Math.min(my * 16 + i / 16, mHeight - 1), 0));
                }
                for (int plane = 0; plane < 2; plane++) {
                    for (int i = 0; i < 64; i++) {
                        int x = Math.min(mx * 8 + i % 8, mWidth / 2 - 1);
                        int y = Math.min(my * 8 + i / 8, mHeight / 2 - 1);
                        b.u(8, sample(nv12, x, y, plane + 1));
                    }
                }
            }
        }
        return b.trailing();
    }

    /** Plane 0 is luma; 1 and 2 are U and V, interleaved after it. Never 0, as older decoders require. */
    private int sample(byte[] nv12, int x, int y, int plane) {
        int at = plane == 0 ? y * mWidth + x : mWidth * mHeight + y * mWidth + x * 2 + plane - 1;
        return Math.max(1, at < nv12.length ? nv12[at] & 0xff : 128);
    }

    /** Start code, NAL header, then the RBSP with emulation prevention bytes. */
    private static byte[] nal(int header, byte[] rbsp) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(rbsp.length + rbsp.length / 64 + 8);
        out.write(0);
        out.write(0);
        out.write(0);
        out.write(1);
        out.write(header);
        int zeros = 0;
        for (byte v : rbsp) {
            if (zeros == 2 && (v & 0xff) <= 3) {
                out.write(3);
                zeros = 0;
            }
            out.write(v);
            zeros = v == 0 ? zeros + 1 : 0;
        }
        return out.toByteArray();
    }

    private static class Bits {
        private final ByteArrayOutputStream mOut = new ByteArrayOutputStream(1024);
        private int mCurrent;
        private int mCount;

        Bits u(int n, int value) {
            if (n == 8 && mCount == 0) {
                mOut.write(value);
                return this;
            }
            for (int i = n - 1; i >= 0; i--) {
                mCurrent = (mCurrent << 1) | ((value >> i) & 1);
                if (++mCount == 8) {
                    mOut.write(mCurrent);
                    mCurrent = 0;
                    mCount = 0;
                }
            }
            return this;
        }

        Bits ue(int value) {
            int bits = 32 - Integer.numberOfLeadingZeros(value + 1);
            return u(bits - 1, 0).u(bits, value + 1);
        }

        Bits se(int value) {
            return ue(value > 0 ? 2 * value - 1 : -2 * value);
        }

        Bits align() {
            while (mCount != 0) {
                u(1, 0);
            }
            return this;
        }

        byte[] trailing() {
            u(1, 1).align();
            return mOut.toByteArray();
        }
    }
}
