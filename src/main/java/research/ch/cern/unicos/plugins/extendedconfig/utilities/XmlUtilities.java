package research.ch.cern.unicos.plugins.extendedconfig.utilities;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import research.ch.cern.unicos.userreport.UABLogger;
import research.ch.cern.unicos.userreport.UserReportGenerator;

/**
 * DOM helpers shared by the services: parsing, reading and writing the text of elements, removing duplicated items.
 */
public final class XmlUtilities {

    private static XmlUtilities instance;

    private final DocumentBuilder documentBuilder;

    private static final UABLogger UABLOGGER = UABLogger.getLogger();

    private static final Logger LOGGER = Logger.getLogger(XmlUtilities.class.getName());

    private XmlUtilities() throws ParserConfigurationException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        documentBuilder = factory.newDocumentBuilder();
    }

    /**
     * Gets the XmlUtilities singleton.
     *
     * @return the XmlUtilities instance
     * @throws ParserConfigurationException if no XML parser can be created
     */
    public static synchronized XmlUtilities getInstance() throws ParserConfigurationException {
        if (instance == null) {
            instance = new XmlUtilities();
        }
        return instance;
    }

    /**
     * Parses an XML file (namespace aware).
     *
     * @param path the file path
     * @return the document
     * @throws IOException if the file can't be read
     * @throws SAXException if the file isn't well formed
     */
    public synchronized Document parse(String path) throws IOException, SAXException {
        return documentBuilder.parse(new File(path));
    }

    /**
     * @return a new empty document
     */
    public synchronized Document createNewDocument() {
        return documentBuilder.newDocument();
    }

    /**
     * Gets the text of the first element with the given name below the parent.
     *
     * @param parent the parent element
     * @param name the element name
     * @return the text, null if there is no such element
     */
    public String getElementTextValue(Element parent, String name) {
        Node node = parent.getElementsByTagName(name).item(0);
        return node == null ? null : node.getTextContent();
    }

    /**
     * Sets the text of the first element with the given name below the parent, if there is one.
     *
     * @param parent the parent element
     * @param name the element name
     * @param value the new text
     */
    public void setElementTextValue(Element parent, String name, String value) {
        Node node = parent.getElementsByTagName(name).item(0);
        if (node != null) {
            node.setTextContent(value);
        }
    }

    /**
     * Appends a child element holding a text.
     *
     * @param document the document of the parent
     * @param parent the parent element
     * @param name the child name
     * @param value the child text
     */
    public void appendTextElementChild(Document document, Element parent, String name, String value) {
        Element child = document.createElement(name);
        child.setTextContent(value);
        parent.appendChild(child);
    }

    /**
     * Sets the text of the immediate child with the given name, appending the child when it is missing.
     *
     * @param document the document of the parent
     * @param parent the parent element
     * @param name the child name
     * @param value the child text
     */
    public void appendOrUpdateTextElementChild(Document document, Element parent, String name, String value) {
        Optional<Element> child = getImmediateChild(name, parent);
        if (child.isPresent()) {
            child.get().setTextContent(value);
        } else {
            appendTextElementChild(document, parent, name, value);
        }
    }

    /**
     * Gets the first immediate child element with the given (local) name.
     *
     * @param name the child name
     * @param parent the parent element
     * @return the child, if any
     */
    public Optional<Element> getImmediateChild(String name, Element parent) {
        for (Element child : getChildElements(parent)) {
            if (name.equals(child.getLocalName()) || name.equals(child.getNodeName())) {
                return Optional.of(child);
            }
        }
        return Optional.empty();
    }

    /**
     * Gets the text of the first immediate child element with the given name.
     *
     * @param name the child name
     * @param parent the parent element
     * @return the text, if there is such a child
     */
    public Optional<String> getImmediateChildValue(String name, Element parent) {
        return getImmediateChild(name, parent).map(Node::getTextContent);
    }

    /**
     * Finds, below the root, the first element with the given name and text.
     *
     * @param name the element name
     * @param value the element text
     * @param root the node to search below
     * @return the element, if any
     */
    public Optional<Element> getChildByNameAndValue(String name, String value, Node root) {
        NodeList nodes = ((Element) root).getElementsByTagName(name);
        for (int i = 0; i < nodes.getLength(); i++) {
            if (value.equals(nodes.item(i).getTextContent())) {
                return Optional.of((Element) nodes.item(i));
            }
        }
        return Optional.empty();
    }

    /**
     * Removes the items of the root that are equal to an earlier one. Each item is unmarshalled into the given type,
     * whose equals method tells the duplicates.
     *
     * @param root the root element whose children are the items
     * @param type the JAXB class of the items
     */
    public void removeDuplicatedElements(Element root, Class<?> type) {
        try {
            Unmarshaller unmarshaller = JAXBContext.newInstance(type).createUnmarshaller();
            List<Object> items = new ArrayList<>();
            for (Element child : getChildElements(root)) {
                Object item = unmarshaller.unmarshal(child, type).getValue();
                if (items.contains(item)) {
                    root.removeChild(child);
                    UABLOGGER.log(Level.WARNING, "The duplicated element '" + item + "' has been removed.",
                                  UserReportGenerator.type.DATA);
                } else {
                    items.add(item);
                }
            }
        } catch (JAXBException e) {
            String message = "The duplicated elements can't be looked for: " + e.getMessage();
            UABLOGGER.log(Level.SEVERE, message, UserReportGenerator.type.PROGRAM);
            LOGGER.log(Level.SEVERE, message, e);
        }
    }

    /**
     * Gets the immediate child elements.
     *
     * @param parent the parent element
     * @return its child elements in document order
     */
    public List<Element> getChildElements(Element parent) {
        List<Element> children = new ArrayList<>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                children.add((Element) node);
            }
        }
        return children;
    }
}
