package com.sydalix.unicorn.download;

import com.sydalix.common.util.LogU;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Finishing steps on MP4 files written from camera streams.
 */
public class Mp4Util {

    private Mp4Util() {
    }

    /**
     * Appends the box data the camera sent with a proxy download (its lens and stitching
     * information, already in ISO box form) after the last box of the MP4 file, where players
     * skip it and the stitching tools find it. Returns false, leaving the MP4 as it was, when
     * there is no box data or the MP4 is missing.
     */
    public static boolean addKandaoBox(String mp4Path, String boxCachePath) {
        File mp4 = new File(mp4Path);
        File box = new File(boxCachePath);
        if (!mp4.isFile() || !box.isFile() || box.length() == 0) {
            return false;
        }
        try (InputStream in = new FileInputStream(box);
             OutputStream out = new FileOutputStream(mp4, true)) {
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return true;
        } catch (IOException e) {
            LogU.e("addKandaoBox " + e);
            return false;
        }
    }
}
