package research.ch.cern.unicos.plugins.extendedconfig.services.dip;

import java.util.logging.Level;

import research.ch.cern.unicos.plugins.extendedconfig.dip.allowedpublications.AllowedPublication;
import research.ch.cern.unicos.plugins.extendedconfig.services.AllowedElements;
import research.ch.cern.unicos.userreport.UABLogger;
import research.ch.cern.unicos.userreport.UserReportGenerator;

/**
 * The DIP publications allowed for a device type. It records the default element of the device type, published when
 * no element is given.
 */
class AllowedPublicationElements extends AllowedElements<AllowedPublication>
{
  private static final UABLogger UABLOGGER = UABLogger.getLogger();

  /** Short name of the default element, null if the device type has none. */
  private String defaultElement;

  @Override
  public void addAllowedElement(AllowedPublication publication)
  {
    String elementName = publication.getElementName();
    if (!addElement(elementName, publication))
    {
      String message = "The element name '" + elementName + "' defined in the '" + publication.getDeviceType()
          + "' device type is wrong. The DIP publication will be ignored.";
      UABLOGGER.log(Level.WARNING, message, UserReportGenerator.type.DATA);
      UABLOGGER.log(Level.CONFIG, "Please, check the AllowedPublications.xml file and modify the elementName.",
          UserReportGenerator.type.DATA);
      return;
    }

    if (publication.isDefault())
    {
      defaultElement = getShortName(elementName);
    }
  }

  /**
   * @return the short name of the default element, null if there is none.
   */
  public String getDefaultElement()
  {
    return defaultElement;
  }
}
