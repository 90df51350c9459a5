/* Stand-in for UAB: a device type definition. Written for the ExtendedConfigGenerator plug-in from its calls; not UAB's code. */
package research.ch.cern.unicos.utilities;

import java.util.List;

import research.ch.cern.unicos.plugins.pvssicg.unicosmetamodel.AttributeFamilyType;

/**
 * The definition of a device type: its attribute families.
 */
public interface IUNICOSMetaModel {

    /**
     * Tells whether the type defines an attribute.
     *
     * @param path the attribute path {@code .Family.Attribute}, e.g. ".FEDeviceOutputs.PosSt"
     * @return true if defined
     */
    boolean doesAttributeExist(String path);

    /**
     * Returns the attribute families.
     *
     * @return the families in definition order
     */
    List<AttributeFamilyType> getAttributeFamily();
}
