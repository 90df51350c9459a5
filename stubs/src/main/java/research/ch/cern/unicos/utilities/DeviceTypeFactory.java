/* Stand-in for UAB: the device type definitions read from the application's definitions file. Written for the ExtendedConfigGenerator plug-in from its calls; not UAB's code. */
package research.ch.cern.unicos.utilities;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import research.ch.cern.unicos.core.CoreManager;
import research.ch.cern.unicos.plugins.pvssicg.unicosmetamodel.AttributeFamilyType;
import research.ch.cern.unicos.plugins.pvssicg.unicosmetamodel.AttributeType;

/**
 * The device type definitions of the current application, read from the file named by its
 * {@code GeneralData:DeviceTypeDefinitionsFileName} parameter
 * ({@code <deviceTypes><deviceType name=".."><attributeFamily name=".."><attribute name=".." .../>}).
 */
public class DeviceTypeFactory extends BaseDeviceTypeFactory implements IDeviceTypeFactory {

    private static final String DEFINITIONS_PARAMETER = "GeneralData:DeviceTypeDefinitionsFileName";

    private static DeviceTypeFactory instance;

    private static XMLConfigMapper instanceConfig;

    private static long instanceLastModified;

    private final String path;

    private final Map<String, IUNICOSMetaModel> deviceTypes = new LinkedHashMap<String, IUNICOSMetaModel>();

    private DeviceTypeFactory(File file) throws IOException, SAXException, ParserConfigurationException {
        this.path = file.getAbsolutePath();
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
        for (Element typeElement : children(doc.getDocumentElement(), "deviceType")) {
            List<AttributeFamilyType> families = new ArrayList<AttributeFamilyType>();
            for (Element familyElement : children(typeElement, "attributeFamily")) {
                List<AttributeType> attributes = new ArrayList<AttributeType>();
                for (Element attribute : children(familyElement, "attribute")) {
                    String primitiveType = attribute.hasAttribute("primitiveType") ? attribute.getAttribute("primitiveType").trim() : null;
                    Boolean communicated = attribute.hasAttribute("isCommunicated")
                            ? Boolean.valueOf(attribute.getAttribute("isCommunicated").trim()) : null;
                    attributes.add(new AttributeType(attribute.getAttribute("name").trim(), primitiveType, communicated));
                }
                families.add(new AttributeFamilyType(familyElement.getAttribute("name").trim(), attributes));
            }
            String name = typeElement.getAttribute("name").trim();
            deviceTypes.put(name, new UNICOSMetaModel(name, families));
        }
    }

    /**
     * Returns the definitions of the current application, read again when the application or the file changed.
     *
     * @return the factory
     * @throws CouldNotGetDeviceTypeFactoryException if no application is loaded, or the file is unset, missing or unreadable
     */
    public static synchronized DeviceTypeFactory getInstance() throws CouldNotGetDeviceTypeFactoryException {
        XMLConfigMapper config = CoreManager.getITechnicalParameters().getXMLConfigMapper();
        if (config == null) {
            throw new CouldNotGetDeviceTypeFactoryException("No application is loaded", null);
        }
        String path = AbsolutePathBuilder.getApplicationPathParameter(DEFINITIONS_PARAMETER);
        if (path == null || path.isEmpty()) {
            throw new CouldNotGetDeviceTypeFactoryException("The application parameter " + DEFINITIONS_PARAMETER + " is not set", null);
        }
        File file = new File(path);
        if (!file.isFile()) {
            throw new CouldNotGetDeviceTypeFactoryException("The device type definitions file doesn't exist: " + path, null);
        }
        if (instance != null && instanceConfig == config && instance.path.equals(file.getAbsolutePath())
                && instanceLastModified == file.lastModified()) {
            return instance;
        }
        try {
            instance = new DeviceTypeFactory(file);
            instanceConfig = config;
            instanceLastModified = file.lastModified();
            return instance;
        } catch (IOException | SAXException | ParserConfigurationException e) {
            instance = null;
            throw new CouldNotGetDeviceTypeFactoryException("The device type definitions file can't be read: " + path + ": " + e.getMessage(), e);
        }
    }

    @Override
    public IUNICOSMetaModel getDeviceType(String name) throws DeviceTypeDefinitionMissingException {
        IUNICOSMetaModel type = deviceTypes.get(name);
        if (type == null) {
            throw new DeviceTypeDefinitionMissingException("No definition of the device type '" + name + "' in " + path);
        }
        return type;
    }

    @Override
    public List<String> getAllDeviceTypeNames() {
        return new ArrayList<String>(deviceTypes.keySet());
    }

    private static List<Element> children(Element parent, String tag) {
        List<Element> children = new ArrayList<Element>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && tag.equals(n.getNodeName())) {
                children.add((Element) n);
            }
        }
        return children;
    }
}
