/*
 * Runs several generators in argument order against one shared writer, so their output is
 * concatenated; with none given it writes nothing.
 */
package research.ch.cern.unicos.plugins.extendedconfig.model.generators;

import java.io.IOException;
import java.io.Writer;

public class CompositeOutputGenerator implements OutputGenerator {
    private final OutputGenerator[] outputGenerators;

    public CompositeOutputGenerator(OutputGenerator ... outputGenerators) {
        this.outputGenerators = outputGenerators;
    }

    @Override
    public void generate(Writer writer) throws IOException {
        for (OutputGenerator outputGenerator : outputGenerators) {
            // An IOException ends the loop, and text from earlier generators stays written.
            outputGenerator.generate(writer);
        }
    }
}
