/* Stand-in for UAB: the mapper over UnicosApplication.xml. Written for the ExtendedConfigGenerator plug-in from its calls; not UAB's code. */
package research.ch.cern.unicos.utilities;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import research.ch.cern.unicos.core.CoreManager;
import research.ch.cern.unicos.utilities.plc.PLCParameter;
import research.ch.cern.unicos.utilities.plc.SchneiderPLC;
import research.ch.cern.unicos.utilities.plc.SiemensPLC;
import research.ch.cern.unicos.utilities.xml.XMLTransform;

/**
 * Reads and writes the application configuration file (UnicosApplication.xml). Groups and leaves are
 * elements with a {@code name} child; a leaf's text is in its {@code value} child. Parameters are found by
 * colon paths ({@code A:B:C}) below TechnicalData or ApplicationData.
 */
public class XMLConfigMapper {

    private static final Logger LOGGER = Logger.getLogger(XMLConfigMapper.class.getName());

    private static final String TECHNICAL_DATA = "TechnicalData";

    private static final String APPLICATION_DATA = "ApplicationData";

    private static final String PLUGINS_LIST = "PluginsList";

    private static final String NAME = "name";

    private static final String VALUE = "value";

    /** The last step of an absolute XPath: "/anything[name='X']". */
    private static final Pattern LAST_STEP = Pattern.compile("^(.+)/[^/\\[]+\\[\\s*name\\s*=\\s*'([^']*)'\\s*\\]$");

    private final Resource configResource;

    private final Document document;

    /**
     * Signals that a plug-in configuration block couldn't be added to the application file.
     */
    public static class CouldNotAddPluginConfigException extends Exception {

        private static final long serialVersionUID = 1L;

        /**
         * Creates the exception.
         *
         * @param message what went wrong
         * @param cause the cause (may be null)
         */
        public CouldNotAddPluginConfigException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    private XMLConfigMapper(Resource configResource, Document document) {
        this.configResource = configResource;
        this.document = document;
    }

    /**
     * Reads the configuration file again and makes the fresh mapper the current one.
     *
     * @param r the configuration file
     * @return the fresh mapper
     * @throws IllegalArgumentException if the file can't be read or parsed
     */
    public static XMLConfigMapper getFreshXMLConfig(Resource r) {
        Resource resource = r;
        Document doc;
        try {
            if (r.isFile()) {
                File file = r.getFile().getAbsoluteFile();
                resource = new FileSystemResource(file);
                doc = parse(file);
            } else {
                try (InputStream in = r.getInputStream()) {
                    doc = newBuilder().parse(in);
                }
            }
        } catch (IOException | SAXException | ParserConfigurationException e) {
            String message = "The application configuration file can't be read: " + r.getDescription() + ": " + e.getMessage();
            LOGGER.log(Level.SEVERE, message, e);
            throw new IllegalArgumentException(message, e);
        }
        XMLConfigMapper mapper = new XMLConfigMapper(resource, doc);
        CoreManager.getITechnicalParameters().setXMLConfigMapper(mapper);
        return mapper;
    }

    /**
     * Returns the configuration file.
     *
     * @return the file's resource (a FileSystemResource when read from a file)
     */
    public Resource getConfigResource() {
        return configResource;
    }

    /**
     * Tells whether TechnicalData/PluginsList has a block for the plug-in.
     *
     * @param pluginId the plug-in id
     * @return true if the block exists
     */
    public boolean doesPluginConfigExist(String pluginId) {
        Element pluginsList = childNamed(section(TECHNICAL_DATA), PLUGINS_LIST);
        return childNamed(pluginsList, pluginId) != null;
    }

    /**
     * Imports a plug-in configuration block under TechnicalData/PluginsList (replacing an older block of
     * that plug-in), then saves the file.
     *
     * @param pluginId the plug-in id, which must be the block's name
     * @param configXmlPath the file holding the block as its root element
     * @throws CouldNotAddPluginConfigException if the block can't be read or the file can't be saved
     */
    public void addPluginConfig(String pluginId, String configXmlPath) throws CouldNotAddPluginConfigException {
        Element block;
        try {
            block = parse(new File(configXmlPath)).getDocumentElement();
        } catch (IOException | SAXException | ParserConfigurationException e) {
            throw new CouldNotAddPluginConfigException("The plug-in configuration can't be read: " + configXmlPath + ": " + e.getMessage(), e);
        }
        String blockName = nameOf(block);
        if (!pluginId.equals(blockName)) {
            throw new CouldNotAddPluginConfigException("The configuration block in " + configXmlPath + " is named '" + blockName
                    + "', not '" + pluginId + "'", null);
        }
        Element technicalData = section(TECHNICAL_DATA);
        if (technicalData == null) {
            technicalData = appendGroup(document.getDocumentElement(), TECHNICAL_DATA);
        }
        Element pluginsList = childNamed(technicalData, PLUGINS_LIST);
        if (pluginsList == null) {
            pluginsList = appendGroup(technicalData, PLUGINS_LIST);
        }
        Element old = childNamed(pluginsList, pluginId);
        if (old != null) {
            pluginsList.removeChild(old);
        }
        pluginsList.appendChild(document.importNode(block, true));
        try {
            write();
        } catch (IOException | TransformerException e) {
            throw new CouldNotAddPluginConfigException("The application file can't be saved: " + e.getMessage(), e);
        }
    }

    /**
     * Tells whether a technical parameter (group or leaf) exists.
     *
     * @param path the colon path below TechnicalData or TechnicalData/PluginsList
     * @return true if it exists
     */
    public boolean doesTechnicalParameterExist(String path) {
        return technicalNode(path) != null;
    }

    /**
     * Returns a technical parameter's value.
     *
     * @param path the colon path below TechnicalData or TechnicalData/PluginsList
     * @return the trimmed value, or null if the node or its value is missing
     */
    public String getTechnicalParameter(String path) {
        return valueOf(technicalNode(path));
    }

    /**
     * Returns the names of a technical group's children.
     *
     * @param path the colon path below TechnicalData or TechnicalData/PluginsList
     * @return the child names in document order, empty if the node is missing
     */
    public List<String> getTechnicalParameterStringList(String path) {
        Element node = technicalNode(path);
        if (node == null) {
            return new ArrayList<String>();
        }
        List<String> names = new ArrayList<String>();
        for (Element child : childElements(node)) {
            String name = nameOf(child);
            if (name != null) {
                names.add(name);
            }
        }
        return names;
    }

    /**
     * Returns an application parameter's value.
     *
     * @param path the colon path below ApplicationData
     * @return the trimmed value, or null if the node or its value is missing
     */
    public String getApplicationParameter(String path) {
        return valueOf(resolve(section(APPLICATION_DATA), path));
    }

    /**
     * Returns a configInfo parameter.
     *
     * @param name the element name below /parameters/configInfo
     * @return its trimmed text, or null if missing
     */
    public String getConfigInfoParameter(String name) {
        Element configInfo = firstChildElement(document.getDocumentElement(), "configInfo");
        Element node = firstChildElement(configInfo, name);
        return node == null ? null : node.getTextContent().trim();
    }

    /**
     * Sets a leaf's value; the leaf is created when only its parent exists.
     *
     * @param xpath the absolute XPath of the node, ending with a step like {@code /*[name='X']}
     * @param value the value, written as {@code String.valueOf(value)}
     */
    public void setNodeValue(String xpath, Object value) {
        String text = String.valueOf(value);
        try {
            Node node = evaluate(xpath);
            if (node instanceof Element) {
                setValue((Element) node, text);
                return;
            }
            Matcher matcher = LAST_STEP.matcher(xpath.trim());
            if (!matcher.matches()) {
                LOGGER.log(Level.FINE, "The node {0} doesn''t exist and can''t be created", xpath);
                return;
            }
            Node parent = evaluate(matcher.group(1));
            if (!(parent instanceof Element)) {
                LOGGER.log(Level.FINE, "The parent of the node {0} doesn''t exist: nothing is set", xpath);
                return;
            }
            Element parameter = document.createElement("parameter");
            appendText(parameter, NAME, matcher.group(2));
            appendText(parameter, VALUE, text);
            parent.appendChild(parameter);
        } catch (XPathExpressionException e) {
            LOGGER.log(Level.WARNING, "Invalid XPath expression: " + xpath, e);
        }
    }

    /**
     * Writes the document back to its file (indented, UTF-8); failures are logged.
     */
    public void saveXML() {
        try {
            write();
        } catch (IOException | TransformerException e) {
            LOGGER.log(Level.SEVERE, "The application file can't be saved: " + e.getMessage(), e);
        }
    }

    /**
     * Returns the PLC declarations of ApplicationData/PLCDeclarations; the object's class simple name is
     * the PLC type (the element's tag). Unknown types are skipped with a warning.
     *
     * @return one object per declared PLC, in document order
     */
    public List<Object> getPLCDeclarations() {
        Element declarations = resolve(section(APPLICATION_DATA), "PLCDeclarations");
        if (declarations == null) {
            return new ArrayList<Object>();
        }
        List<Object> plcs = new ArrayList<Object>();
        for (Element child : childElements(declarations)) {
            String tag = child.getTagName();
            if (NAME.equals(tag)) {
                continue;
            }
            String name = nameOf(child);
            Element plcNameLeaf = childNamed(child, "PLCName");
            PLCParameter plcName = plcNameLeaf == null ? null : new PLCParameter(valueOf(plcNameLeaf));
            if ("SiemensPLC".equals(tag)) {
                plcs.add(new SiemensPLC(name, plcName));
            } else if ("SchneiderPLC".equals(tag)) {
                plcs.add(new SchneiderPLC(name, plcName));
            } else {
                LOGGER.log(Level.WARNING, "Unknown PLC type ''{0}'' in the PLC declarations: skipped", tag);
            }
        }
        return plcs;
    }

    // ---------------------------------------------------------------- private helpers

    private void write() throws IOException, TransformerException {
        File file = configResource.getFile();
        new XMLTransform().transform(document, file);
    }

    private Node evaluate(String xpath) throws XPathExpressionException {
        return (Node) XPathFactory.newInstance().newXPath().evaluate(xpath, document, XPathConstants.NODE);
    }

    private Element technicalNode(String path) {
        Element technicalData = section(TECHNICAL_DATA);
        Element node = resolve(technicalData, path);
        if (node == null) {
            node = resolve(childNamed(technicalData, PLUGINS_LIST), path);
        }
        return node;
    }

    private Element section(String name) {
        return childNamed(document.getDocumentElement(), name);
    }

    /** Follows a colon path from a node, one named child per step. */
    private static Element resolve(Element start, String path) {
        if (start == null || path == null) {
            return null;
        }
        Element node = start;
        for (String step : path.split(":")) {
            if (step.isEmpty()) {
                continue;
            }
            node = childNamed(node, step);
            if (node == null) {
                return null;
            }
        }
        return node;
    }

    /** The child element whose {@code name} child is the given name. */
    private static Element childNamed(Element parent, String name) {
        if (parent == null) {
            return null;
        }
        for (Element child : childElements(parent)) {
            if (name.equals(nameOf(child))) {
                return child;
            }
        }
        return null;
    }

    private static String nameOf(Element element) {
        Element name = firstChildElement(element, NAME);
        return name == null ? null : name.getTextContent().trim();
    }

    private static String valueOf(Element element) {
        Element value = firstChildElement(element, VALUE);
        return value == null ? null : value.getTextContent().trim();
    }

    private static Element firstChildElement(Element parent, String tag) {
        if (parent == null) {
            return null;
        }
        for (Element child : childElements(parent)) {
            if (tag.equals(child.getTagName())) {
                return child;
            }
        }
        return null;
    }

    private static List<Element> childElements(Element parent) {
        if (parent == null) {
            return Collections.emptyList();
        }
        List<Element> children = new ArrayList<Element>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                children.add((Element) n);
            }
        }
        return children;
    }

    private void setValue(Element node, String text) {
        Element value = firstChildElement(node, VALUE);
        if (value == null) {
            appendText(node, VALUE, text);
        } else {
            value.setTextContent(text);
        }
    }

    private Element appendGroup(Element parent, String name) {
        Element group = document.createElement("parameterList");
        appendText(group, NAME, name);
        parent.appendChild(group);
        return group;
    }

    private void appendText(Element parent, String tag, String text) {
        Element element = document.createElement(tag);
        element.setTextContent(text);
        parent.appendChild(element);
    }

    private static Document parse(File file) throws IOException, SAXException, ParserConfigurationException {
        return newBuilder().parse(file);
    }

    private static DocumentBuilder newBuilder() throws ParserConfigurationException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(false);
        return factory.newDocumentBuilder();
    }
}
