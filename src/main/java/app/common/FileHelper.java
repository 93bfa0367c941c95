/*
 * Checks, without failing on null, whether a path names an existing file or directory.
 */
package app.common;

import java.io.File;

public class FileHelper {
    public static boolean exists(String path) {
        return path != null && new File(path).exists();
    }
}
