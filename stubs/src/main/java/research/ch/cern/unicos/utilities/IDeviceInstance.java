/* Stand-in for UAB: a device instance of the specs file. Written for the ExtendedConfigGenerator plug-in from its calls; not UAB's code. */
package research.ch.cern.unicos.utilities;

/**
 * A device instance of the specs file.
 */
public interface IDeviceInstance {

    /**
     * Returns an attribute's value.
     *
     * @param field the attribute name, e.g. "DeviceIdentification:Name"
     * @return the trimmed value, "" when the attribute is absent
     */
    String getAttributeData(String field);

    /**
     * Tells whether the instance has an attribute.
     *
     * @param field the attribute name
     * @return true if present
     */
    boolean doesSpecificationAttributeExist(String field);

    /**
     * Returns the instance's device type.
     *
     * @return the type
     */
    IDeviceType getDeviceType();

    /**
     * Returns the instance's device type name.
     *
     * @return the type name
     */
    String getDeviceTypeName();

    /**
     * Returns the instance number.
     *
     * @return the 1-based position of the instance within its type
     */
    int getInstanceNumber();
}
