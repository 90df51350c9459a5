package research.ch.cern.unicos.plugins.extendedconfig.services.dip;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;

import org.springframework.util.StringUtils;
import org.w3c.dom.Element;

import research.ch.cern.unicos.plugins.extendedconfig.dip.configs.DipConfig;
import research.ch.cern.unicos.plugins.extendedconfig.utilities.XmlUtilities;
import research.ch.cern.unicos.userreport.UABLogger;
import research.ch.cern.unicos.userreport.UserReportGenerator.type;

/**
 * Validates the DIP configs, read from the DIP configs file or created through the service API.
 */
public class DipConfigDataVerifier
{
  private XmlUtilities xmlUtilities;

  private static final UABLogger UABLOGGER = UABLogger.getLogger();

  private static final Logger LOGGER = Logger.getLogger(DipConfigDataVerifier.class.getName());

  public DipConfigDataVerifier()
  {
    try
    {
      xmlUtilities = XmlUtilities.getInstance();
    }
    catch (ParserConfigurationException e)
    {
      String message = "Exception initializing the XmlUtilities instance";
      LOGGER.log(Level.SEVERE, message, e);
      UABLOGGER.log(Level.SEVERE, message);
    }
  }

  /**
   * Checks a DIP config element of the DIP configs file.
   *
   * @param config the dipConfig element
   * @param dipConfigs the valid DIP configs found so far
   * @return true if the config is valid
   */
  public boolean isDipConfigValid(Element config, Map<String, DipConfig> dipConfigs)
  {
    String configName = config.getAttribute("configName");

    return isDipConfigNameValid(configName, dipConfigs)
        && isPublisherValid(xmlUtilities.getElementTextValue(config, "publisher"))
        && isTimeoutValid(xmlUtilities.getElementTextValue(config, "timeout"), configName)
        && isManagerNumberValid(xmlUtilities.getElementTextValue(config, "managerNumber"), configName);
  }

  /**
   * @param configName the DIP config name
   * @param dipConfigs the valid DIP configs found so far
   * @return true if the name is given and not used yet
   */
  public boolean isDipConfigNameValid(String configName, Map<String, DipConfig> dipConfigs)
  {
    if (StringUtils.isEmpty(configName))
    {
      UABLOGGER.log(Level.SEVERE, "There is some missing data in the DIP configs. The DIP config name can't be empty.",
          type.DATA);
      return false;
    }

    if (dipConfigs.containsKey(configName))
    {
      UABLOGGER.log(Level.SEVERE, "The DIP config '" + configName + "' already exists.", type.DATA);
      return false;
    }

    return true;
  }

  /**
   * @param publisher the DIP publisher name
   * @return true if the publisher is given
   */
  public boolean isPublisherValid(String publisher)
  {
    if (StringUtils.isEmpty(publisher))
    {
      UABLOGGER.log(Level.SEVERE, "The DIP publisher can't be empty.", type.DATA);
      return false;
    }
    return true;
  }

  /**
   * @param timeout the DIP publication timeout
   * @param configName the DIP config name
   * @return true if the timeout is a positive integer
   */
  public boolean isTimeoutValid(String timeout, String configName)
  {
    return isPositiveInteger(timeout, "timeout", configName);
  }

  /**
   * @param managerNumber the number of the DIP manager
   * @param configName the DIP config name
   * @return true if the manager number is a positive integer
   */
  public boolean isManagerNumberValid(String managerNumber, String configName)
  {
    return isPositiveInteger(managerNumber, "manager number", configName);
  }

  private boolean isPositiveInteger(String value, String field, String configName)
  {
    try
    {
      if (Integer.parseInt(value) > 0)
      {
        return true;
      }
    }
    catch (NumberFormatException e)
    {
      LOGGER.log(Level.FINE, "Not an integer: " + value, e);
    }

    UABLOGGER.log(Level.SEVERE, "The " + field + " of the DIP config '" + configName + "' must be a positive integer: "
        + value, type.DATA);
    return false;
  }
}
