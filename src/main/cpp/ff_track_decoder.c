/*
 * JNI half of com.sydalix.meidacore.decoder.mini.FFTrackDecoder: decodes one track with FFmpeg.
 * "frame_size" decodes the next frame ahead and gives its size, so that the Java side can size
 * the buffer that nativeDecodeFrame fills. There are no Surface pixels here: a surface is kept,
 * and one that has setFrameDTS(long) (KdSurface) is told the time of each frame put on it.
 */
#include <stdlib.h>
#include <string.h>
#include "kdmedia.h"

#define JNI(name) Java_com_sydalix_meidacore_decoder_mini_FFTrackDecoder_##name

typedef struct {
    KdDemuxer dm;
    KdDecoder dec;
    AVPacket *pkt;
    jobject surface;
    int input_eof;
    int pending;          /* a decoded frame waits in dec.frame */
    int64_t position_us;  /* time of the last frame handed out */
} TrackDecoder;

/* Makes dec.frame hold the next frame. 0, or AVERROR_EOF. */
static int decode_next(TrackDecoder *t) {
    if (t->pending) {
        return 0;
    }
    for (;;) {
        int ret = kd_decoder_receive(&t->dec);
        if (ret == 0) {
            t->pending = 1;
            return 0;
        }
        if (ret != AVERROR(EAGAIN) || t->input_eof) {
            return AVERROR_EOF;
        }
        if (kd_demuxer_read(&t->dm, t->pkt) < 0) {
            t->input_eof = 1;
            kd_decoder_send(&t->dec, NULL);
        } else {
            kd_decoder_send(&t->dec, t->pkt);
            av_packet_unref(t->pkt);
        }
    }
}

JNIEXPORT jlong JNICALL JNI(initNative)(JNIEnv *env, jobject thiz) {
    TrackDecoder *t = calloc(1, sizeof(TrackDecoder));
    t->dm.stream = -1;
    t->pkt = av_packet_alloc();
    return (jlong) (intptr_t) t;
}

JNIEXPORT jboolean JNICALL JNI(nativeSetDatasource)(JNIEnv *env, jobject thiz, jlong ptr, jstring path) {
    TrackDecoder *t = (TrackDecoder *) (intptr_t) ptr;
    char p[4096];
    return kd_demuxer_open(&t->dm, kd_jni_string(env, path, p, sizeof(p))) >= 0;
}

JNIEXPORT jboolean JNICALL JNI(nativeSelectTrack)(JNIEnv *env, jobject thiz, jlong ptr, jint track) {
    TrackDecoder *t = (TrackDecoder *) (intptr_t) ptr;
    if (track < 0 || kd_demuxer_select(&t->dm, track) < 0) {
        return JNI_FALSE;
    }
    t->pending = 0;
    t->input_eof = 0;
    return kd_decoder_open(&t->dec, t->dm.fmt->streams[track]) >= 0;
}

JNIEXPORT jboolean JNICALL JNI(nativeSetSurface)(JNIEnv *env, jobject thiz, jlong ptr, jobject surface) {
    TrackDecoder *t = (TrackDecoder *) (intptr_t) ptr;
    if (t->surface) {
        (*env)->DeleteGlobalRef(env, t->surface);
    }
    t->surface = surface ? (*env)->NewGlobalRef(env, surface) : NULL;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL JNI(nativeStart)(JNIEnv *env, jobject thiz, jlong ptr) {
    TrackDecoder *t = (TrackDecoder *) (intptr_t) ptr;
    return t->dec.ctx != NULL;
}

JNIEXPORT jint JNICALL JNI(nativeGetIntValue)(JNIEnv *env, jobject thiz, jlong ptr, jstring key) {
    TrackDecoder *t = (TrackDecoder *) (intptr_t) ptr;
    char k[64];
    int found;
    if (!strcmp(kd_jni_string(env, key, k, sizeof(k)), "frame_size")) {
        return decode_next(t) == 0 ? kd_decoder_frame_size(&t->dec) : 0;
    }
    return (jint) kd_demuxer_get(&t->dm, k, &found);
}

JNIEXPORT jlong JNICALL JNI(nativeGetLongValue)(JNIEnv *env, jobject thiz, jlong ptr, jstring key) {
    TrackDecoder *t = (TrackDecoder *) (intptr_t) ptr;
    char k[64];
    int found;
    if (!strcmp(kd_jni_string(env, key, k, sizeof(k)), "current_position")) {
        return t->position_us;
    }
    return kd_demuxer_get(&t->dm, k, &found);
}

JNIEXPORT jint JNICALL JNI(nativeDecodeFrame)(JNIEnv *env, jobject thiz, jlong ptr, jobject buffer) {
    TrackDecoder *t = (TrackDecoder *) (intptr_t) ptr;
    jlong cap;
    uint8_t *dst = kd_jni_buffer(env, buffer, &cap);
    if (decode_next(t) < 0 || !dst) {
        return -1;
    }
    int n = kd_decoder_frame_copy(&t->dec, dst, (int) cap);
    if (n < 0) {
        return -1;
    }
    t->pending = 0;
    t->position_us = t->dec.pts_us;
    kd_jni_buffer_fill(env, buffer, n);
    if (t->surface) {
        jclass cls = (*env)->GetObjectClass(env, t->surface);
        jmethodID drawn = (*env)->GetMethodID(env, cls, "setFrameDTS", "(J)V");
        if (drawn) {
            (*env)->CallVoidMethod(env, t->surface, drawn, (jlong) t->position_us);
        } else {
            (*env)->ExceptionClear(env);
        }
        (*env)->DeleteLocalRef(env, cls);
    }
    return n;
}

JNIEXPORT jboolean JNICALL JNI(nativeSeekTo)(JNIEnv *env, jobject thiz, jlong ptr, jlong time_us) {
    TrackDecoder *t = (TrackDecoder *) (intptr_t) ptr;
    if (kd_demuxer_seek(&t->dm, time_us) < 0) {
        return JNI_FALSE;
    }
    kd_decoder_flush(&t->dec);
    t->pending = 0;
    t->input_eof = 0;
    /* From the sync sample, frames that end before the target are decoded and dropped, so the
     * next frame handed out is the one showing at time_us. */
    while (decode_next(t) == 0 && t->dec.pts_us + t->dec.duration_us <= time_us) {
        t->pending = 0;
    }
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL JNI(nativeRelease)(JNIEnv *env, jobject thiz, jlong ptr) {
    TrackDecoder *t = (TrackDecoder *) (intptr_t) ptr;
    if (!t) {
        return JNI_FALSE;
    }
    if (t->surface) {
        (*env)->DeleteGlobalRef(env, t->surface);
    }
    kd_decoder_close(&t->dec);
    kd_demuxer_close(&t->dm);
    av_packet_free(&t->pkt);
    free(t);
    return JNI_TRUE;
}
