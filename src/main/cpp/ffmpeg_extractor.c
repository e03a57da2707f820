/*
 * JNI half of com.sydalix.meidacore.parser.extractor.FFmpegExtractor: a MediaExtractor-style
 * demuxer. readSample hands out the next sample of the selected track and moves past it, so
 * "current_position" is the time of the sample just read.
 */
#include <stdlib.h>
#include <string.h>
#include "kdmedia.h"

#define JNI(name) Java_com_sydalix_meidacore_parser_extractor_FFmpegExtractor_##name

typedef struct {
    KdDemuxer dm;
    AVPacket *pkt;
} Extractor;

JNIEXPORT jlong JNICALL JNI(nativeInit)(JNIEnv *env, jobject thiz) {
    Extractor *e = calloc(1, sizeof(Extractor));
    e->dm.stream = -1;
    e->pkt = av_packet_alloc();
    return (jlong) (intptr_t) e;
}

JNIEXPORT jint JNICALL JNI(nativeSetDataSource)(JNIEnv *env, jobject thiz, jlong ptr, jstring path) {
    Extractor *e = (Extractor *) (intptr_t) ptr;
    char p[4096];
    return kd_demuxer_open(&e->dm, kd_jni_string(env, path, p, sizeof(p)));
}

JNIEXPORT jint JNICALL JNI(nativeSelectTrack)(JNIEnv *env, jobject thiz, jlong ptr, jint track) {
    Extractor *e = (Extractor *) (intptr_t) ptr;
    if (e->dm.stream == track) {
        return 0;
    }
    return kd_demuxer_select(&e->dm, track);
}

JNIEXPORT jlong JNICALL JNI(nativeGetLong)(JNIEnv *env, jobject thiz, jlong ptr, jstring key) {
    Extractor *e = (Extractor *) (intptr_t) ptr;
    char k[64];
    int found;
    return kd_demuxer_get(&e->dm, kd_jni_string(env, key, k, sizeof(k)), &found);
}

JNIEXPORT jint JNICALL JNI(nativeGetInt)(JNIEnv *env, jobject thiz, jlong ptr, jstring key) {
    return (jint) JNI(nativeGetLong)(env, thiz, ptr, key);
}

JNIEXPORT jint JNICALL JNI(nativeGetBuf)(JNIEnv *env, jobject thiz, jlong ptr, jstring key, jobject buffer) {
    Extractor *e = (Extractor *) (intptr_t) ptr;
    char k[64];
    jlong cap;
    uint8_t *dst = kd_jni_buffer(env, buffer, &cap);
    if (strcmp(kd_jni_string(env, key, k, sizeof(k)), "extra_data") || !e->dm.fmt || e->dm.stream < 0) {
        return -1;
    }
    AVCodecParameters *par = e->dm.fmt->streams[e->dm.stream]->codecpar;
    int n = par->extradata_size < cap ? par->extradata_size : (int) cap;
    if (n > 0) {
        memcpy(dst, par->extradata, n);
    }
    return n;
}

JNIEXPORT jstring JNICALL JNI(nativeGetString)(JNIEnv *env, jobject thiz, jlong ptr, jstring key) {
    Extractor *e = (Extractor *) (intptr_t) ptr;
    char k[64], mime[128];
    if (strcmp(kd_jni_string(env, key, k, sizeof(k)), "mime") || kd_demuxer_mime(&e->dm, mime, sizeof(mime)) < 0) {
        return NULL;
    }
    return (*env)->NewStringUTF(env, mime);
}

JNIEXPORT jint JNICALL JNI(nativeReadSample)(JNIEnv *env, jobject thiz, jlong ptr, jobject buffer) {
    Extractor *e = (Extractor *) (intptr_t) ptr;
    jlong cap;
    uint8_t *dst = kd_jni_buffer(env, buffer, &cap);
    if (!dst || kd_demuxer_read(&e->dm, e->pkt) < 0) {
        return -1;
    }
    /* A sample larger than the buffer is cut to what fits. */
    int n = e->pkt->size < cap ? e->pkt->size : (int) cap;
    memcpy(dst, e->pkt->data, n);
    av_packet_unref(e->pkt);
    kd_annexb(dst, n, e->dm.nal_length_size);
    kd_jni_buffer_fill(env, buffer, n);
    return n;
}

JNIEXPORT jboolean JNICALL JNI(nativeSeek)(JNIEnv *env, jobject thiz, jlong ptr, jlong time_us) {
    Extractor *e = (Extractor *) (intptr_t) ptr;
    return kd_demuxer_seek(&e->dm, time_us) >= 0;
}

JNIEXPORT void JNICALL JNI(nativeRelease)(JNIEnv *env, jobject thiz, jlong ptr) {
    Extractor *e = (Extractor *) (intptr_t) ptr;
    if (e) {
        kd_demuxer_close(&e->dm);
        av_packet_free(&e->pkt);
        free(e);
    }
}
