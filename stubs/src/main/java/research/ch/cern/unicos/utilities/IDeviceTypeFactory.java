/* Stand-in for UAB: the device type definitions. Written for the ExtendedConfigGenerator plug-in from its calls; not UAB's code. */
package research.ch.cern.unicos.utilities;

import java.util.List;

/**
 * Gives the device type definitions of the application.
 */
public interface IDeviceTypeFactory {

    /**
     * Returns a device type definition.
     *
     * @param name the type name
     * @return the definition
     * @throws BaseDeviceTypeFactory.DeviceTypeDefinitionMissingException if the type isn't defined
     */
    IUNICOSMetaModel getDeviceType(String name) throws BaseDeviceTypeFactory.DeviceTypeDefinitionMissingException;

    /**
     * Returns the names of all defined types.
     *
     * @return the names in definition order
     */
    List<String> getAllDeviceTypeNames();
}
