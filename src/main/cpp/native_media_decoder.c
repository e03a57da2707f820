/*
 * JNI half of com.sydalix.meidacore.ffmpeg.NativeMediaDecoder (the editor player's decoder).
 * Hands on to the shared demuxer and decoders of kdmedia.h: every stream is read; video packets
 * wait in a queue for decodeNextVideoPacket, audio packets are decoded at once to interleaved
 * 16-bit PCM (more than two channels keep the first, as the player plays them as mono) and handed
 * to Java. Decoded pictures go to Java as ARGB pixels for the surface. Times are in us.
 * The Java class serialises every call on one decoder.
 */
#include <stdlib.h>
#include <string.h>
#include <libavutil/imgutils.h>
#include <libswscale/swscale.h>
#include "kdmedia.h"

#define NMD_MAX_QUEUED 100

typedef struct NmdPacket {
    AVPacket *pkt;
    struct NmdPacket *next;
} NmdPacket;

typedef struct {
    KdDemuxer dm;          /* reads every stream */
    int video_index, audio_index;
    KdDecoder video, audio;
    AVPacket *pkt;
    NmdPacket *head, *tail; /* video packets waiting for decodeNextVideoPacket */
    int queued;
    int read_eof, flushed;
    int64_t position;       /* time of the last picture */
    struct SwsContext *sws;
    jintArray argb;
    int argb_len;
    uint8_t *pcm;
    int pcm_cap;
} NmdContext;

#define CTX(p) ((NmdContext *) (intptr_t) (p))
#define JNI(name) Java_com_sydalix_meidacore_ffmpeg_NativeMediaDecoder_##name

static void nmd_clear_queue(NmdContext *c) {
    while (c->head) {
        NmdPacket *n = c->head;
        c->head = n->next;
        av_packet_free(&n->pkt);
        free(n);
    }
    c->tail = NULL;
    c->queued = 0;
}

static void nmd_close(JNIEnv *env, NmdContext *c) {
    nmd_clear_queue(c);
    kd_decoder_close(&c->video);
    kd_decoder_close(&c->audio);
    kd_demuxer_close(&c->dm);
    c->video_index = c->audio_index = -1;
    sws_freeContext(c->sws);
    c->sws = NULL;
    av_freep(&c->pcm);
    c->pcm_cap = 0;
    if (c->argb) {
        (*env)->DeleteGlobalRef(env, c->argb);
        c->argb = NULL;
        c->argb_len = 0;
    }
}

JNIEXPORT jlong JNICALL JNI(nativeInit)(JNIEnv *env, jobject thiz) {
    NmdContext *c = calloc(1, sizeof(NmdContext));
    c->dm.stream = -1;
    c->video_index = c->audio_index = -1;
    c->pkt = av_packet_alloc();
    return (jlong) (intptr_t) c;
}

JNIEXPORT jint JNICALL JNI(nativeSetDataSource)(JNIEnv *env, jobject thiz, jlong ptr, jstring url) {
    NmdContext *c = CTX(ptr);
    char path[4096];
    int ret;
    nmd_close(env, c);
    c->read_eof = c->flushed = 0;
    c->position = 0;
    if ((ret = kd_demuxer_open(&c->dm, kd_jni_string(env, url, path, sizeof(path)))) < 0) {
        return ret;
    }
    kd_demuxer_select(&c->dm, -1);
    c->video_index = av_find_best_stream(c->dm.fmt, AVMEDIA_TYPE_VIDEO, -1, -1, NULL, 0);
    c->audio_index = av_find_best_stream(c->dm.fmt, AVMEDIA_TYPE_AUDIO, -1, -1, NULL, 0);
    if (c->video_index >= 0 && kd_decoder_open(&c->video, c->dm.fmt->streams[c->video_index]) < 0) {
        c->video_index = -1;
    }
    if (c->audio_index >= 0 && kd_decoder_open(&c->audio, c->dm.fmt->streams[c->audio_index]) < 0) {
        c->audio_index = -1;
    }
    if (c->video_index < 0 && c->audio_index < 0) {
        nmd_close(env, c);
        return AVERROR_STREAM_NOT_FOUND;
    }
    return 0;
}

JNIEXPORT jlong JNICALL JNI(nativeGetLong)(JNIEnv *env, jobject thiz, jlong ptr, jstring jkey) {
    NmdContext *c = CTX(ptr);
    char key[64];
    int found;
    if (!strcmp(kd_jni_string(env, jkey, key, sizeof(key)), "current_position")) {
        return c->position;
    }
    return kd_demuxer_get(&c->dm, key, &found);
}

JNIEXPORT jint JNICALL JNI(nativeGetInt)(JNIEnv *env, jobject thiz, jlong ptr, jstring jkey) {
    NmdContext *c = CTX(ptr);
    char key[64];
    int found;
    kd_jni_string(env, jkey, key, sizeof(key));
    if (!strcmp(key, "has-audio")) {
        return c->audio_index >= 0;
    }
    /* audio keys from the audio stream, the rest from the video stream */
    if (!strcmp(key, "channel-count") || !strcmp(key, "sample-rate")) {
        return c->audio_index < 0 ? 0 : (jint) kd_demuxer_get_track(&c->dm, c->audio_index, key, &found);
    }
    return c->video_index < 0 ? 0 : (jint) kd_demuxer_get_track(&c->dm, c->video_index, key, &found);
}

/* Hands every audio frame the decoder has ready to Java as 16-bit PCM; more than two channels
 * are played as mono, so then only the first channel is kept. */
static void nmd_drain_audio(JNIEnv *env, jobject thiz, NmdContext *c) {
    static jmethodID on_audio;
    if (!on_audio) {
        jclass cls = (*env)->GetObjectClass(env, thiz);
        on_audio = (*env)->GetMethodID(env, cls, "onAudioFromNative", "([BIJI)V");
    }
    while (kd_decoder_receive(&c->audio) == 0) {
        int need = kd_decoder_frame_size(&c->audio), size;
        int channels = c->audio.frame->ch_layout.nb_channels;
        jbyteArray array;
        if (need > c->pcm_cap) {
            av_freep(&c->pcm);
            c->pcm = av_malloc(need);
            c->pcm_cap = need;
        }
        size = kd_decoder_frame_copy(&c->audio, c->pcm, c->pcm_cap);
        if (size <= 0) {
            continue;
        }
        if (channels > 2) {
            int16_t *s = (int16_t *) c->pcm;
            int n = size / 2 / channels;
            for (int i = 0; i < n; i++) {
                s[i] = s[i * channels];
            }
            size = n * 2;
        }
        array = (*env)->NewByteArray(env, size);
        (*env)->SetByteArrayRegion(env, array, 0, size, (const jbyte *) c->pcm);
        (*env)->CallVoidMethod(env, thiz, on_audio, array, size, (jlong) c->audio.pts_us, 0);
        (*env)->DeleteLocalRef(env, array);
    }
}

JNIEXPORT jint JNICALL JNI(nativeReadNextPacket)(JNIEnv *env, jobject thiz, jlong ptr) {
    NmdContext *c = CTX(ptr);
    if (!c->dm.fmt) {
        return -1;
    }
    if (c->read_eof) {
        return -2;
    }
    if (c->queued >= NMD_MAX_QUEUED) {
        return -1; /* the video decoder is behind: the reader tries again later */
    }
    if (kd_demuxer_read(&c->dm, c->pkt) < 0) {
        c->read_eof = 1;
        return -2;
    }
    if (c->pkt->stream_index == c->video_index) {
        NmdPacket *n = calloc(1, sizeof(NmdPacket));
        n->pkt = av_packet_clone(c->pkt);
        av_packet_unref(c->pkt);
        if (c->tail) {
            c->tail->next = n;
        } else {
            c->head = n;
        }
        c->tail = n;
        c->queued++;
        return 1;
    }
    if (c->pkt->stream_index == c->audio_index && kd_decoder_send(&c->audio, c->pkt) >= 0) {
        nmd_drain_audio(env, thiz, c);
    }
    av_packet_unref(c->pkt);
    return 2;
}

/* Converts the picture to ARGB and has Java draw it, when a surface is set. */
static void nmd_render(JNIEnv *env, jobject thiz, NmdContext *c) {
    static jfieldID surface_field;
    static jmethodID on_video;
    AVFrame *f = c->video.frame;
    jobject surface;
    jint *pixels;
    uint8_t *dst[4];
    int dst_stride[4];
    int len = f->width * f->height;
    if (!surface_field) {
        jclass cls = (*env)->GetObjectClass(env, thiz);
        surface_field = (*env)->GetFieldID(env, cls, "mSurface", "Landroid/view/Surface;");
        on_video = (*env)->GetMethodID(env, cls, "onVideoFromNative", "([IIIJ)V");
    }
    surface = (*env)->GetObjectField(env, thiz, surface_field);
    if (!surface || len <= 0) {
        return;
    }
    (*env)->DeleteLocalRef(env, surface);
    c->sws = sws_getCachedContext(c->sws, f->width, f->height, f->format, f->width, f->height,
                                  AV_PIX_FMT_BGRA, SWS_BILINEAR, NULL, NULL, NULL);
    if (!c->sws) {
        return;
    }
    if (c->argb_len != len) {
        jintArray local = (*env)->NewIntArray(env, len);
        if (c->argb) {
            (*env)->DeleteGlobalRef(env, c->argb);
        }
        c->argb = (*env)->NewGlobalRef(env, local);
        (*env)->DeleteLocalRef(env, local);
        c->argb_len = len;
    }
    /* BGRA bytes read as little-endian ints are Android's ARGB colours */
    pixels = (*env)->GetIntArrayElements(env, c->argb, NULL);
    av_image_fill_arrays(dst, dst_stride, (uint8_t *) pixels, AV_PIX_FMT_BGRA, f->width, f->height, 1);
    sws_scale(c->sws, (const uint8_t *const *) f->data, f->linesize, 0, f->height, dst, dst_stride);
    (*env)->ReleaseIntArrayElements(env, c->argb, pixels, 0);
    (*env)->CallVoidMethod(env, thiz, on_video, c->argb, f->width, f->height, (jlong) c->position);
}

JNIEXPORT jint JNICALL JNI(nativeDecodeNextVideoPacket)(JNIEnv *env, jobject thiz, jlong ptr) {
    NmdContext *c = CTX(ptr);
    int ret;
    if (c->video_index < 0) {
        return -1;
    }
    ret = kd_decoder_receive(&c->video);
    if (ret == AVERROR(EAGAIN)) {
        NmdPacket *n = c->head;
        if (n) {
            c->head = n->next;
            if (!c->head) {
                c->tail = NULL;
            }
            c->queued--;
            ret = kd_decoder_send(&c->video, n->pkt);
            av_packet_free(&n->pkt);
            free(n);
        } else if (c->read_eof && !c->flushed) {
            c->flushed = 1;
            ret = kd_decoder_send(&c->video, NULL);
        } else {
            /* before the end of the file an empty queue only waits for the reader */
            return c->read_eof ? -1 : -2;
        }
        if (ret < 0 && ret != AVERROR(EAGAIN)) {
            return -1;
        }
        ret = kd_decoder_receive(&c->video);
    }
    if (ret == AVERROR(EAGAIN)) {
        return -2;
    } else if (ret < 0) {
        return -1;
    }
    c->position = c->video.pts_us;
    nmd_render(env, thiz, c);
    av_frame_unref(c->video.frame);
    return 1;
}

JNIEXPORT void JNICALL JNI(nativeSeek)(JNIEnv *env, jobject thiz, jlong ptr, jlong time_us) {
    NmdContext *c = CTX(ptr);
    if (kd_demuxer_seek(&c->dm, time_us) < 0) {
        return;
    }
    nmd_clear_queue(c);
    kd_decoder_flush(&c->video);
    kd_decoder_flush(&c->audio);
    c->read_eof = c->flushed = 0;
    c->position = time_us;
}

JNIEXPORT void JNICALL JNI(nativeRelease)(JNIEnv *env, jobject thiz, jlong ptr) {
    NmdContext *c = CTX(ptr);
    nmd_close(env, c);
    av_packet_free(&c->pkt);
    free(c);
}
