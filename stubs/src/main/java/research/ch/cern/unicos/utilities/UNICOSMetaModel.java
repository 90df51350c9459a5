/* Stand-in for UAB: a device type definition read from the definitions file. Written for the ExtendedConfigGenerator plug-in from its calls; not UAB's code. */
package research.ch.cern.unicos.utilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import research.ch.cern.unicos.plugins.pvssicg.unicosmetamodel.AttributeFamilyType;
import research.ch.cern.unicos.plugins.pvssicg.unicosmetamodel.AttributeType;

/**
 * A device type definition read from the device type definitions file.
 */
public class UNICOSMetaModel implements IUNICOSMetaModel {

    private final String deviceTypeName;

    private final List<AttributeFamilyType> families;

    /**
     * Creates the definition.
     *
     * @param deviceTypeName the type name
     * @param families its attribute families
     */
    public UNICOSMetaModel(String deviceTypeName, List<AttributeFamilyType> families) {
        this.deviceTypeName = deviceTypeName;
        this.families = Collections.unmodifiableList(new ArrayList<AttributeFamilyType>(families));
    }

    /**
     * Returns the type name.
     *
     * @return the name
     */
    public String getDeviceTypeName() {
        return deviceTypeName;
    }

    @Override
    public boolean doesAttributeExist(String path) {
        if (path == null) {
            return false;
        }
        String trimmed = path.startsWith(".") ? path.substring(1) : path;
        int dot = trimmed.indexOf('.');
        if (dot < 0) {
            return false;
        }
        String familyName = trimmed.substring(0, dot);
        String attributeName = trimmed.substring(dot + 1);
        for (AttributeFamilyType family : families) {
            if (family.getAttributeFamilyName().equals(familyName)) {
                for (AttributeType attribute : family.getAttribute()) {
                    if (attribute.getAttributeName().equals(attributeName)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public List<AttributeFamilyType> getAttributeFamily() {
        return families;
    }
}
