/*
 * Holds the summary kept for one media file: its kind, resolution, duration, frame rate as a
 * Rational, track counts, projection layout and file-name details. The two constructors fill
 * disjoint fields, one the video measurements and the other only the type. The remaining fields
 * are set later through setters or keep their defaults. toString reports only some of them.
 */
package com.sydalix.meidacore.parser;

import android.util.Rational;
import android.util.Size;

import com.sydalix.meidacore.parser.filename.FileNameInfo;

public class BasicInfo {

    /**
     * Values for mType, as passed to the type-only constructor.
     */
    public static String TYPE_VIDEO = "video";
    public static String TYPE_PHOTO = "photo";
    public static String TYPE_NOSUPPORT = "no_support";

    /**
     * Values for mLayout; LAYOUT_PLANE is what a new instance starts with.
     */
    public static String LAYOUT_EQUIRETANGULER = "equi_360x180_mono";
    public static String LAYOUT_FISHEYE_LR_STEREO = "fisheye_180x180_lr_stereo";
    public static String LAYOUT_FISHEYE_LR_EQUI = "fisheye_360x180_lr_equi";
    public static String LAYOUT_FISHEYE_TB_EQUI = "fisheye_360x180_tb_equi";
    public static String LAYOUT_FISHEYE_FB_EQUI = "fisheye_360x180_fb_equi";
    public static String LAYOUT_PLANE = "plane";
    String mType;
    Size mResolution;
    long mDuration = 0L;
    Rational mRational = null;
    int mVideoTrackCount = 0;
    int mAudioTrackCount = 0;
    String mLayout = LAYOUT_PLANE;

    FileNameInfo mFileNameInfo;

    /**
     * Leaves mType null; only the type constructor sets it.
     */
    public BasicInfo(Size resolution, Rational rat, long duration) {
        mResolution = resolution;
        mRational = rat;
        mDuration = duration;
    }

    public BasicInfo(String type) {
        mType = type;
    }

    public int getVideoTrackCount() {
        return mVideoTrackCount;
    }

    public void setVideoTrackCount(int videoTrackCount) {
        mVideoTrackCount = videoTrackCount;
    }

    public int getAudioTrackCount() {
        return mAudioTrackCount;
    }

    public void setAudioTrackCount(int audioTrackCount) {
        mAudioTrackCount = audioTrackCount;
    }

    public String getType() {
        return mType;
    }

    public Size getResolution() {
        return mResolution;
    }

    public long getDuration() {
        return mDuration;
    }

    public Rational getRational() {
        return mRational;
    }

    /**
     * Integer division truncates, so 30000/1001 gives 29 and 25/2 gives 12; with no Rational it
     * returns 1, and a zero denominator throws ArithmeticException.
     */
    public int getFrameRate() {
        int frameRate = 1;
        if (mRational != null) {
            frameRate = (int) (mRational.getNumerator() / mRational.getDenominator());
        }
        return frameRate;
    }

    public String getLayout() {
        return mLayout;
    }

    public void setLayout(String layout) {
        mLayout = layout;
    }

    public FileNameInfo getFileNameInfo() {
        return mFileNameInfo;
    }

    public void setFileNameInfo(FileNameInfo fileNameInfo) {
        mFileNameInfo = fileNameInfo;
    }

    @Override
    public String toString() {
        // Audio track count, rational and file-name info are left out of this text.
        StringBuilder sb = new StringBuilder();
        sb.append("[ ");
        sb.append(getClass().getSimpleName());
        sb.append(" @");
        sb.append(Integer.toHexString(hashCode()));
        sb.append(" ] ");
        sb.append("type ");
        sb.append(this.mType);
        sb.append(" mVideoTrackCount ");
        sb.append(this.mVideoTrackCount);
        sb.append(" mResolution ");
        sb.append(this.mResolution);
        sb.append(" mDuration ");
        sb.append(this.mDuration);
        sb.append(" mLayout ");
        sb.append(this.mLayout);
        return sb.toString();
    }
}
