/*
 * Checks one logging entry, read from an XML element, against the instance specs and a
 * per-device-type map of allowed data point elements. Each rejection is reported to the user
 * report as a warning followed by an info line. isItemValid first copies the element's child texts
 * into fields. It then runs the checks in a fixed order, which all read those shared fields.
 */
package research.ch.cern.unicos.plugins.extendedconfig.services.lhclogging;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;

import org.springframework.util.StringUtils;
import org.w3c.dom.Element;

import research.ch.cern.unicos.plugins.extendedconfig.lhclogging.allowedloggings.AllowedLogging;
import research.ch.cern.unicos.plugins.extendedconfig.utilities.XmlUtilities;
import research.ch.cern.unicos.userreport.UABLogger;
import research.ch.cern.unicos.userreport.UserReportGenerator;
import research.ch.cern.unicos.utilities.IDeviceInstance;
import research.ch.cern.unicos.utilities.IInstancesFacade;

public class LHCLoggingDataVerifier {

  /**
   * Stays null if the constructor's lookup fails, until setXmlUtilities supplies one.
   */
  private XmlUtilities xmlUtilities;

  private String alias;
  private String deviceType;
  private String hierarchy;
  private String dpe;

  private static final String LHC_LOGGING_NOT_ADDED_MESSAGE =
                                                           "The LHC Logging for the instance will not be added.";
  private static final UABLogger UABLOGGER = UABLogger.getLogger();
  private static final Logger LOGGER =
      Logger.getLogger(LHCLoggingDataVerifier.class.getName());

  /**
   * A failed lookup is only logged, so the verifier is still constructed.
   */
  public LHCLoggingDataVerifier() {
    try {
      xmlUtilities = XmlUtilities.getInstance();
    } catch(ParserConfigurationException e) {
      final String message = "Exception initializing the XmlUtilities instance";
      LOGGER.log(Level.SEVERE, message, e);
      UABLOGGER.log(Level.SEVERE, message);
    }
  }


  public void setXmlUtilities(final XmlUtilities utilities) {
    xmlUtilities = utilities;
  }

  /**
   * Overwrites all four fields, so nothing from a previously checked item carries over.
   */
  private void setItem(final Element item) {
    alias = xmlUtilities.getElementTextValue(item, "alias");
    deviceType = xmlUtilities.getElementTextValue(item, "deviceType");
    hierarchy = xmlUtilities.getElementTextValue(item, "hierarchy");
    dpe = xmlUtilities.getElementTextValue(item, "dpe");
  }

  /**
   * StringUtils.isEmpty counts both null and "" as empty; e.g. paramName "dpe" with alias "V1"
   * logs "The dpe type of the instance 'V1' is empty.".
   */
  private boolean isParamEmpty(final String paramName, final String value) {
    if(StringUtils.isEmpty(value)) {
      final String message =
          "The " + paramName + " type of the instance '" + alias + "' is empty.";
      UABLOGGER.log(Level.WARNING, message, UserReportGenerator.type.DATA);
      UABLOGGER.log(Level.INFO, LHC_LOGGING_NOT_ADDED_MESSAGE,
          UserReportGenerator.type.DATA);
      return true;
    }

    return false;
  }

  /**
   * An empty alias is accepted when deviceType is null or contains "PLC"; a null deviceType is
   * then rejected by the device type check that follows.
   */
  private boolean isAliasValid() {
    if(StringUtils.isEmpty(alias) && (deviceType != null)
        && !deviceType.contains("PLC")) {
      UABLOGGER.log(Level.WARNING, "The instance alias can't be empty.",
          UserReportGenerator.type.DATA);
      UABLOGGER.log(Level.INFO, LHC_LOGGING_NOT_ADDED_MESSAGE,
          UserReportGenerator.type.DATA);
      return false;
    }

    return true;
  }

  private boolean isDeviceTypeValid(final IInstancesFacade spec) {
    if(isParamEmpty("device type", deviceType)) {
      return false;
    }

    // deviceType is already known non-empty here, so the lookup is skipped only for an empty
    // alias, such as a PLC item.
    if(!(StringUtils.isEmpty(alias) || StringUtils.isEmpty(deviceType))) {
      final IDeviceInstance instance = spec.findInstanceByName(alias);
      if(instance == null) {
        final String message =
            "The " + deviceType + " instance '" + alias
                + "' doesn't exist in the specs file.";
        UABLOGGER.log(Level.WARNING, message, UserReportGenerator.type.DATA);
        UABLOGGER.log(Level.INFO, LHC_LOGGING_NOT_ADDED_MESSAGE,
            UserReportGenerator.type.DATA);
        return false;
      }
    }

    return true;
  }

  /**
   * PLC device types match dpe against the full element name and others against the short name; a
   * deviceType missing from the map leaves item null and is rejected.
   */
  private boolean isLoggingItemAllowed(
      final Map<String, AllowedLoggingElements> allowedElements) {
    AllowedLogging item = null;
    final AllowedLoggingElements elements = allowedElements.get(deviceType);
    if(elements != null && deviceType.contains("PLC")) {
      item =
          elements.getElementByName(dpe);
    } else if(elements != null) {
      item =
          elements.getElementByShortName(dpe);
    }

    if(item == null) {
      final String message =
          "The logging of the dpe '" + dpe + "' is not allowed for the instance: '"
              + alias + "', type: '" + deviceType + "'";
      UABLOGGER.log(Level.WARNING, message, UserReportGenerator.type.DATA);
      UABLOGGER.log(Level.INFO, LHC_LOGGING_NOT_ADDED_MESSAGE,
          UserReportGenerator.type.DATA);
      return false;
    }
    return true;
  }

  public boolean isItemValid(final Element item,
      final Map<String, AllowedLoggingElements> allowedElements,
      final IInstancesFacade specs) {
    // Must run first because every check below reads the fields it sets.
    setItem(item);

    // Short-circuit evaluation stops at the first failed check, so at most one rejection is
    // reported per item.
    return isAliasValid() && isDeviceTypeValid(specs) && !isParamEmpty("hierarchy", hierarchy)
        && !isParamEmpty("dpe", dpe) && isLoggingItemAllowed(allowedElements);
  }

}
