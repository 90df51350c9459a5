/* Stand-in for UAB: an attribute family of a device type definition. Written for the ExtendedConfigGenerator plug-in from its calls; not UAB's code. */
package research.ch.cern.unicos.plugins.pvssicg.unicosmetamodel;

import java.util.ArrayList;
import java.util.List;

/**
 * An attribute family of a device type definition.
 */
public class AttributeFamilyType {

    private final String attributeFamilyName;

    private final List<AttributeType> attributes;

    /**
     * Creates the family.
     *
     * @param attributeFamilyName the family name
     * @param attributes its attributes
     */
    public AttributeFamilyType(String attributeFamilyName, List<AttributeType> attributes) {
        this.attributeFamilyName = attributeFamilyName;
        this.attributes = new ArrayList<AttributeType>(attributes);
    }

    /**
     * Returns the family name.
     *
     * @return the name
     */
    public String getAttributeFamilyName() {
        return attributeFamilyName;
    }

    /**
     * Returns the family's attributes.
     *
     * @return the attributes in definition order
     */
    public List<AttributeType> getAttribute() {
        return attributes;
    }
}
