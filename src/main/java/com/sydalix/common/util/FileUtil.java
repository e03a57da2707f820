/*
 * Path helpers: extracting a name, creating directories, and deleting recursively. The deletion
 * descends into real directories but removes symbolic links as entries without following them.
 */
package com.sydalix.common.util;

import java.io.File;
import java.io.IOException;

public class FileUtil {

    private FileUtil() {
    }

    /**
     * Returns the part of path after the last '/', or the whole path when it has none.
     */
    public static String getFileName(String path) {
        if (path == null) {
            return null;
        }
        // lastIndexOf gives -1 when there is no slash, so the substring starts at 0. A path ending
        // in '/' gives an empty name: "a/b/" gives "".
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * Creates the directory and any missing parents. True when the directory exists afterwards.
     */
    public static boolean createFileDirectorys(String dirPath) {
        if (dirPath == null) {
            return false;
        }
        File dir = new File(dirPath);
        // An existing directory gives true at once, since mkdirs returns false when it creates
        // nothing. A regular file at the path gives false.
        return dir.isDirectory() || dir.mkdirs();
    }

    /**
     * Deletes the file or directory at path, with everything inside it. True when nothing is left
     * at the path afterwards.
     */
    public static boolean deleteFolder(String path) {
        if (path == null) {
            return false;
        }
        File file = new File(path);
        if (!file.exists()) {
            // A path that is already absent counts as deleted.
            return true;
        }
        return deleteRecursively(file);
    }

    /**
     * A symbolic link to a directory is removed as a link; what it points to is left alone.
     */
    private static boolean deleteRecursively(File file) {
        if (file.isDirectory() && !isSymlink(file)) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    // The children's results are ignored. If a child stays, the parent's delete
                    // fails, and that failure is what gets returned.
                    deleteRecursively(child);
                }
            }
        }
        return file.delete();
    }

    private static boolean isSymlink(File file) {
        try {
            File parent = file.getParentFile();
            // The parent is made canonical first, so only the last component can differ. If
            // parent/name resolves to something other than its plain absolute form, that last
            // component is a link.
            File resolvedParent = parent == null ? null : parent.getCanonicalFile();
            File unresolved = new File(resolvedParent, file.getName());
            return !unresolved.getCanonicalFile().equals(unresolved.getAbsoluteFile());
        } catch (IOException e) {
            // When the canonical path cannot be worked out, the entry counts as a link, so it is
            // deleted as one entry rather than descended into.
            return true;
        }
    }
}
