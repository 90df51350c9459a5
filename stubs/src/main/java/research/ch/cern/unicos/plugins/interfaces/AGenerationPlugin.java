/* Stand-in for UAB: the base class of the generation plug-ins. Written for the ExtendedConfigGenerator plug-in from its calls; not UAB's code. */
package research.ch.cern.unicos.plugins.interfaces;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Level;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.springframework.core.io.Resource;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import cern.fesa.tools.gedit.GeneralEditor;
import cern.fesa.tools.gedit.IGeneralEditor;
import cern.fesa.tools.gedit.IUserCallback;
import research.ch.cern.unicos.core.CoreManager;
import research.ch.cern.unicos.userreport.UABLogger;
import research.ch.cern.unicos.userreport.UserReportGenerator;
import research.ch.cern.unicos.utilities.AbsolutePathBuilder;
import research.ch.cern.unicos.utilities.IInstancesFacade;
import research.ch.cern.unicos.utilities.PathMatchingResourceLoader;
import research.ch.cern.unicos.utilities.XMLConfigMapper;
import research.ch.cern.unicos.utilities.XMLInstancesFacade;

/**
 * The base class of a generation plug-in: its editor, its access to the current application and its
 * user report helpers.
 */
public abstract class AGenerationPlugin implements IPlugin {

    private static final String SPECS_PARAMETER = "GeneralData:InstancesConfigurationFileName";

    private IGeneralEditor generalEditor;

    /**
     * Returns the plug-in id.
     *
     * @return the id
     */
    @Override
    public abstract String getId();

    /**
     * Runs the plug-in's generation.
     *
     * @throws GenerationException if the generation fails
     */
    protected abstract void generate() throws GenerationException;

    /**
     * Runs the plug-in's semantic rules.
     *
     * @return true if they were run
     */
    public abstract boolean executeSemanticRules();

    /**
     * Initializes the plug-in before a generation (the stand-in has no licence or compatibility check).
     *
     * @param checkCompatibility whether the compatibility would be checked
     * @throws GenerationException never here; subclasses may throw
     */
    protected void initialize(boolean checkCompatibility) throws GenerationException {
        // Nothing to check in the stand-in.
    }

    /**
     * Creates the editor over the current application file and registers the file-loaded callback.
     */
    protected void initializeGeneralEditor() {
        XMLConfigMapper config = getXMLConfig();
        GeneralEditor editor = new GeneralEditor(config == null ? null : config.getConfigResource());
        generalEditor = editor;
        editor.setFileLoadedCallback(getFileLoadedUserAction());
    }

    /**
     * Fills the editor's toolbar (the host adds nothing).
     */
    protected void setEditorToolbar() {
        // The host has no toolbar actions of its own.
    }

    /**
     * Fills the editor's menu bar (the host adds nothing).
     */
    protected void setEditorMenubar() {
        // The host has no menu actions of its own.
    }

    /**
     * Adds an action to the editor's toolbar.
     *
     * @param a the action
     */
    protected void addToolbarAction(AGenerateAction a) {
        editor().addToolbarAction(a);
    }

    /**
     * Adds an action to a menu of the editor.
     *
     * @param a the action
     * @param menuName the menu name
     */
    protected void addMenuAction(AGenerateAction a, String menuName) {
        editor().addMenuAction(a, menuName);
    }

    /**
     * Returns the action run after the user loaded a file in the editor.
     *
     * @return the action, null by default
     */
    protected IUserCallback getFileLoadedUserAction() {
        return null;
    }

    /**
     * Writes the generation information in the application file (nothing by default).
     */
    protected void updateGenerationInfo() {
        // Nothing by default.
    }

    /**
     * Returns the plug-in's editor.
     *
     * @return the editor, null before initializeGeneralEditor
     */
    public IGeneralEditor getGeneralEditor() {
        return generalEditor;
    }

    /**
     * Returns the current application's configuration mapper.
     *
     * @return the mapper
     */
    protected XMLConfigMapper getXMLConfig() {
        return CoreManager.getITechnicalParameters().getXMLConfigMapper();
    }

    /**
     * Reads the current application's specs file afresh.
     *
     * @return the device instances
     * @throws GenerationException if the specs file is unset, missing or unreadable
     */
    protected IInstancesFacade getUnicosProject() throws GenerationException {
        String path = AbsolutePathBuilder.getApplicationPathParameter(SPECS_PARAMETER);
        String hint = "Check the application parameter " + SPECS_PARAMETER + " in UnicosApplication.xml";
        if (path == null || path.isEmpty()) {
            throw new GenerationException("The specs file is not set", hint);
        }
        File specs = new File(path);
        if (!specs.isFile()) {
            throw new GenerationException("The specs file doesn't exist: " + path, hint);
        }
        try {
            return new XMLInstancesFacade(specs);
        } catch (IOException e) {
            throw new GenerationException("The specs file can't be read: " + e.getMessage(), hint);
        }
    }

    /**
     * Returns the plug-in's version: the GeneralData:Version value of its packaged configuration block
     * {@code classpath:<id>/config/config.xml}.
     *
     * @return the version, or null if the block or the value is missing (logged SEVERE)
     */
    public String getVersionId() {
        String location = "classpath:" + getId() + "/config/config.xml";
        Resource resource = PathMatchingResourceLoader.loadResource(location);
        if (resource == null) {
            writeErrorInUABLog("The plug-in configuration " + location + " doesn't exist");
            return null;
        }
        try (InputStream in = resource.getInputStream()) {
            Element block = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
            Element version = childNamed(childNamed(block, "GeneralData"), "Version");
            Element value = firstChild(version, "value");
            if (value == null) {
                writeErrorInUABLog("The plug-in configuration " + location + " has no GeneralData:Version value");
                return null;
            }
            return value.getTextContent().trim();
        } catch (IOException | SAXException | ParserConfigurationException e) {
            writeErrorInUABLog("The plug-in configuration " + location + " can't be read: " + e.getMessage());
            return null;
        }
    }

    /**
     * Writes an information message in the user report.
     *
     * @param message the message
     */
    protected void writeInfoInUABLog(String message) {
        UABLogger.getLogger().log(Level.INFO, message, UserReportGenerator.type.PROGRAM);
    }

    /**
     * Writes an error message in the user report.
     *
     * @param message the message
     */
    protected void writeErrorInUABLog(String message) {
        UABLogger.getLogger().log(Level.SEVERE, message, UserReportGenerator.type.PROGRAM);
    }

    /**
     * Writes a configuration message (e.g. a hint) in the user report.
     *
     * @param message the message
     */
    protected void writeConfigInUABLog(String message) {
        UABLogger.getLogger().log(Level.CONFIG, message, UserReportGenerator.type.PROGRAM);
    }

    /**
     * Writes an error message followed by a stack trace in the user report.
     *
     * @param message the message
     * @param t the throwable whose stack trace is written
     */
    protected void writeErrorWithStackTrace(String message, Throwable t) {
        StringWriter trace = new StringWriter();
        if (t != null) {
            t.printStackTrace(new PrintWriter(trace));
        }
        UABLogger.getLogger().log(Level.SEVERE, message + System.lineSeparator() + trace, UserReportGenerator.type.PROGRAM);
    }

    /**
     * Reports the progress of the running generation (FINE in the user report).
     *
     * @param percentage the progress, 0 to 100
     */
    protected void setGenerationPercentage(double percentage) {
        UABLogger.getLogger().log(Level.FINE, "Generation progress: " + percentage + "%", UserReportGenerator.type.PROGRAM);
    }

    private GeneralEditor editor() {
        if (generalEditor == null) {
            initializeGeneralEditor();
        }
        return (GeneralEditor) generalEditor;
    }

    private static Element childNamed(Element parent, String name) {
        if (parent == null) {
            return null;
        }
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                Element nameElement = firstChild((Element) n, "name");
                if (nameElement != null && name.equals(nameElement.getTextContent().trim())) {
                    return (Element) n;
                }
            }
        }
        return null;
    }

    private static Element firstChild(Element parent, String tag) {
        if (parent == null) {
            return null;
        }
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && tag.equals(n.getNodeName())) {
                return (Element) n;
            }
        }
        return null;
    }
}
