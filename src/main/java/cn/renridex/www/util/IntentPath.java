/*
 * Resolves a picked Uri to a file path. It first tries the path a provider reports in its DATA
 * column. Failing that, it copies the stream into a "picked" folder under the app cache. Each copy
 * empties that folder first, so at most one copy exists and earlier returned copy paths stop
 * working.
 */
package cn.renridex.www.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Turns the Uri a picker returns (ACTION_GET_CONTENT) into a readable file path.
 */
public class IntentPath {

    /**
     * file:// gives its path; content:// gives the file its provider names (MediaStore DATA column) when that is
     * readable, else a copy of the content in the app's cache. Null when the content cannot be read.
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            // A file Uri is returned as its path with no readability check.
            return uri.getPath();
        }
        // Any other scheme goes through the resolver query. The DATA path is used only if that
        // file can be read directly.
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                // getColumnIndex gives -1 when the provider leaves the column out.
                String path = index >= 0 ? cursor.getString(index) : null;
                if (path != null && new File(path).canRead()) {
                    return path;
                }
            }
        } catch (RuntimeException ignored) {
            // providers without a DATA column
        }
        // A new name for each pick, so an image viewer does not show a cached earlier pick.
        File dir = new File(context.getCacheDir(), "picked");
        // The result of mkdirs is not checked; a missing folder shows up as an IOException from
        // createTempFile, which gives null. Files that cannot be deleted stay in the folder.
        dir.mkdirs();
        File[] old = dir.listFiles();
        for (int i = 0; old != null && i < old.length; i++) {
            old[i].delete();
        }
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) {
                return null;
            }
            // createTempFile adds a random part between "image" and ".img", so each pick gets a
            // new name.
            File copy = File.createTempFile("image", ".img", dir);
            try (OutputStream out = new FileOutputStream(copy)) {
                byte[] buffer = new byte[8192];
                int n;
                // Copies in 8 KiB chunks until read reports the end of the stream.
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            }
            return copy.getAbsolutePath();
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
            return null;
        }
    }
}
