/* Stand-in for UAB: path parameters made absolute. Written for the ExtendedConfigGenerator plug-in from its calls; not UAB's code. */
package research.ch.cern.unicos.utilities;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import research.ch.cern.unicos.core.CoreManager;

/**
 * Turns path parameters of the current application into absolute paths, resolving relative ones against
 * the folder of UnicosApplication.xml.
 */
public final class AbsolutePathBuilder {

    private static final Logger LOGGER = Logger.getLogger(AbsolutePathBuilder.class.getName());

    private AbsolutePathBuilder() {
    }

    /**
     * Returns a technical parameter as an absolute path.
     *
     * @param path the colon path of the parameter
     * @return the absolute path, "" for an empty value, null for a missing one
     */
    public static String getTechnicalPathParameter(String path) {
        XMLConfigMapper config = CoreManager.getITechnicalParameters().getXMLConfigMapper();
        return config == null ? null : toAbsolute(config, config.getTechnicalParameter(path));
    }

    /**
     * Returns an application parameter as an absolute path.
     *
     * @param path the colon path of the parameter
     * @return the absolute path, "" for an empty value, null for a missing one
     */
    public static String getApplicationPathParameter(String path) {
        XMLConfigMapper config = CoreManager.getITechnicalParameters().getXMLConfigMapper();
        return config == null ? null : toAbsolute(config, config.getApplicationParameter(path));
    }

    private static String toAbsolute(XMLConfigMapper config, String value) {
        if (value == null || value.isEmpty()) {
            return value;
        }
        File file = new File(value);
        if (!file.isAbsolute()) {
            try {
                file = new File(config.getConfigResource().getFile().getAbsoluteFile().getParentFile(), value);
            } catch (IOException e) {
                LOGGER.log(Level.WARNING, "The application file isn't a file: " + value + " is left relative", e);
                return value;
            }
        }
        String absolute = file.toPath().normalize().toString();
        if ((value.endsWith("/") || value.endsWith("\\")) && !absolute.endsWith(File.separator)) {
            absolute += File.separator;
        }
        return absolute;
    }
}
