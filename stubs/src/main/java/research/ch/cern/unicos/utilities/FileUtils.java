/* Stand-in for UAB: file deletion. Written for the ExtendedConfigGenerator plug-in from its calls; not UAB's code. */
package research.ch.cern.unicos.utilities;

import java.io.File;

/**
 * File helpers.
 */
public final class FileUtils {

    private FileUtils() {
    }

    /**
     * Deletes a file or a folder with its content.
     *
     * @param f the file or folder
     * @return true if it is gone (also when it didn't exist)
     */
    public static boolean deleteFile(File f) {
        if (f == null) {
            return true;
        }
        File[] children = f.isDirectory() ? f.listFiles() : null;
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        if (!f.delete() && f.exists()) {
            return false;
        }
        return !f.exists();
    }
}
