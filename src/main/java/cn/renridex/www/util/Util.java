package cn.renridex.www.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.Locale;

/**
 * Holds two app helpers: one asks for storage read and write permission, the other formats a count
 * of seconds as a clock.
 */
public class Util {
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    private static final String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Asks for storage access (log files, logo images) unless it is granted already.
     */
    public static void verifyStoragePermissions(Activity activity) {
        // Only the write permission is checked. When it is missing, both permissions are requested
        // together under request code 1, which the activity's onRequestPermissionsResult receives.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
        }
    }

    /**
     * Elapsed seconds as HH:mm:ss, e.g. 3725 gives 01:02:05.
     */
    public static String timeConversion(int seconds) {
        // The hours do not wrap at a day, so 90000 gives 25:00:00. Locale.US keeps the digits
        // ASCII.
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds % 3600 / 60, seconds % 60);
    }
}
