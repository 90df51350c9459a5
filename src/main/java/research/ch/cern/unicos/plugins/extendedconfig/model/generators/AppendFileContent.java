/*
 * Output generator that copies a file's text into the writer. The path is read again on each
 * generate call, and a missing file writes nothing.
 */
package research.ch.cern.unicos.plugins.extendedconfig.model.generators;

import java.io.File;
import java.io.IOException;
import java.io.Writer;

public class AppendFileContent implements OutputGenerator {

    private final String filePath;

    public AppendFileContent(String filePath) {
        this.filePath = filePath;
    }

    @Override
    public void generate(Writer writer) throws IOException {
        writeTo(writer, new File(filePath));
    }
}
