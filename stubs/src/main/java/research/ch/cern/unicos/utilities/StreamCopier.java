/* Stand-in for UAB: stream to file copies. Written for the ExtendedConfigGenerator plug-in from its calls; not UAB's code. */
package research.ch.cern.unicos.utilities;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Copies streams into files.
 */
public final class StreamCopier {

    private StreamCopier() {
    }

    /**
     * Copies a stream into a file (replaced if it exists); parent folders are created, the stream is closed.
     *
     * @param in the stream
     * @param out the file
     * @throws IOException if the copy fails
     */
    public static void copy(InputStream in, File out) throws IOException {
        try (InputStream input = in) {
            File parent = out.getAbsoluteFile().getParentFile();
            if (parent != null) {
                Files.createDirectories(parent.toPath());
            }
            Files.copy(input, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Copies a stream into a file given by its path.
     *
     * @param in the stream
     * @param outPath the file path
     * @throws IOException if the copy fails
     */
    public static void copy(InputStream in, String outPath) throws IOException {
        copy(in, new File(outPath));
    }
}
