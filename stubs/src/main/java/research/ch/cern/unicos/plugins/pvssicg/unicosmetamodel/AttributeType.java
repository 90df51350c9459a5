/* Stand-in for UAB: an attribute of a device type definition. Written for the ExtendedConfigGenerator plug-in from its calls; not UAB's code. */
package research.ch.cern.unicos.plugins.pvssicg.unicosmetamodel;

/**
 * An attribute of a device type definition.
 */
public class AttributeType {

    private final String attributeName;

    private final String primitiveType;

    private final Boolean isCommunicated;

    /**
     * Creates the attribute.
     *
     * @param attributeName the attribute name
     * @param primitiveType its primitive type (e.g. FLOAT32), may be null
     * @param isCommunicated whether it is communicated, null when not given
     */
    public AttributeType(String attributeName, String primitiveType, Boolean isCommunicated) {
        this.attributeName = attributeName;
        this.primitiveType = primitiveType;
        this.isCommunicated = isCommunicated;
    }

    /**
     * Returns the attribute name.
     *
     * @return the name
     */
    public String getAttributeName() {
        return attributeName;
    }

    /**
     * Returns the primitive type.
     *
     * @return the type, or null if not given
     */
    public String getPrimitiveType() {
        return primitiveType;
    }

    /**
     * Tells whether the attribute is communicated.
     *
     * @return the flag, or null when not given
     */
    public Boolean getIsCommunicated() {
        return isCommunicated;
    }
}
