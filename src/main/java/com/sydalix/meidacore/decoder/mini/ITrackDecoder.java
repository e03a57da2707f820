/*
 * Contract for decoding a single track: setup with an optional surface, then start, then repeated
 * decodeFrame calls, with seekTo in between, and finally release. Options travel as string keys
 * with object values, and state changes reach a listener as STATE values.
 */
package com.sydalix.meidacore.decoder.mini;

import android.media.MediaFormat;
import android.view.Surface;

public interface ITrackDecoder {

    /**
     * Option keys for setOption and getOption; a decoder that ignores options accepts them without
     * effect.
     */
    String OPTION_TRIM_ENABLE = "trim_enable";
    String OPTION_TRIM_START_TIME = "trim_start_time";
    String OPTION_TRIM_END_TIME = "trim_end_time";
    String OPTION_EXPORT_TOTAL_TIME = "export_total_time";
    String OPTION_HARD_DECODE_TYPE = "hard_decode_type";

    void setup(Surface surface);

    void start();

    Frame decodeFrame();

    void seekTo(long timeus);

    void release();

    MediaFormat getFormat();

    long getDuration();

    long getCurrentPts();

    void setOption(String key, Object value);

    Object getOption(String key);

    void setOnStateChangeListener(IOnStateChangeListener listener);

    enum STATE {
        IDLE, WORKING, SEEKING, SEEKING_COMPLETE, EOF
    }

    interface IOnStateChangeListener {
        /**
         * In the shown decoders, extra is a short string tag such as "eof".
         */
        void onStateChange(STATE state, Object extra);
    }

}
