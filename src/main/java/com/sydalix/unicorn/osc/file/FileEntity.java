/*
 * Carries the values of one camera file entry as public fields, each writable through its setter
 * or directly, and presents the entry as an IFile. Getters exist only for name, URL, bits, frame
 * rate, duration and the proxy flag, so the other fields are read straight from the object.
 * Nothing is checked: unset numbers stay 0 and unset strings stay null.
 */
package com.sydalix.unicorn.osc.file;

import com.sydalix.file.IFile;

/**
 * A file on the camera as camera.listFiles reports it.
 */
public class FileEntity implements IFile {
    public String name;
    public String fileUrl;
    public long size;
    public String dateTimeZone;
    public double lat;
    public double lng;
    public int height;
    public int width;
    public int bits;
    public int framerate;
    public String thumbnail;
    /**
     * Written through setProcessed, whose name drops the "is" prefix.
     */
    public boolean isProcessed;
    public String previewUrl;
    public int duration;
    /**
     * True when the file must be fetched through DownloadProxyFile rather than as it is stored.
     */
    public boolean downloadProxyFile;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setDateTimeZone(String dateTimeZone) {
        this.dateTimeZone = dateTimeZone;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getBits() {
        return bits;
    }

    public void setBits(int bits) {
        this.bits = bits;
    }

    public int getFramerate() {
        return framerate;
    }

    public void setFramerate(int framerate) {
        this.framerate = framerate;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public void setProcessed(boolean processed) {
        isProcessed = processed;
    }

    public void setPreviewUrl(String previewUrl) {
        this.previewUrl = previewUrl;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    /**
     * The only accessor for downloadProxyFile; there is no setter, so the field is assigned
     * directly.
     */
    public boolean getDownloadProxyFile() {
        return downloadProxyFile;
    }

    @Override
    public String toString() {
        // Prints only name, URL and size; e.g. an entry named a.mp4 of 1024 bytes with no URL
        // gives FileEntity{a.mp4, null, 1024}.
        return "FileEntity{" + name + ", " + fileUrl + ", " + size + "}";
    }
}
