/* Stand-in for UAB: the templates path of the Jython runs. Written for the ExtendedConfigGenerator plug-in from its calls; not UAB's code. */
package research.ch.cern.unicos.templateshandling;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the folders of the templates run so far, which the generation processor puts on the Python
 * path so that a template can import the modules beside earlier ones.
 */
public final class TemplatesProcessor {

    private static final TemplatesProcessor INSTANCE = new TemplatesProcessor();

    private final List<String> path = new ArrayList<String>();

    private TemplatesProcessor() {
    }

    /**
     * Returns the one templates processor.
     *
     * @return the instance
     */
    public static TemplatesProcessor getInstance() {
        return INSTANCE;
    }

    /**
     * Empties the templates path.
     */
    public synchronized void clearPath() {
        path.clear();
    }

    /** Adds a folder at the end of the path, once. */
    synchronized void addPath(String folder) {
        if (!path.contains(folder)) {
            path.add(folder);
        }
    }

    /** Returns a copy of the path. */
    synchronized List<String> getPath() {
        return new ArrayList<String>(path);
    }
}
