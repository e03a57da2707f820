/*
 * Mutable snapshot of device state: battery, storage presence and capacity, pose, capture mode,
 * shooting progress counters, and network and HDMI flags. All fields are public and toString
 * prints every one.
 */
package com.sydalix.bean;

public class StateItem {

    /**
     * -1 marks a battery level not yet reported; the storage capacities and cameraPose below use
     * the same marker.
     */
    public int batteryRemainCapacity = -1;
    public boolean storageChanged;
    public String storageUri;
    /**
     * Starts as an empty string, unlike storageUri, which starts null.
     */
    public String storageMode="";
    /**
     * Storage and network flags default to true, so present or available is assumed until a report
     * says otherwise.
     */
    public boolean existSDCard = true;
    public boolean storageEmmc = true;
    public boolean batteryCharging  = false;
    public float sdcardRemainCapacity = -1;
    public float sdcardTotalCapacity = -1;
    public int cameraPose = -1;
    public int captureMode = 0;
    public boolean isShooting = false;
    /**
     * Counters start at zero and isShooting at false, describing an idle device.
     */
    public int RecordingKeepTime = 0;
    public int mTimeLapseCount  = 0;
    public int mHdrPhotoCount = 0;
    public boolean networkAvailable = true;
    public boolean mLive180Pro = false;
    public boolean mHdmiIn = false;

    @Override
    public String toString() {
        return "StateItem{" +
                "batteryRemainCapacity=" + batteryRemainCapacity +
                ", storageChanged=" + storageChanged +
                ", storageUri='" + storageUri + '\'' +
                ", storageMode='" + storageMode + '\'' +
                ", existSDCard=" + existSDCard +
                ", storageEmmc=" + storageEmmc +
                ", batteryCharging=" + batteryCharging +
                ", sdcardRemainCapacity=" + sdcardRemainCapacity +
                ", sdcardTotalCapacity=" + sdcardTotalCapacity +
                ", cameraPose=" + cameraPose +
                ", captureMode=" + captureMode +
                ", isShooting=" + isShooting +
                ", RecordingKeepTime=" + RecordingKeepTime +
                ", mTimeLapseCount=" + mTimeLapseCount +
                ", mHdrPhotoCount=" + mHdrPhotoCount +
                ", networkAvailable=" + networkAvailable +
                ", mLive180Pro=" + mLive180Pro +
                ", mHdmiIn=" + mHdmiIn +
                '}';
    }
}
