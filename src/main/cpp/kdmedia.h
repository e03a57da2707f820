/*
 * Shared native half of meidacore: a demuxer over one media file and a decoder for one of its
 * streams, both on FFmpeg. The JNI files (FFmpegExtractor, FFTrackDecoder, ...) hand on to these.
 */
#ifndef KDMEDIA_H
#define KDMEDIA_H

#include <jni.h>
#include <stdint.h>
#include <libavformat/avformat.h>
#include <libavcodec/avcodec.h>
#include <libswresample/swresample.h>

typedef struct KdDemuxer {
    AVFormatContext *fmt;
    int stream;          /* selected stream, -1 for none (then every stream is read) */
    int nal_length_size; /* length field size of the selected AVC/HEVC stream's NAL units, else 0 */
    int64_t position_us; /* time of the last packet read */
} KdDemuxer;

typedef struct KdDecoder {
    AVCodecContext *ctx;
    AVFrame *frame;       /* the frame that kd_decoder_receive last gave */
    AVRational time_base;
    AVRational frame_rate;
    struct SwrContext *swr;
    int64_t pts_us;       /* that frame's time */
    int64_t duration_us;  /* and how long it lasts */
} KdDecoder;

/* Opens path and reads its stream info. 0, or a negative AVERROR. */
int kd_demuxer_open(KdDemuxer *d, const char *path);
/* Reads only this stream from now on (-1: all). 0, or -1 for a bad index. */
int kd_demuxer_select(KdDemuxer *d, int stream);
/* Next packet of the selected stream (of any stream with none selected) into pkt. 0, or AVERROR_EOF. */
int kd_demuxer_read(KdDemuxer *d, AVPacket *pkt);
/* Moves to the sync sample at or before timeUs. 0, or a negative AVERROR. */
int kd_demuxer_seek(KdDemuxer *d, int64_t time_us);
/* Value of a MediaFormat-style key for the selected stream ("width", "durationUs", "track_count", ...).
 * Sets *found to 0 for an unknown key. */
int64_t kd_demuxer_get(KdDemuxer *d, const char *key, int *found);
/* The same for any stream (-1: the file as a whole). */
int64_t kd_demuxer_get_track(KdDemuxer *d, int stream, const char *key, int *found);
/* MediaFormat mime of the selected stream ("video/avc", "audio/pcm_s16le", ...). 0, or -1. */
int kd_demuxer_mime(KdDemuxer *d, char *buf, int len);
void kd_demuxer_close(KdDemuxer *d);
/* Rewrites 4-byte NAL length fields in place into Annex-B start codes. */
void kd_annexb(uint8_t *data, int size, int nal_length_size);

/* Opens a decoder for the stream. 0, or a negative AVERROR. */
int kd_decoder_open(KdDecoder *c, AVStream *st);
/* Hands one packet on; NULL drains the decoder at the end of the stream. */
int kd_decoder_send(KdDecoder *c, const AVPacket *pkt);
/* 0 with a new frame in c->frame, AVERROR(EAGAIN) when it needs input, AVERROR_EOF when drained. */
int kd_decoder_receive(KdDecoder *c);
/* Bytes of the frame laid out: video planes packed one after another, audio as interleaved S16. */
int kd_decoder_frame_size(KdDecoder *c);
/* Lays the frame out into dst (at most cap bytes). Bytes written, or a negative AVERROR. */
int kd_decoder_frame_copy(KdDecoder *c, uint8_t *dst, int cap);
void kd_decoder_flush(KdDecoder *c);
void kd_decoder_close(KdDecoder *c);

/* JNI helpers */
/* Address and capacity of a direct ByteBuffer; NULL for a null or heap buffer. */
uint8_t *kd_jni_buffer(JNIEnv *env, jobject buf, jlong *cap);
/* Sets the buffer's position to 0 and its limit to size, as MediaExtractor.readSampleData does. */
void kd_jni_buffer_fill(JNIEnv *env, jobject buf, int size);
/* The C string of a Java string, copied into buf. */
const char *kd_jni_string(JNIEnv *env, jstring s, char *buf, int len);

#endif
