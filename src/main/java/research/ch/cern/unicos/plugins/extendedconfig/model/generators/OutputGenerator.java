/*
 * Contract for appending text to a Writer, with default helpers that write a string or the whole
 * contents of an existing file.
 */
package research.ch.cern.unicos.plugins.extendedconfig.model.generators;

import java.io.File;
import java.io.IOException;
import java.io.Writer;

import org.apache.commons.io.FileUtils;

public interface OutputGenerator {

    void generate(Writer result) throws IOException;

    default void writeTo(Writer result, File file) throws IOException {
        if(file.exists()) {
            // Commons IO reads the whole file into memory using the platform default charset.
            writeTo(result, FileUtils.readFileToString(file));
        }
    }

    default void writeTo(Writer result, String content) throws IOException {
        result.write(content);
    }
}
