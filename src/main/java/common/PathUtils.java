/*
 * Joins a directory and a file name with the platform's separator, as java.io.File does.
 */
package common;

import java.io.File;

/** Path helpers of the download engine. */
public final class PathUtils {

    /** The path of the file named filename in directory. */
    public static String joinPath(String directory, String filename) {
        return new File(directory, filename).getPath();
    }
}
