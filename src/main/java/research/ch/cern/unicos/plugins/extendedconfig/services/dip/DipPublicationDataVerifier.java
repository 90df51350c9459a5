/*
 * Checks one DIP publication entry, read from an XML element, against the DIP configs, the
 * publication names already seen, the device specs and the allowed elements per device type.
 * isDpeValid first copies the entry's child values into fields. It then runs the checks in a fixed
 * order joined by short-circuit &&, so the first failing check logs its reasons and stops the
 * rest. The fields are state shared by the checks and the getters, so the getters report the entry
 * from the last isDpeValid call. The config check must run first because it prepends the config's
 * prefix to the publication name that the later checks inspect.
 */
package research.ch.cern.unicos.plugins.extendedconfig.services.dip;

import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;

import org.springframework.util.StringUtils;
import org.w3c.dom.Element;

import research.ch.cern.unicos.plugins.extendedconfig.dip.allowedpublications.AllowedPublication;
import research.ch.cern.unicos.plugins.extendedconfig.dip.configs.DipConfig;
import research.ch.cern.unicos.plugins.extendedconfig.utilities.XmlUtilities;
import research.ch.cern.unicos.userreport.UABLogger;
import research.ch.cern.unicos.userreport.UserReportGenerator.type;
import research.ch.cern.unicos.utilities.IDeviceInstance;
import research.ch.cern.unicos.utilities.IInstancesFacade;

public class DipPublicationDataVerifier
{
  /**
   * Stays null if the constructor cannot obtain the singleton.
   */
  private XmlUtilities xmlUtilities;

  private String alias, tag, deviceType, shortElementName, transformationType, configName, publicationName, buffer;
  private String element;

  /**
   * Chooses which rules apply: free data needs a transformationType and skips the specs and
   * element checks, while other entries need a deviceType.
   */
  private boolean freeData;

  private static final UABLogger UABLOGGER = UABLogger.getLogger();

  private static final Logger LOGGER = Logger.getLogger(DipPublicationDataVerifier.class.getName());

  public DipPublicationDataVerifier()
  {
    // A parser setup failure is logged, not thrown, so the object is still built without its XML
    // helper.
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
   * Overwrites every field from the named child elements of dpe, so no value from the previous
   * entry survives. Both shortElementName and element come from the 'element' child. freeData is
   * true only for the text 'true' in any letter case; a missing or other value gives false.
   */
  private void setDpe(Element dpe)
  {
    alias = xmlUtilities.getElementTextValue(dpe, "alias");
    tag = xmlUtilities.getElementTextValue(dpe, "tag");
    deviceType = xmlUtilities.getElementTextValue(dpe, "deviceType");
    shortElementName = xmlUtilities.getElementTextValue(dpe, "element");
    transformationType = xmlUtilities.getElementTextValue(dpe, "transformationType");
    configName = xmlUtilities.getElementTextValue(dpe, "dipConfig");
    buffer = xmlUtilities.getElementTextValue(dpe, "buffer");
    element = xmlUtilities.getElementTextValue(dpe, "element");
    freeData = Boolean.parseBoolean(xmlUtilities.getElementTextValue(dpe, "freeData"));
    publicationName = xmlUtilities.getElementTextValue(dpe, "publicationName");
    // Using an empty string instead of null lets later code call isEmpty and startsWith without a
    // null check.
    if (publicationName == null)
    {
      publicationName = "";
    }
  }

  /**
   * Fails and logs when configName is not a key of dipConfigs. Otherwise a non-null prefix is put
   * before a non-empty name, e.g. prefix 'dip/ring/' and name 'temp1' give 'dip/ring/temp1'.
   */
  private boolean isDipConfigDataValid(Map<String, DipConfig> dipConfigs)
  {
    boolean isValid = true;
    String publicationPrefix = "";

    if (dipConfigs.containsKey(configName))
    {
      publicationPrefix = dipConfigs.get(configName).getPublicationPrefix();
      isValid = true;
    }
    else
    {
      isValid = false;
      String message = "The config: '" + configName + "' does not exist or is incorrect.";
      UABLOGGER.log(Level.SEVERE, message, type.DATA);
    }

    // An empty name is left empty so that isMissingData still reports it.
    if (publicationPrefix != null && !publicationName.isEmpty())
    {
      publicationName = publicationPrefix + publicationName;
    }

    if (!isValid)
    {
      String message = "The publication of the device: '" + alias + "', element: '" + shortElementName
          + "' will not be generated.";
      UABLOGGER.log(Level.WARNING, message, type.DATA);
    }

    return isValid;
  }

  private boolean isMissingData()
  {
    // Publication name and buffer are always required, deviceType only when freeData is false, and
    // transformationType only when it is true. StringUtils.isEmpty treats null and the empty
    // string alike.
    boolean missingData = StringUtils.isEmpty(publicationName) || StringUtils.isEmpty(buffer)
        || (StringUtils.isEmpty(deviceType) && !freeData) || (StringUtils.isEmpty(transformationType) && freeData);

    if (missingData)
    {
      if (freeData)
      {
        String message = "There is some missing data for the instance '" + alias
            + "' in the input file. All the fields except 'deviceType' are required.";
        UABLOGGER.log(Level.SEVERE, message, type.DATA);
      }
      else
      {
        String message = "There is some missing data for the instance '" + alias
            + "' in the input file. All the fields except 'transformationType' are required.";
        UABLOGGER.log(Level.SEVERE, message, type.DATA);
      }

      return true;
    }

    return false;
  }

  /**
   * An entry with an empty tag is a single-type publication that must own its name alone. Any
   * entry whose name is already registered as single is rejected, as is a single entry whose name
   * is in uniquePublicationNames. An accepted single entry is added to singlePublications, so a
   * later entry with the same name fails on the first check. uniquePublicationNames is only read
   * here.
   */
  private boolean isSinglePublicationValid(List<String> singlePublications,
      List<String> uniquePublicationNames)
  {
    if (singlePublications.contains(publicationName))
    {
      String message = new StringBuilder().append("Publication '").append(publicationName)
          .append("is already defined as single type. ").append("' Cannot add another element.").toString();
      UABLOGGER.log(Level.SEVERE, message, type.DATA);

      return false;
    }
    boolean couldBeSingle = !uniquePublicationNames.contains(publicationName);

    if (StringUtils.isEmpty(tag) && !couldBeSingle)
    {
      String message = "Publication '" + publicationName + "' is already exist. Cannot create as single type.";
      UABLOGGER.log(Level.SEVERE, message, type.DATA);
      return false;
    }

    if (StringUtils.isEmpty(tag) && couldBeSingle)
    {
      singlePublications.add(publicationName);
    }
    return true;
  }

  /**
   * <p>
   * Specs:
   * </p>
   * <p>
   * - The publication name must start with 'dip/' and have at most 119 characters.
   * </p>
   * <p>
   * - Allowed characters are: abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_$ and delimiters '/',
   * '=', '(', '.', ')'
   * </p>
   * 
   * <p>
   * - The '+', '-' and '*' are allowed in publication names but some DIP subscriptors may have problems reading such
   * publications.
   * </p>
   * 
   * @return <b>true</b> if publicationName is a valid DIP path, <b>false</b> otherwise.
   */
  private boolean isPublicationDataValid()
  {
    // Runs after prefixing, so the config prefix may supply the 'dip/' start.
    if (!publicationName.startsWith("dip/"))
    {
      String message = "The publication name is wrong: " + publicationName;
      UABLOGGER.log(Level.SEVERE, message, type.DATA);
      UABLOGGER.log(Level.INFO, "The publication name must start with the string: 'dip/'", type.DATA);
      return false;
    }
    else if (publicationName.length() > 119)
    {
      // A name of exactly 119 characters passes; 120 fails.
      String message = "The DIP publication name has more than 119 characters: " + publicationName;
      UABLOGGER.log(Level.SEVERE, message, type.DATA);
      UABLOGGER.log(Level.INFO, "Please, modify the DIP publication name to have less than 119 characters.",
          type.PROGRAM);
      return false;
    }

    // Removing every allowed character leaves only the invalid ones, e.g. 'dip/a b#' leaves ' #'.
    // The '$' inside the character class is literal, so it is allowed too.
    String invalidCharacters = publicationName.replaceAll("[a-zA-Z0-9_/()=\\.\\*\\-\\+$]", "");

    if (invalidCharacters.length() > 0)
    {
      String message = "The DIP publication name is incorrect: " + publicationName;
      UABLOGGER.log(Level.SEVERE, message, type.DATA);
      message = "The DIP publications can only contain the following characters: "
          + "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_ "
          + "and delimiters '/', '=', '(', '.', ')','*','-','+'";
      UABLOGGER.log(Level.INFO, message, type.DATA);
      return false;
    }

    // These three characters pass validation and only trigger a warning.
    if (publicationName.contains("+") || publicationName.contains("-") || publicationName.contains("*"))
    {
      String message = "Characters '+','-','*' are allowed in publication name but some subscriptors may have "
          + "problem during reading this publication: " + publicationName;
      UABLOGGER.log(Level.WARNING, message, type.DATA);
    }

    return true;
  }

  /**
   * Applies only to entries that are not free data. The alias must name an instance of deviceType
   * in the specs, and a non-empty element must be one of the short names allowed for that device
   * type in allowedPublications.
   */
  private boolean isNotFreeDataPublicationValid(IInstancesFacade specs,
      Map<String, AllowedPublicationElements> allowedPublications)
  {
    if (freeData)
    {
      return true;
    }

    IDeviceInstance instance = specs.findInstanceByNameOrExpertName(alias, deviceType);

    if (instance == null)
    {
      String message = "The instance '" + alias + "' of the device type '" + deviceType
          + "' doesn't exist in the specs file.";
      UABLOGGER.log(Level.SEVERE, message, type.DATA);
      return false;
    }

    if (!StringUtils.isEmpty(element))
    {
      AllowedPublicationElements ape = allowedPublications.get(deviceType);
      AllowedPublication ap = ape.getElementByShortName(element);

      if (ap == null)
      {
        String message = "The publication of the element '" + element + "' is not allowed for the device type '"
            + deviceType + "'.";
        UABLOGGER.log(Level.SEVERE, message, type.DATA);
        message = "The allowed publication elements for the device type '" + deviceType + "' are: "
            + ape.getAllowedElementsByShortNameString();
        UABLOGGER.log(Level.INFO, message, type.DATA);
        return false;
      }
    }

    return true;
  }

  private boolean isBufferValid()
  {
    try
    {
      // Accepts only text that parses as a Java int, so '100' passes while '1.5', an empty value
      // or anything above 2147483647 fails.
      Integer.parseInt(buffer);
      return true;
    }
    catch (NumberFormatException e)
    {
      UABLOGGER.log(Level.SEVERE, "The buffer must be an integer value", type.DATA);
      String message = "Please, modify the buffer value of the instance '" + alias + "' to be an integer value.";
      UABLOGGER.log(Level.INFO, message, type.DATA);
      return false;
    }
  }

  public boolean isDpeValid(Element dpe, Map<String, DipConfig> dipConfigs,
      List<String> singlePublications, List<String> uniquePublicationNames, IInstancesFacade specs,
      Map<String, AllowedPublicationElements> allowedPublications)
  {
    setDpe(dpe);

    // The order matters: isSinglePublicationValid runs before the name format, specs and buffer
    // checks. An accepted single entry's name therefore stays registered in singlePublications
    // even if a later check rejects the entry.
    return isDipConfigDataValid(dipConfigs)
        && !isMissingData()
        && isSinglePublicationValid(singlePublications, uniquePublicationNames)
        && isPublicationDataValid()
        && isNotFreeDataPublicationValid(specs, allowedPublications)
        && isBufferValid();
  }

  /**
   * Holds the prefixed name once isDipConfigDataValid has run.
   */
  public String getPublicationName()
  {
    return publicationName;
  }

  public boolean isFreeData()
  {
    return freeData;
  }

  public String getElement()
  {
    return element;
  }
}
