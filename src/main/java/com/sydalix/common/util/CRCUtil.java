/*
 * Computes a file's CRC32 by streaming it in 8 KiB blocks, so a large file is never held in memory
 * whole. -1 lies outside the CRC range, so it can mark failure.
 */
package com.sydalix.common.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;

public class CRCUtil {

    private CRCUtil() {
    }

    /**
     * Returns the CRC32 of the whole file, 0 to 0xFFFFFFFF, or -1 when the file cannot be read.
     */
    public static long CalCRC(String filePath) {
        if (filePath == null) {
            return -1;
        }
        CRC32 crc32 = new CRC32();
        InputStream in = null;
        try {
            in = new FileInputStream(filePath);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                crc32.update(buffer, 0, read);
            }
            // getValue keeps the 32-bit checksum in the low bits of the long, so it is never
            // negative.
            return crc32.getValue();
        } catch (IOException e) {
            LogU.e("CalCRC " + filePath + " failed: " + e.getMessage());
            return -1;
        } finally {
            // The stream is closed on every path. A failure to close is ignored, because the
            // checksum or error result is already decided.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
