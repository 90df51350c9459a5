/* Stand-in for UAB: a device instance read from the specs file. Written for the ExtendedConfigGenerator plug-in from its calls; not UAB's code. */
package research.ch.cern.unicos.utilities;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A device instance read from a specs file.
 */
public class XMLDeviceInstance implements IDeviceInstance {

    private final IDeviceType deviceType;

    private final int instanceNumber;

    private final Map<String, String> attributes;

    /**
     * Creates the instance.
     *
     * @param deviceType its type
     * @param instanceNumber its 1-based position within the type
     * @param attributes its attributes by name
     */
    public XMLDeviceInstance(IDeviceType deviceType, int instanceNumber, Map<String, String> attributes) {
        this.deviceType = deviceType;
        this.instanceNumber = instanceNumber;
        this.attributes = Collections.unmodifiableMap(new LinkedHashMap<String, String>(attributes));
    }

    @Override
    public String getAttributeData(String field) {
        String value = attributes.get(field);
        return value == null ? "" : value;
    }

    @Override
    public boolean doesSpecificationAttributeExist(String field) {
        return attributes.containsKey(field);
    }

    @Override
    public IDeviceType getDeviceType() {
        return deviceType;
    }

    @Override
    public String getDeviceTypeName() {
        return deviceType.getDeviceTypeName();
    }

    @Override
    public int getInstanceNumber() {
        return instanceNumber;
    }

    @Override
    public String toString() {
        return getDeviceTypeName() + " #" + instanceNumber + " " + getAttributeData(XMLInstancesFacade.NAME_FIELD);
    }
}
