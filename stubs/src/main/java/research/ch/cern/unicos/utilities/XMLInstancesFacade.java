/* Stand-in for UAB: the device instances read from the specs file. Written for the ExtendedConfigGenerator plug-in from its calls; not UAB's code. */
package research.ch.cern.unicos.utilities;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * The device instances of a specs file ({@code <specs><deviceType name=".."><instance><attribute name="..">}).
 */
public class XMLInstancesFacade implements IInstancesFacade {

    /** The attribute holding an instance's name. */
    static final String NAME_FIELD = "DeviceIdentification:Name";

    private static final String EXPERT_NAME_FIELD = "DeviceIdentification:Expert Name";

    private static final String DESCRIPTION_FIELD = "DeviceDocumentation:Description";

    /** A condition {@code '#Field#'=value}. */
    private static final Pattern CONDITION = Pattern.compile("^\\s*'?#(.+?)#'?\\s*=\\s*(.*?)\\s*$");

    private static final Logger LOGGER = Logger.getLogger(XMLInstancesFacade.class.getName());

    private final String specsPath;

    private final Map<String, XMLDeviceType> deviceTypes = new LinkedHashMap<String, XMLDeviceType>();

    /**
     * Reads a specs file.
     *
     * @param specsFile the specs file
     * @throws IOException if the file can't be read or parsed
     */
    public XMLInstancesFacade(File specsFile) throws IOException {
        this.specsPath = specsFile.getAbsolutePath();
        Document doc;
        try {
            doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(specsFile);
        } catch (SAXException | ParserConfigurationException e) {
            throw new IOException("The specs file can't be parsed: " + specsPath + ": " + e.getMessage(), e);
        }
        for (Element typeElement : children(doc.getDocumentElement(), "deviceType")) {
            String typeName = typeElement.getAttribute("name").trim();
            XMLDeviceType type = deviceTypes.get(typeName);
            if (type == null) {
                type = new XMLDeviceType(typeName);
                deviceTypes.put(typeName, type);
            }
            for (Element instanceElement : children(typeElement, "instance")) {
                Map<String, String> attributes = new LinkedHashMap<String, String>();
                for (Element attribute : children(instanceElement, "attribute")) {
                    String name = attribute.getAttribute("name").trim();
                    if (!attributes.containsKey(name)) {
                        attributes.put(name, attribute.getTextContent().trim());
                    }
                }
                type.addInstance(new XMLDeviceInstance(type, type.getAllDeviceTypeInstances().size() + 1, attributes));
            }
        }
    }

    @Override
    public String getSpecsPath() {
        return specsPath;
    }

    @Override
    public String getInstanceNameField() {
        return NAME_FIELD;
    }

    @Override
    public String getInstanceDescriptionField() {
        return DESCRIPTION_FIELD;
    }

    @Override
    public IDeviceType getDeviceType(String name) {
        return deviceTypes.get(name);
    }

    @Override
    public IDeviceInstance findInstanceByName(String name) {
        for (XMLDeviceType type : deviceTypes.values()) {
            IDeviceInstance instance = find(type, name, false);
            if (instance != null) {
                return instance;
            }
        }
        return null;
    }

    @Override
    public IDeviceInstance findInstanceByNameOrExpertName(String name, String deviceTypeName) {
        XMLDeviceType first = deviceTypes.get(deviceTypeName);
        IDeviceInstance instance = find(first, name, true);
        if (instance != null) {
            return instance;
        }
        for (XMLDeviceType type : deviceTypes.values()) {
            if (type != first) {
                instance = find(type, name, true);
                if (instance != null) {
                    return instance;
                }
            }
        }
        return null;
    }

    @Override
    public List<IDeviceInstance> findMatchingInstances(String deviceTypeName, String condition) {
        List<IDeviceInstance> matches = new ArrayList<IDeviceInstance>();
        Matcher matcher = CONDITION.matcher(condition == null ? "" : condition);
        if (!matcher.matches()) {
            LOGGER.log(Level.WARNING, "Unsupported instances condition: {0}", condition);
            return matches;
        }
        String field = matcher.group(1);
        String value = unquote(matcher.group(2));
        XMLDeviceType type = deviceTypes.get(deviceTypeName);
        if (type == null) {
            return matches;
        }
        for (IDeviceInstance instance : type.getAllDeviceTypeInstances()) {
            if (instance.doesSpecificationAttributeExist(field) && instance.getAttributeData(field).equals(value)) {
                matches.add(instance);
            }
        }
        return matches;
    }

    private static IDeviceInstance find(XMLDeviceType type, String name, boolean orExpertName) {
        if (type == null || name == null || name.isEmpty()) {
            return null;
        }
        for (IDeviceInstance instance : type.getAllDeviceTypeInstances()) {
            if (name.equals(instance.getAttributeData(NAME_FIELD))
                    || (orExpertName && instance.doesSpecificationAttributeExist(EXPERT_NAME_FIELD)
                            && name.equals(instance.getAttributeData(EXPERT_NAME_FIELD)))) {
                return instance;
            }
        }
        return null;
    }

    private static String unquote(String value) {
        if (value.length() >= 2) {
            char first = value.charAt(0);
            char last = value.charAt(value.length() - 1);
            if ((first == '\'' || first == '"') && first == last) {
                return value.substring(1, value.length() - 1);
            }
        }
        return value;
    }

    private static List<Element> children(Element parent, String tag) {
        List<Element> children = new ArrayList<Element>();
        if (parent == null) {
            return children;
        }
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && tag.equals(n.getNodeName())) {
                children.add((Element) n);
            }
        }
        return children;
    }
}
