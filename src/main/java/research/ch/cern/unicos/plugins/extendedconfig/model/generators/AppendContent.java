/*
 * Output generator that writes the fixed string given at construction to the writer each time
 * generate runs.
 */
package research.ch.cern.unicos.plugins.extendedconfig.model.generators;

import java.io.IOException;
import java.io.Writer;

public class AppendContent implements OutputGenerator {

    private final String content;

    public AppendContent(String content) {
        this.content = content;
    }

    @Override
    public void generate(Writer writer) throws IOException {
        writeTo(writer, content);
    }
}
