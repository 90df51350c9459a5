package research.ch.cern.unicos.plugins.extendedconfig.services.cmw;

import research.ch.cern.unicos.plugins.extendedconfig.cmw.cmwallowedpublications.CmwAllowedPublication;
import research.ch.cern.unicos.plugins.extendedconfig.cmw.cmwallowedpublications.CmwAllowedPublications;

/**
 * CMW allowed publications that can tell whether an element of a device type is among them.
 */
public class CmwAllowedPublicationsExt extends CmwAllowedPublications {

    /**
     * Checks if an element of a device type is allowed.
     * 
     * @param elementName the element name, e.g. '.FEDeviceOutputs.PosSt'
     * @param deviceType the device type name
     * @return true if a publication of the device type has that element name
     */
    public boolean containsElement(final String elementName, final String deviceType) {
        for (CmwAllowedPublication publication : getCmwAllowedPublication()) {
            if (publication.getElementName().equals(elementName) && publication.getDeviceType().equals(deviceType)) {
                return true;
            }
        }
        return false;
    }
}
