/* Stand-in for UAB: the upgrade of a plug-in's block in UnicosApplication.xml. Written for the ExtendedConfigGenerator plug-in from its calls; not UAB's code. */
package research.ch.cern.unicos.utilities.upgrade;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.springframework.core.io.Resource;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import research.ch.cern.unicos.utilities.PathMatchingResourceLoader;
import research.ch.cern.unicos.utilities.xml.XMLTransform;

/**
 * Upgrades a plug-in's configuration block in the application file with the groups and leaves of the
 * plug-in's packaged block that it lacks.
 */
public class ConfigFileUpgrade {

    private static final String NAME = "name";

    /**
     * Adds to the application's block of the plug-in every group or leaf of the packaged block
     * ({@code classpath:<pluginId>/config/config.xml}) that it lacks, matched by name at each level;
     * existing values are kept. The block is added whole when the application has none. The file is saved.
     *
     * @param pluginId the plug-in id
     * @param unicosApplicationPath the UnicosApplication.xml path
     * @throws ConfigFileUpgradeException if a file can't be read or the application file can't be saved
     */
    public void upgradePluginConfig(String pluginId, String unicosApplicationPath) throws ConfigFileUpgradeException {
        String location = "classpath:" + pluginId + "/config/config.xml";
        Resource packaged = PathMatchingResourceLoader.loadResource(location);
        if (packaged == null) {
            throw new ConfigFileUpgradeException("The plug-in configuration " + location + " doesn't exist", null);
        }
        File applicationFile = new File(unicosApplicationPath);
        Element packagedBlock;
        Document application;
        try (InputStream in = packaged.getInputStream()) {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            packagedBlock = builder.parse(in).getDocumentElement();
            application = builder.parse(applicationFile);
        } catch (IOException | SAXException | ParserConfigurationException e) {
            throw new ConfigFileUpgradeException("The configuration files can't be read: " + e.getMessage(), e);
        }

        Element root = application.getDocumentElement();
        Element technicalData = childNamed(root, "TechnicalData");
        if (technicalData == null) {
            technicalData = appendGroup(root, "TechnicalData");
        }
        Element pluginsList = childNamed(technicalData, "PluginsList");
        if (pluginsList == null) {
            pluginsList = appendGroup(technicalData, "PluginsList");
        }
        Element block = childNamed(pluginsList, pluginId);
        if (block == null) {
            pluginsList.appendChild(application.importNode(packagedBlock, true));
        } else {
            merge(packagedBlock, block);
        }

        try {
            new XMLTransform().transform(application, applicationFile);
        } catch (TransformerException e) {
            throw new ConfigFileUpgradeException("The application file can't be saved: " + e.getMessage(), e);
        }
    }

    /** Adds to target the named children of source it lacks, recursively. */
    private static void merge(Element source, Element target) {
        for (Element sourceChild : childElements(source)) {
            String name = nameOf(sourceChild);
            if (name == null) {
                continue;
            }
            Element targetChild = childNamed(target, name);
            if (targetChild == null) {
                target.appendChild(target.getOwnerDocument().importNode(sourceChild, true));
            } else {
                merge(sourceChild, targetChild);
            }
        }
    }

    private static Element appendGroup(Element parent, String name) {
        Document doc = parent.getOwnerDocument();
        Element group = doc.createElement("parameterList");
        Element nameElement = doc.createElement(NAME);
        nameElement.setTextContent(name);
        group.appendChild(nameElement);
        parent.appendChild(group);
        return group;
    }

    private static Element childNamed(Element parent, String name) {
        for (Element child : childElements(parent)) {
            if (name.equals(nameOf(child))) {
                return child;
            }
        }
        return null;
    }

    private static String nameOf(Element element) {
        for (Element child : childElements(element)) {
            if (NAME.equals(child.getTagName())) {
                return child.getTextContent().trim();
            }
        }
        return null;
    }

    private static List<Element> childElements(Element parent) {
        List<Element> children = new ArrayList<Element>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                children.add((Element) n);
            }
        }
        return children;
    }
}
