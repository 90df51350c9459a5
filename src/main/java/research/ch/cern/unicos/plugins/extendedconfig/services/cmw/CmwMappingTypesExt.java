package research.ch.cern.unicos.plugins.extendedconfig.services.cmw;

import research.ch.cern.unicos.plugins.extendedconfig.cmw.cmwmappingtypes.CmwMappingType;
import research.ch.cern.unicos.plugins.extendedconfig.cmw.cmwmappingtypes.CmwMappingTypes;

/**
 * CMW mapping types that give the CMW type of a primitive type of the device type definitions.
 */
public class CmwMappingTypesExt extends CmwMappingTypes {

    /**
     * Gets the CMW type that a primitive type maps to.
     * 
     * @param primitiveType the primitive type, e.g. 'FLOAT32'
     * @return the CMW type, null if the primitive type isn't mapped
     */
    public String getTransformedType(final String primitiveType) {
        for (CmwMappingType mappingType : getCmwMappingType()) {
            if (mappingType.getPrimitiveType().equals(primitiveType)) {
                return mappingType.getCmwType();
            }
        }
        return null;
    }
}
