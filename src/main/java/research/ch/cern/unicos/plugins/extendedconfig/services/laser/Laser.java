package research.ch.cern.unicos.plugins.extendedconfig.services.laser;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.transform.TransformerException;

import org.apache.commons.jxpath.JXPathContext;
import org.springframework.util.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import research.ch.cern.unicos.plugins.extendedconfig.laser.allowedalarms.AlarmRange;
import research.ch.cern.unicos.plugins.extendedconfig.laser.allowedalarms.AlarmRanges;
import research.ch.cern.unicos.plugins.extendedconfig.laser.allowedalarms.AllowedAlarm;
import research.ch.cern.unicos.plugins.extendedconfig.laser.allowedalarms.AllowedAlarms;
import research.ch.cern.unicos.plugins.extendedconfig.laser.items.LaserItem;
import research.ch.cern.unicos.plugins.extendedconfig.laser.items.LaserItems;
import research.ch.cern.unicos.plugins.extendedconfig.services.AService;
import research.ch.cern.unicos.plugins.interfaces.GenerationException;
import research.ch.cern.unicos.userreport.UABLogger;
import research.ch.cern.unicos.userreport.UserReportGenerator;
import research.ch.cern.unicos.utilities.IDeviceInstance;
import research.ch.cern.unicos.utilities.IDeviceType;
import research.ch.cern.unicos.utilities.IInstancesFacade;
import research.ch.cern.unicos.utilities.xml.XMLTransform;

/**
 * <p>
 * In charge of generating Laser xml file and handling common operations related with Laser service e.g. generating Laser input
 * files, checking that the defined alarm can be added etc.
 * </p>
 *
 */
public class Laser extends AService implements ILaser
{
  /** Allowed alarm elements per device type name. */
  private final Map<String, AllowedLaserElements> allowedAlarmsMap = new HashMap<>();

  /** All the alarms objects. */
  private final AlarmItems alarmItems = new AlarmItems();

  /** The tree for the Laser input file of elements. */
  private LaserItems laserItemsRoot;

  /** JAXBContext to transform model objects into xml format. */
  private final JAXBContext jcLaser = JAXBContext.newInstance(ALARMS_CONTEXT);

  /** The context for the alarms xml files. */
  private static final String ALARMS_CONTEXT = "research.ch.cern.unicos.plugins.extendedconfig.laser.items";

  /** The namespace used when writing the alarms xml file. */
  private static final String ALARMS_PREFIX = "http://www.items.laser.extendedconfig.plugins.unicos.cern.ch.research";

  /** Logger used to print log event into the UAB log report file. */
  private static final UABLogger UABLOGGER = UABLogger.getLogger();

  /** General object logger. */
  private static final Logger LOGGER = Logger.getLogger(Laser.class.getName());

  /**
   * Constructor for the Laser class.
   *
   * @param theUnicosProject the facade to the project instances.
   * @throws JAXBException if the JAXB context cannot be created.
   */
  public Laser(final IInstancesFacade theUnicosProject) throws JAXBException
  {
    // Field initializers, including the JAXBContext creation, run after this call. That is why the
    // constructor declares JAXBException.
    super(theUnicosProject);
  }

  /**
   * <p>
   * Adds the given alarm to the corresponding objects. If there is a corresponding Laser allowed element
   * defined within Allowed elements then this alarm will be added within the current alarms file,
   * otherwise the item won't be added and a warning will be triggered.
   * </p>
   * <p>
   * If there is no Allowed Alarms definition for the given device type, then a warning is triggered.
   * </p>
   *
   * @param generate if held by <code>true</code>, it will be generated in the output file.
   * @param deviceInstance the instance where the alarm will be added to.
   * @param shortElementName the name of the alarm.
   * @param faultFamily the Laser field fault family.
   * @param faultMode the Laser field fault mode.
   * @param faultCode the Laser field fault code.
   */
  private void addLaserItem(final boolean generate, final IDeviceInstance deviceInstance, final String shortElementName,
                           final String faultFamily, final String faultMode, final String faultCode)
  {
    String deviceType = deviceInstance.getDeviceType().getDeviceTypeName();
    String message;

    // An unknown device type and an element not allowed for a known type both produce the same
    // warning, and no item is added.
    if (!allowedAlarmsMap.containsKey(deviceType))
    {
      message = "The alarm of the element '" + shortElementName + "' is not allowed in the device type '" + deviceType + "'";
      UABLOGGER.log(Level.WARNING, message, UserReportGenerator.type.DATA);
      return;
    }

    AllowedLaserElements ale = allowedAlarmsMap.get(deviceType);
    if (!ale.containsElementByShortName(shortElementName))
    {
      message = "The alarm of the element '" + shortElementName + "' is not allowed in the device type '" + deviceType + "'";
      UABLOGGER.log(Level.WARNING, message, UserReportGenerator.type.DATA);
      return;
    }

    processAlarm(generate, deviceInstance, shortElementName, faultFamily, faultMode, faultCode, ale);
  }

  /**
   * Considering the given {@link AllowedAlarmExt} retrieves the name prefix for the alarm,
   * if it is not defined, it will return an empty String.
   *
   * @param allowedAlarm the element holding the prefix value.
   * @return the prefix for the alarm name or empty String if there is none for the given element.
   */
  private String getNamePrefix(final AllowedAlarmExt allowedAlarm)
  {
    return allowedAlarm.getNamePrefix() == null ? "" : allowedAlarm.getNamePrefix();
  }

  /**
   * Same as {@link #getNamePrefix(AllowedAlarmExt)} but for postfixes.
   *
   * @param allowedAlarm the element holding the postfix value.
   * @return the postfix for the alarm name or empty String if there is none for the given element.
   */
  private String getNamePostfix(final AllowedAlarmExt allowedAlarm)
  {
    return allowedAlarm.getNamePostfix() == null ? "" : allowedAlarm.getNamePostfix();
  }

  /**
   * Processes an alarm for an instance and adds it to the list.
   *
   * @param generate if held <code>true</code> then the alarm will be generated in the corresponding LASER file.
   * @param deviceInstance the instance to which the alarm will be added.
   * @param shortElementName the name of the alarm.
   * @param faultFamily the Laser field fault family.
   * @param faultMode the Laser field fault mode.
   * @param faultCode the Laser field fault code.
   * @param ale allowed elements.
   */
  private void processAlarm(final boolean generate, final IDeviceInstance deviceInstance, final String shortElementName,
                            final String faultFamily, final String faultMode, final String faultCode,
                            final AllowedLaserElements ale)
  {
    // addLaserItem has already checked that this short name exists for the device type, so this
    // lookup finds an element.
    AllowedAlarmExt allowedAlarm = (AllowedAlarmExt) ale.getElementByShortName(shortElementName);
    AlarmRanges alarmRanges = allowedAlarm.getAlarmRanges(deviceInstance);

    // An instance with no applicable ranges gets no alarm and no warning.
    if (alarmRanges == null)
    {
      return;
    }

    String namePrefix = getNamePrefix(allowedAlarm);
    String namePostfix = getNamePostfix(allowedAlarm);
    // A missing prefix or postfix becomes empty rather than "null". For example, prefix "AL_",
    // instance "TT101" and no postfix give "AL_TT101".
    String alarmName = namePrefix + deviceInstance.getAttributeData(specs.getInstanceNameField()) + namePostfix;

    String alarmType = allowedAlarm.getAlarmType();
    String message;

    for (AlarmRange alarmRange : alarmRanges.getAlarmRange())
    {
      BigInteger range = alarmRange.getValue();
      // State and description stay empty if the range content lacks them. alarmField stays null,
      // so a FLOAT range without a specs alarm field is ignored below.
      String state = "";
      String description = "";
      String alarmField = null;

      // If a tag appears more than once in the range content, the last occurrence wins.
      for (JAXBElement<String> element : alarmRange.getContent())
      {
        if ("specsAlarmField".equals(element.getName().getLocalPart()))
        {
          alarmField = processString(deviceInstance, element.getValue());
        }
        else if ("state".equals(element.getName().getLocalPart()))
        {
          state = element.getValue();
        }
        else if ("message".equals(element.getName().getLocalPart()))
        {
          description = processString(deviceInstance, element.getValue());
        }
      }

      // FLOAT ranges that are not alarm-off ranges and have no specs alarm field are not used for the Laser alarm.
      if (ignoreAlarmRange(alarmType, alarmRange, alarmField))
      {
        continue;
      }

      // One LASER item is added per kept range. A rejection means an item with the same alias,
      // element and range already exists in this device type group.
      boolean result = alarmItems.addLaserItem(generate, shortElementName, alarmName, range, state, faultFamily,
                                              faultMode,
                                              faultCode, description, deviceInstance);

      //If the alarm could not be added, a message to the UAB is sent.
      if (!result)
      {
        message = "The alarm of the instance: '" + deviceInstance.getAttributeData(specs.getInstanceNameField()) + "'," +
                " element: '" + shortElementName + "' is already defined.";
        UABLOGGER.log(Level.WARNING, message, UserReportGenerator.type.DATA);
      }
    }
  }

  /**
   * Determines if an alarm range for the given alarm will be used within the alarms logic.
   *
   * @param alarmType the type of the alarm (BOOLEAN, FLOAT or whatever).
   * @param alarmRange the alarm range to be checked.
   * @param alarmField the specsAlarm field of the range to be checked.
   * @return <code>true</code> if the alarm should be ignored, <code>false</code> otherwise.
   */
  private boolean ignoreAlarmRange(final String alarmType, final AlarmRange alarmRange, final String alarmField)
  {
    // Only FLOAT ranges can be skipped, and only when they are not alarm-off ranges and have no
    // specs alarm field. A null alarm-off flag counts as false. Ranges of any other alarm type are
    // always kept.
    return ("FLOAT".equals(alarmType) && (alarmRange.isAlarmOffRange() == null || !alarmRange.isAlarmOffRange())
            && StringUtils.isEmpty(alarmField));
  }

  /**
   * Allows to add an Laser alarm to a list of Laser enabled devices at once.
   *
   * @param dpeName the shortname of the alarm to be added.
   * @param instances list of instances to which the alarm will be added.
   * @param faultFamily the Laser field fault family.
   * @param faultMode the Laser field fault mode.
   * @param faultCode the Laser field fault code.
   */
  @Override
  public void addLaserAlarm(final String dpeName, final List<IDeviceInstance> instances, final String faultFamily,
                           final int faultMode, final int faultCode)
  {
    for (IDeviceInstance instance : instances)
    {
      // An empty list adds nothing. Fault mode and code are stored as their decimal text.
      addLaserItem(true, instance, dpeName, faultFamily, Integer.toString(faultMode),
                  Integer.toString(faultCode));
    }
  }

  /**
   * Allows to add an Laser alarm to a single Laser enabled device instance.
   *
   * @param dpeName the shortname of the alarm to be added.
   * @param instance the instance to which the alarm will be added.
   * @param faultFamily the Laser field fault family.
   * @param faultMode the Laser field fault mode.
   * @param faultCode the Laser field fault code.
   */
  @Override
  public void addLaserAlarm(final String dpeName, final IDeviceInstance instance, final String faultFamily,
                           final int faultMode, final int faultCode)
  {
    addLaserItem(true, instance, dpeName, faultFamily, Integer.toString(faultMode),
                Integer.toString(faultCode));
  }

  /**
   * <p>
   * Process all Laser objects.
   * </p>
   * <p>
   * The file is generated using the JAXB api. First the JAXB Objects are created from the Allowed
   * stored values. Then the JAXB Objects are used to write the xml files.
   * </p>
   *
   * @param output the file to be saved.
   * @throws GenerationException if the file cannot be written.
   */
  @Override
  public void generateInstancesFile(final String... output) throws GenerationException
  {
    // Check if the number of output path is correct
    if (output.length != 1)
    {
      // Unlike generateInputFiles, a wrong argument count only logs and returns without throwing.
      final String message = "The generateInstancesFile() method must receive one parameter with the"
              + " absolute path of the output file.";
      UABLOGGER.log(Level.SEVERE, message, UserReportGenerator.type.PROGRAM);
      UABLOGGER.log(Level.INFO, "The LASER file will not be generated.", UserReportGenerator.type.PROGRAM);
      return;
    }

    final String path = output[0];

    // The allowed alarms of the current device type
    AllowedLaserElements allowedAlarms;
    // HashMap key order is unspecified, so the order in which device types are processed, and in
    // which duplicate warnings appear, can vary.
    final Set<String> deviceTypes = allowedAlarmsMap.keySet();
    Iterator<String> iterator = deviceTypes.iterator();

    while (iterator.hasNext())
    {
      final String deviceTypeName = iterator.next();
      allowedAlarms = allowedAlarmsMap.get(deviceTypeName);
      final IDeviceType dt = specs.getDeviceType(deviceTypeName);

      if (dt == null)
      {
        // Device types not present in the specs are skipped.
        continue;
      }

      final List<IDeviceInstance> typeInstances = dt.getAllDeviceTypeInstances();

      for (IDeviceInstance instance : typeInstances)
      {
        for (final AllowedAlarm al : allowedAlarms.getAllowedElements())
        {
          // Items built here have empty fault family, mode and code. Alarms already added through
          // addLaserAlarm for the same alias, element and range keep their fault fields, because
          // duplicates are rejected; each rejected one logs an "already defined" warning.
          final String description = instance.getAttributeData(specs.getInstanceDescriptionField());
          // A description containing "SPARE" in any letter case still records the item, but with
          // generate set to false; processInputFiles later drops such items.
          final boolean generate = !description.toUpperCase().contains("SPARE");
          // The allowed element name is mapped back to its short name, which addLaserItem looks up
          // again.
          addLaserItem(generate, instance, allowedAlarms.getShortName(al.getElementName()), "", "", "");
        }
      }
    }

    // laserItemsRoot is set only by generateTrees. It must run before marshalling, and
    // generateInputFiles and getJXPathContext read whatever the last call built.
    generateTrees();
    createParentDirectory(path);

    executeMarshaller(jcLaser, path, laserItemsRoot, ALARMS_PREFIX);
  }

  @Override
  public void generateTrees()
  {
    // A fresh root on every call, so repeated calls never duplicate items. The order of the device
    // type groups follows the HashMap and is not fixed.
    laserItemsRoot = new LaserItems();
    List<LaserItem> itemsList = laserItemsRoot.getLaserItem();
    for (LaserItems list : alarmItems.getLaserItems())
    {
      itemsList.addAll(list.getLaserItem());
    }

  }

  /**
   * Add tag values for Laser file.
   */
  @Override
  public void processInputFiles(final String outputPath, final String... inputFiles) throws GenerationException
  {
    // Only the first input file is read; any further ones are ignored.
    if (inputFiles == null || inputFiles.length == 0)
    {
      throw new GenerationException("No input file is specified in Laser::processInputFiles()");
    }

    try
    {
      final Document doc = xmlUtilities.parse(inputFiles[0]); // input file to be processed.
      final NodeList nodeList = doc.getDocumentElement().getElementsByTagName("laserItem");
      Element node;
      String generate;
      String dpe, deviceType, description, alias;
      AllowedAlarm item;
      // Removes the items that are not generated, not allowed or of unknown instances and completes the remaining ones.
      // The node list is live, so the index only advances when no node was removed.

      int i = 0;

      // Items are removed from the document while it is walked, so each removal shifts the
      // following laserItem nodes down to index i; every removal path must continue without
      // incrementing, and only a kept node may advance the index.
      while (i < nodeList.getLength())
      {
        node = (Element) nodeList.item(i);
        generate = xmlUtilities.getElementTextValue(node, "generate");

        // Boolean.parseBoolean gives false for a missing value or any text other than "true" in
        // any case, so such items are removed.
        if (!Boolean.parseBoolean(generate))
        {
          node.getParentNode().removeChild(node);
          continue;
        }

        dpe = xmlUtilities.getElementTextValue(node, "dpe");
        deviceType = xmlUtilities.getElementTextValue(node, "deviceType");
        // A device type without allowed alarms yields null, so the item is removed with a warning.
        item = allowedAlarmsMap.containsKey(deviceType)
            ? allowedAlarmsMap.get(deviceType).getElementByShortName(dpe) : null;

        if (item == null)
        {
          String message = "The alarm of the element '" + dpe + "' is not allowed in the device type '" + deviceType + "'";
          UABLOGGER.log(Level.WARNING, message, UserReportGenerator.type.DATA);
          node.getParentNode().removeChild(node);
          continue;
        }

        // Every kept item gains one alarmType child taken from its allowed alarm definition.
        String alarmType = item.getAlarmType().toString();
        Element alarmTypeNode = doc.createElement("alarmType");
        alarmTypeNode.appendChild(doc.createTextNode(alarmType));
        node.appendChild(alarmTypeNode);

        // If Laser Alarm description has specs-tags, these tags should be substituted with specs value.
        description = xmlUtilities.getElementTextValue(node, "description");
        alias = xmlUtilities.getElementTextValue(node, "alias");

        // Check whether description contains specs tags
        if (description != null && description.contains("#"))
        {
          // The filter matches on the instance name field. For example, with name field "Name" and
          // alias "TT101" the filter is "'#Name#'=TT101". Only the first match is used for the
          // substitution.
          List<IDeviceInstance> matchingInstances = specs.findMatchingInstances(deviceType,
                                                                        "'#" + specs.getInstanceNameField() + "#'=" + alias);
          if (matchingInstances.isEmpty())
          {
            String message = "The instance '" + alias + "' of the device type '" + deviceType + "' doesn't exist in the specs file.";
            UABLOGGER.log(Level.WARNING, message, UserReportGenerator.type.DATA);
            node.getParentNode().removeChild(node);
            continue;
          }
          String newDescription = processString(matchingInstances.get(0), description);
          xmlUtilities.setElementTextValue(node, "description", newDescription);
        }

        // The dpe text is rewritten from the short name to the full element name. This must come
        // after the lookup above, which matches on the short name.
        xmlUtilities.setElementTextValue(node, "dpe", item.getElementName());

        i++;
      }

      final XMLTransform transform = new XMLTransform();
      // The output is written only after every item has been filtered and completed.
      transform.transform(doc, new File(outputPath));
    }
    catch (IOException | SAXException | TransformerException e)
    {
      // The message carries the exception text, and the full stack trace goes to the object
      // logger.
      final String message = "Exception processing LASER input files: " + e;
      LOGGER.log(Level.SEVERE, message, e);
      throw new GenerationException(message);
    }
  }

  @Override
  public void generateInputFiles(final String... filenames) throws GenerationException
  {
    // Exactly one filename is required; null or any other count throws.
    if ((filenames == null) || (filenames.length != 1))
    {
      throw new GenerationException("generateInputFiles(): Invalid number of input files.");
    }

    createParentDirectory(filenames[0]);
    executeMarshaller(jcLaser, filenames[0], laserItemsRoot, ALARMS_PREFIX);
  }

  @Override
  public JXPathContext getJXPathContext()
  {
    return JXPathContext.newContext(laserItemsRoot);
  }

  @Override
  public void setAllowedData(final Object allowedElements)
  {
    final AllowedAlarms allowedAlarms = (AllowedAlarms) allowedElements;

    for (final AllowedAlarm alarm : allowedAlarms.getAllowedAlarm())
    {
      String typeName = alarm.getDeviceType();
      // Allowed alarms are grouped by device type. Repeated calls add to the existing groups, and
      // the map is never cleared.
      if (!allowedAlarmsMap.containsKey(typeName))
      {
        AllowedLaserElements ale = new AllowedLaserElements();
        allowedAlarmsMap.put(typeName, ale);
      }

      AllowedLaserElements ale = allowedAlarmsMap.get(typeName);
      ale.addAllowedElement(alarm);
    }

  }

  /**
   * Inner class that stores all alarms separated in device type groups.
   *
   */
  private class AlarmItems
  {
    private final Map<String, LaserItems> alarmsMap;

    /**
     * Constructor for the AlarmItems class.
     */
    AlarmItems()
    {
      alarmsMap = new HashMap<>();
    }

    /**
     * Returns the collection of LaserItems objects. Each LaserItems object holds
     * the alarms of one device type.
     *
     * @return a collection of LaserItems.
     */
    public Collection<LaserItems> getLaserItems()
    {
      return alarmsMap.values();
    }

    /**
     * Adds an LaserItem to the LaserItems data structure. The items are kept in separate groups per device type.
     *
     * @param generate if <code>true</code> this alarm will be generated within the LASER output file.
     * @param dpeShortName the short name of the alarm.
     * @param name the instance name of the alarm.
     * @param range the range integer value of the alarm.
     * @param state the state of the alarm.
     * @param faultFamily the Laser field fault family.
     * @param faultMode the Laser field fault mode.
     * @param faultCode the Laser field fault code.
     * @param description the Laser field fault description.
     * @param instance the device instance to which the alarm will be added.
     * @return <code>true</code> whether the alarm could be added.
     */
    public boolean addLaserItem(final boolean generate, final String dpeShortName, final String name,
                                final BigInteger range, final String state,final String faultFamily,
                                final String faultMode,
                                final String faultCode, final String description, final IDeviceInstance instance)
    {
      LaserItems itemsList = null;
      String deviceType = instance.getDeviceType().getDeviceTypeName();
      String instanceName = instance.getAttributeData(specs.getInstanceNameField());

      // A group is created the first time a device type receives an alarm.
      if (alarmsMap.containsKey(deviceType))
      {
        itemsList = alarmsMap.get(deviceType);
      }
      else
      {
        itemsList = new LaserItems();
        alarmsMap.put(deviceType, itemsList);
      }

      // Searches if there is already an alarm for the instance.element pair and range
      for (LaserItem item : itemsList.getLaserItem())
      {
        // Identity of an alarm within one device type is alias, short element name and range.
        // Objects.equals lets two null ranges match, and BigInteger values compare by value.
        if (item.getAlias().equals(instanceName) && item.getDpe().equals(dpeShortName)
            && Objects.equals(item.getRange(), range))
        {
          return false;
        }
      }

      LaserItem laserItem = new LaserItem();
      laserItem.setGenerate(generate);
      laserItem.setAlias(instanceName);
      laserItem.setDeviceType(deviceType);
      laserItem.setDpe(dpeShortName);
      laserItem.setName(name);
      laserItem.setRange(range);
      laserItem.setState(state);
      laserItem.setFaultFamily(faultFamily);
      laserItem.setFaultMode(faultMode);
      laserItem.setFaultCode(faultCode);
      laserItem.setDescription(description);

      itemsList.getLaserItem().add(laserItem);
      return true;
    }
  }

}
