/* Stand-in for UAB: the configuration editor (no window). Written for the ExtendedConfigGenerator plug-in from its calls; not UAB's code. */
package cern.fesa.tools.gedit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.springframework.core.io.Resource;

import research.ch.cern.unicos.plugins.interfaces.AGenerateAction;

/**
 * A window-less editor: it holds the current configuration, the toolbar actions, the menu actions by
 * menu name and the file-loaded callback.
 */
public class GeneralEditor implements IGeneralEditor {

    private static final Logger LOG = Logger.getLogger(GeneralEditor.class.getName());

    private Resource currentConfig;

    private IUserCallback fileLoadedCallback;

    private String[] ignoredAttributeNames = new String[0];

    private final List<AGenerateAction> toolbarActions = new ArrayList<AGenerateAction>();

    private final Map<String, List<AGenerateAction>> menuActions = new LinkedHashMap<String, List<AGenerateAction>>();

    /**
     * Creates the editor over a configuration file.
     *
     * @param config the configuration shown first (may be null)
     */
    public GeneralEditor(Resource config) {
        this.currentConfig = config;
    }

    /**
     * Sets the callback run after the user loaded a file.
     *
     * @param callback the callback (may be null)
     */
    public void setFileLoadedCallback(IUserCallback callback) {
        this.fileLoadedCallback = callback;
    }

    /**
     * Adds an action to the toolbar.
     *
     * @param action the action
     */
    public void addToolbarAction(AGenerateAction action) {
        toolbarActions.add(action);
    }

    /**
     * Adds an action to a menu.
     *
     * @param action the action
     * @param menuName the menu name
     */
    public void addMenuAction(AGenerateAction action, String menuName) {
        List<AGenerateAction> actions = menuActions.get(menuName);
        if (actions == null) {
            actions = new ArrayList<AGenerateAction>();
            menuActions.put(menuName, actions);
        }
        actions.add(action);
    }

    @Override
    public Logger getLog() {
        return LOG;
    }

    @Override
    public Resource getCurrentConfig() {
        return currentConfig;
    }

    @Override
    public void setCurrentConfig(Resource config) {
        this.currentConfig = config;
    }

    @Override
    public void setIgnoredAttributeNames(String[] names) {
        this.ignoredAttributeNames = names == null ? new String[0] : Arrays.copyOf(names, names.length);
    }

    @Override
    public List<AGenerateAction> getToolbarActions() {
        return Collections.unmodifiableList(toolbarActions);
    }

    @Override
    public void loadFile(Resource file) {
        setCurrentConfig(file);
        if (fileLoadedCallback != null) {
            fileLoadedCallback.execute();
        }
    }
}
