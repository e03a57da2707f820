/*
 * Demuxing and decoding on FFmpeg for meidacore's native half (see kdmedia.h).
 */
#include <string.h>
#include <libavutil/imgutils.h>
#include <libavutil/opt.h>
#include "kdmedia.h"

static int64_t to_us(int64_t t, AVRational tb) {
    return t == AV_NOPTS_VALUE ? AV_NOPTS_VALUE : av_rescale_q(t, tb, AV_TIME_BASE_Q);
}

int kd_demuxer_open(KdDemuxer *d, const char *path) {
    kd_demuxer_close(d);
    int ret = avformat_open_input(&d->fmt, path, NULL, NULL);
    if (ret < 0) {
        return ret;
    }
    ret = avformat_find_stream_info(d->fmt, NULL);
    if (ret < 0) {
        kd_demuxer_close(d);
    }
    return ret;
}

int kd_demuxer_select(KdDemuxer *d, int stream) {
    if (!d->fmt || stream >= (int) d->fmt->nb_streams || stream < -1) {
        return -1;
    }
    d->stream = stream;
    d->nal_length_size = 0;
    for (unsigned i = 0; i < d->fmt->nb_streams; i++) {
        d->fmt->streams[i]->discard = (stream < 0 || (int) i == stream) ? AVDISCARD_DEFAULT : AVDISCARD_ALL;
    }
    if (stream >= 0) {
        AVCodecParameters *par = d->fmt->streams[stream]->codecpar;
        const uint8_t *x = par->extradata;
        /* avcC keeps the length size in byte 4, hvcC in byte 21; Annex-B extradata starts with 0 */
        if (par->codec_id == AV_CODEC_ID_H264 && par->extradata_size >= 7 && x[0] == 1) {
            d->nal_length_size = (x[4] & 3) + 1;
        } else if (par->codec_id == AV_CODEC_ID_HEVC && par->extradata_size >= 23 && x[0] == 1) {
            d->nal_length_size = (x[21] & 3) + 1;
        }
    }
    return 0;
}

int kd_demuxer_read(KdDemuxer *d, AVPacket *pkt) {
    if (!d->fmt) {
        return AVERROR_EOF;
    }
    for (;;) {
        int ret = av_read_frame(d->fmt, pkt);
        if (ret < 0) {
            return AVERROR_EOF;
        }
        if (d->stream < 0 || pkt->stream_index == d->stream) {
            AVStream *st = d->fmt->streams[pkt->stream_index];
            int64_t t = pkt->pts != AV_NOPTS_VALUE ? pkt->pts : pkt->dts;
            if (t != AV_NOPTS_VALUE) {
                d->position_us = to_us(t, st->time_base);
            }
            return 0;
        }
        av_packet_unref(pkt);
    }
}

int kd_demuxer_seek(KdDemuxer *d, int64_t time_us) {
    if (!d->fmt) {
        return AVERROR(EINVAL);
    }
    if (d->stream < 0) {
        return av_seek_frame(d->fmt, -1, time_us, AVSEEK_FLAG_BACKWARD);
    }
    AVStream *st = d->fmt->streams[d->stream];
    int64_t ts = av_rescale_q(time_us, AV_TIME_BASE_Q, st->time_base);
    return av_seek_frame(d->fmt, d->stream, ts, AVSEEK_FLAG_BACKWARD);
}

static int64_t duration_us(KdDemuxer *d, AVStream *st) {
    if (st && st->duration != AV_NOPTS_VALUE && st->duration > 0) {
        return to_us(st->duration, st->time_base);
    }
    return d->fmt->duration != AV_NOPTS_VALUE ? d->fmt->duration : 0;
}

int64_t kd_demuxer_get(KdDemuxer *d, const char *key, int *found) {
    return kd_demuxer_get_track(d, d->stream, key, found);
}

int64_t kd_demuxer_get_track(KdDemuxer *d, int stream, const char *key, int *found) {
    *found = 1;
    if (!d->fmt) {
        *found = 0;
        return 0;
    }
    if (!strcmp(key, "track_count")) {
        return d->fmt->nb_streams;
    }
    if (!strcmp(key, "current_position")) {
        return d->position_us;
    }
    AVStream *st = stream >= 0 && stream < (int) d->fmt->nb_streams ? d->fmt->streams[stream] : NULL;
    if (!strcmp(key, "durationUs")) {
        return duration_us(d, st);
    }
    if (!st) {
        *found = 0;
        return 0;
    }
    AVCodecParameters *par = st->codecpar;
    if (!strcmp(key, "track-id")) {
        return st->id;
    } else if (!strcmp(key, "bitrate")) {
        return par->bit_rate;
    } else if (!strcmp(key, "width")) {
        return par->width;
    } else if (!strcmp(key, "height")) {
        return par->height;
    } else if (!strcmp(key, "frame-rate")) {
        AVRational r = st->avg_frame_rate.num ? st->avg_frame_rate : st->r_frame_rate;
        return r.den ? (int64_t) (av_q2d(r) + 0.5) : 0;
    } else if (!strcmp(key, "sample-rate")) {
        return par->sample_rate;
    } else if (!strcmp(key, "channel-count")) {
        return par->ch_layout.nb_channels;
    } else if (!strcmp(key, "extradata_size")) {
        return par->extradata_size;
    }
    *found = 0;
    return 0;
}

int kd_demuxer_mime(KdDemuxer *d, char *buf, int len) {
    if (!d->fmt || d->stream < 0) {
        return -1;
    }
    AVCodecParameters *par = d->fmt->streams[d->stream]->codecpar;
    const char *kind = av_get_media_type_string(par->codec_type);
    const char *name;
    switch (par->codec_id) {
        case AV_CODEC_ID_H264: name = "avc"; break;
        case AV_CODEC_ID_HEVC: name = "hevc"; break;
        case AV_CODEC_ID_MPEG4: name = "mp4v-es"; break;
        case AV_CODEC_ID_VP8: name = "x-vnd.on2.vp8"; break;
        case AV_CODEC_ID_VP9: name = "x-vnd.on2.vp9"; break;
        case AV_CODEC_ID_MP3: name = "mpeg"; break;
        default: name = avcodec_get_name(par->codec_id); break;
    }
    snprintf(buf, len, "%s/%s", kind ? kind : "unknown", name);
    return 0;
}

void kd_demuxer_close(KdDemuxer *d) {
    if (d->fmt) {
        avformat_close_input(&d->fmt);
    }
    d->stream = -1;
    d->nal_length_size = 0;
    d->position_us = 0;
}

void kd_annexb(uint8_t *data, int size, int nal_length_size) {
    if (nal_length_size != 4) {
        return;
    }
    int pos = 0;
    while (pos + 4 <= size) {
        uint32_t len = ((uint32_t) data[pos] << 24) | (data[pos + 1] << 16) | (data[pos + 2] << 8) | data[pos + 3];
        data[pos] = 0;
        data[pos + 1] = 0;
        data[pos + 2] = 0;
        data[pos + 3] = 1;
        if (len > (uint32_t) (size - pos - 4)) {
            break;
        }
        pos += 4 + (int) len;
    }
}

int kd_decoder_open(KdDecoder *c, AVStream *st) {
    kd_decoder_close(c);
    const AVCodec *codec = avcodec_find_decoder(st->codecpar->codec_id);
    if (!codec) {
        return AVERROR_DECODER_NOT_FOUND;
    }
    c->ctx = avcodec_alloc_context3(codec);
    c->frame = av_frame_alloc();
    if (!c->ctx || !c->frame) {
        kd_decoder_close(c);
        return AVERROR(ENOMEM);
    }
    int ret = avcodec_parameters_to_context(c->ctx, st->codecpar);
    if (ret >= 0) {
        c->ctx->pkt_timebase = st->time_base;
        ret = avcodec_open2(c->ctx, codec, NULL);
    }
    if (ret < 0) {
        kd_decoder_close(c);
        return ret;
    }
    c->time_base = st->time_base;
    c->frame_rate = st->avg_frame_rate.num ? st->avg_frame_rate : st->r_frame_rate;
    return 0;
}

int kd_decoder_send(KdDecoder *c, const AVPacket *pkt) {
    if (!c->ctx) {
        return AVERROR(EINVAL);
    }
    return avcodec_send_packet(c->ctx, pkt);
}

int kd_decoder_receive(KdDecoder *c) {
    if (!c->ctx) {
        return AVERROR_EOF;
    }
    int ret = avcodec_receive_frame(c->ctx, c->frame);
    if (ret < 0) {
        return ret;
    }
    int64_t t = c->frame->best_effort_timestamp;
    if (t == AV_NOPTS_VALUE) {
        t = c->frame->pts;
    }
    c->pts_us = t == AV_NOPTS_VALUE ? 0 : to_us(t, c->time_base);
    if (c->ctx->codec_type == AVMEDIA_TYPE_AUDIO) {
        c->duration_us = c->frame->sample_rate ? (int64_t) c->frame->nb_samples * 1000000 / c->frame->sample_rate : 0;
    } else {
        c->duration_us = c->frame_rate.num ? av_rescale_q(1, av_inv_q(c->frame_rate), AV_TIME_BASE_Q) : 0;
    }
    return 0;
}

int kd_decoder_frame_size(KdDecoder *c) {
    AVFrame *f = c->frame;
    if (!c->ctx || !f) {
        return 0;
    }
    if (c->ctx->codec_type == AVMEDIA_TYPE_AUDIO) {
        return f->nb_samples * f->ch_layout.nb_channels * 2;
    }
    int size = av_image_get_buffer_size(f->format, f->width, f->height, 1);
    return size < 0 ? 0 : size;
}

int kd_decoder_frame_copy(KdDecoder *c, uint8_t *dst, int cap) {
    AVFrame *f = c->frame;
    int size = kd_decoder_frame_size(c);
    if (size <= 0 || cap < size) {
        return AVERROR(ENOSPC);
    }
    if (c->ctx->codec_type != AVMEDIA_TYPE_AUDIO) {
        return av_image_copy_to_buffer(dst, cap, (const uint8_t * const *) f->data, f->linesize,
                                       f->format, f->width, f->height, 1);
    }
    if (!c->swr) {
        /* Same layout and rate, only the sample format changes: interleaved 16-bit, as Android's
         * decoders give PCM. */
        int ret = swr_alloc_set_opts2(&c->swr, &f->ch_layout, AV_SAMPLE_FMT_S16, f->sample_rate,
                                      &f->ch_layout, f->format, f->sample_rate, 0, NULL);
        if (ret < 0 || (ret = swr_init(c->swr)) < 0) {
            swr_free(&c->swr);
            return ret;
        }
    }
    uint8_t *out[1] = {dst};
    int n = swr_convert(c->swr, out, f->nb_samples, (const uint8_t **) f->extended_data, f->nb_samples);
    return n < 0 ? n : n * f->ch_layout.nb_channels * 2;
}

void kd_decoder_flush(KdDecoder *c) {
    if (c->ctx) {
        avcodec_flush_buffers(c->ctx);
    }
}

void kd_decoder_close(KdDecoder *c) {
    avcodec_free_context(&c->ctx);
    av_frame_free(&c->frame);
    swr_free(&c->swr);
    c->pts_us = 0;
    c->duration_us = 0;
}

uint8_t *kd_jni_buffer(JNIEnv *env, jobject buf, jlong *cap) {
    *cap = 0;
    if (!buf) {
        return NULL;
    }
    uint8_t *addr = (*env)->GetDirectBufferAddress(env, buf);
    if (addr) {
        *cap = (*env)->GetDirectBufferCapacity(env, buf);
    }
    return addr;
}

void kd_jni_buffer_fill(JNIEnv *env, jobject buf, int size) {
    jclass cls = (*env)->FindClass(env, "java/nio/Buffer");
    jmethodID position = (*env)->GetMethodID(env, cls, "position", "(I)Ljava/nio/Buffer;");
    jmethodID limit = (*env)->GetMethodID(env, cls, "limit", "(I)Ljava/nio/Buffer;");
    (*env)->CallObjectMethod(env, buf, position, 0);
    (*env)->CallObjectMethod(env, buf, limit, size);
    (*env)->DeleteLocalRef(env, cls);
}

const char *kd_jni_string(JNIEnv *env, jstring s, char *buf, int len) {
    buf[0] = 0;
    if (s) {
        const char *c = (*env)->GetStringUTFChars(env, s, NULL);
        snprintf(buf, len, "%s", c);
        (*env)->ReleaseStringUTFChars(env, s, c);
    }
    return buf;
}
