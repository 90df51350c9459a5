/* Stand-in for UAB: a device type read from the specs file. Written for the ExtendedConfigGenerator plug-in from its calls; not UAB's code. */
package research.ch.cern.unicos.utilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A device type read from a specs file.
 */
public class XMLDeviceType implements IDeviceType {

    private final String name;

    private final List<IDeviceInstance> instances = new ArrayList<IDeviceInstance>();

    /**
     * Creates an empty type.
     *
     * @param name the type name
     */
    public XMLDeviceType(String name) {
        this.name = name;
    }

    /**
     * Adds the next instance of the type.
     *
     * @param instance the instance
     */
    void addInstance(IDeviceInstance instance) {
        instances.add(instance);
    }

    @Override
    public String getDeviceTypeName() {
        return name;
    }

    @Override
    public List<IDeviceInstance> getAllDeviceTypeInstances() {
        return Collections.unmodifiableList(instances);
    }

    @Override
    public String toString() {
        return name;
    }
}
