/*
 * Registers each CMW allowed publication under its element name and its short name through the
 * shared lookup base, and reports as data warnings any publication whose element name gives no
 * short name, which is then left out.
 */
package research.ch.cern.unicos.plugins.extendedconfig.services.cmw;

import java.util.logging.Level;

import research.ch.cern.unicos.plugins.extendedconfig.cmw.cmwallowedpublications.CmwAllowedPublication;
import research.ch.cern.unicos.plugins.extendedconfig.services.AllowedElements;
import research.ch.cern.unicos.userreport.UABLogger;
import research.ch.cern.unicos.userreport.UserReportGenerator;

/**
 * The CMW publications allowed for a device type.
 */
class CmwAllowedPublicationElements extends AllowedElements<CmwAllowedPublication> {

    // Unicos log utilities
    private static final UABLogger UABLOGGER = UABLogger.getLogger();

    @Override
    public void addAllowedElement(final CmwAllowedPublication publication) {
        String elementName = publication.getElementName();
        // addElement refuses a null name or one ending in '.', e.g. '.ProcessInput.', because the
        // text after the last '.' is empty.
        if (!addElement(elementName, publication)) {
            String message = "The element name '" + elementName + "' defined in the '" + publication.getDeviceType()
                + "' device type is wrong. The CMW publication will be ignored.";
            UABLOGGER.log(Level.WARNING, message, UserReportGenerator.type.DATA);
            // The follow-up CONFIG message tells the user where to correct the name.
            UABLOGGER.log(Level.CONFIG, "Please, check the CMW allowed publications file and modify the elementName.",
                          UserReportGenerator.type.DATA);
        }
    }
}
