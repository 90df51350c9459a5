/* Stand-in for UAB: the device instances of the specs file. Written for the ExtendedConfigGenerator plug-in from its calls; not UAB's code. */
package research.ch.cern.unicos.utilities;

import java.util.List;

/**
 * The device instances of the application's specs file.
 */
public interface IInstancesFacade {

    /**
     * Returns the specs file path.
     *
     * @return the absolute path
     */
    String getSpecsPath();

    /**
     * Returns the field holding an instance's name.
     *
     * @return "DeviceIdentification:Name"
     */
    String getInstanceNameField();

    /**
     * Returns the field holding an instance's description.
     *
     * @return "DeviceDocumentation:Description"
     */
    String getInstanceDescriptionField();

    /**
     * Returns a device type of the specs.
     *
     * @param name the type name
     * @return the type, or null if the specs has none of that name
     */
    IDeviceType getDeviceType(String name);

    /**
     * Finds an instance of any type by name.
     *
     * @param name the instance name
     * @return the first instance of that name, or null
     */
    IDeviceInstance findInstanceByName(String name);

    /**
     * Finds an instance by name or expert name, first in the given type, then in all types.
     *
     * @param name the name or expert name
     * @param deviceTypeName the type looked in first
     * @return the instance (possibly of another type), or null
     */
    IDeviceInstance findInstanceByNameOrExpertName(String name, String deviceTypeName);

    /**
     * Returns the instances of a type matching a condition {@code '#Field#'=value}.
     *
     * @param deviceTypeName the type name
     * @param condition the condition; quotes around the value are optional
     * @return the matching instances, in order (empty if none)
     */
    List<IDeviceInstance> findMatchingInstances(String deviceTypeName, String condition);
}
