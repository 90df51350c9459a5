/* Stand-in for UAB: the configuration editor interface. Written for the ExtendedConfigGenerator plug-in from its calls; not UAB's code. */
package cern.fesa.tools.gedit;

import java.util.List;
import java.util.logging.Logger;

import org.springframework.core.io.Resource;

import research.ch.cern.unicos.plugins.interfaces.AGenerateAction;

/**
 * The editor of the application configuration file, holding the plug-in's actions.
 */
public interface IGeneralEditor {

    /**
     * Returns the editor's logger.
     *
     * @return the logger
     */
    Logger getLog();

    /**
     * Returns the configuration file shown in the editor.
     *
     * @return the current configuration
     */
    Resource getCurrentConfig();

    /**
     * Sets the configuration file shown in the editor.
     *
     * @param config the configuration
     */
    void setCurrentConfig(Resource config);

    /**
     * Sets the attribute names the editor hides.
     *
     * @param names the names
     */
    void setIgnoredAttributeNames(String[] names);

    /**
     * Returns the toolbar actions, in the order they were added.
     *
     * @return the toolbar actions
     */
    List<AGenerateAction> getToolbarActions();

    /**
     * Loads a file as the user would: it becomes the current configuration, then the file-loaded callback runs.
     *
     * @param file the file loaded
     */
    void loadFile(Resource file);
}
