/* Stand-in for UAB: a device type of the specs file. Written for the ExtendedConfigGenerator plug-in from its calls; not UAB's code. */
package research.ch.cern.unicos.utilities;

import java.util.List;

/**
 * A device type of the specs file with its instances.
 */
public interface IDeviceType {

    /**
     * Returns the type name.
     *
     * @return the name
     */
    String getDeviceTypeName();

    /**
     * Returns the type's instances.
     *
     * @return the instances in specs order
     */
    List<IDeviceInstance> getAllDeviceTypeInstances();
}
