/*
 * Builds DIP configuration and publication data in one of two ways. In the first, createDipConfig,
 * addPublications and addFreePublication fill in-memory maps keyed by config name. generateTrees
 * then flattens these into JAXB roots, and generateInputFiles marshals them to two files. In the
 * second, processInputFiles parses existing config and publication XML, removes entries the
 * verifiers reject, adds derived child elements to each remaining publication, and writes one
 * merged "dip" document. setAllowedData should run first, because both ways look up the allowed
 * elements of each device type, and the JAXB roots stay null until generateTrees (or
 * generateInstancesFile, for publications) builds them.
 */
package research.ch.cern.unicos.plugins.extendedconfig.services.dip;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.transform.TransformerException;

import org.apache.commons.jxpath.JXPathContext;
import org.springframework.util.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import research.ch.cern.unicos.plugins.extendedconfig.dip.allowedpublications.AllowedPublication;
import research.ch.cern.unicos.plugins.extendedconfig.dip.allowedpublications.AllowedPublications;
import research.ch.cern.unicos.plugins.extendedconfig.dip.configs.DipConfig;
import research.ch.cern.unicos.plugins.extendedconfig.dip.configs.DipConfigs;
import research.ch.cern.unicos.plugins.extendedconfig.dip.publications.DipPublication;
import research.ch.cern.unicos.plugins.extendedconfig.dip.publications.DipPublications;
import research.ch.cern.unicos.plugins.extendedconfig.services.AService;
import research.ch.cern.unicos.plugins.interfaces.GenerationException;
import research.ch.cern.unicos.userreport.UABLogger;
import research.ch.cern.unicos.userreport.UserReportGenerator;
import research.ch.cern.unicos.utilities.BaseDeviceTypeFactory;
import research.ch.cern.unicos.utilities.DeviceTypeFactory;
import research.ch.cern.unicos.utilities.IDeviceInstance;
import research.ch.cern.unicos.utilities.IDeviceType;
import research.ch.cern.unicos.utilities.IDeviceTypeFactory;
import research.ch.cern.unicos.utilities.IInstancesFacade;
import research.ch.cern.unicos.utilities.IUNICOSMetaModel;
import research.ch.cern.unicos.utilities.xml.XMLTransform;

public class Dip extends AService implements IDip {

  /**
   * Rebuilt from dipPublicationsMap by generateDipPublicationsTree and read by both marshalling
   * calls and by getJXPathContext.
   */
  private DipPublications publicationsRoot;
  /**
   * Built only by generateDipConfigsTree; processInputFiles declares a local Element with the same
   * name that hides this field there.
   */
  private DipConfigs configsRoot;

  /**
   * JAXB context package names and namespace URIs; each executeMarshaller call below receives both
   * prefixes, whichever tree it writes.
   */
  private static final String PUBLICATIONS_CONTEXT = "research.ch.cern.unicos.plugins.extendedconfig.dip.publications";
  private static final String PUBLICATIONS_PREFIX = "http://www.publications.dip.extendedconfig.plugins.unicos.cern.ch.research";
  private static final String CONFIGS_CONTEXT = "research.ch.cern.unicos.plugins.extendedconfig.dip.configs";
  private static final String CONFIGS_PREFIX = "http://www.configs.dip.extendedconfig.plugins.unicos.cern.ch.research";

  private final String projectName;
  private final String applicationName;
  /**
   * Config name to config, in insertion order, so generated configs follow the order of creation.
   * Filled by createDipConfig, or by fillDipConfigsMap, which clears it first.
   */
  private final Map<String, DipConfig> dipConfigsMap;
  /**
   * Config name to that config's publications, which PublishItems groups further by device type;
   * insertion order gives the config order of the flattened tree.
   */
  private final Map<String, PublishItems> dipPublicationsMap;
  /**
   * Device type name to its allowed publication elements. As a HashMap its iteration order, used
   * by generateInstancesFile, is not defined.
   */
  private final Map<String, AllowedPublicationElements> allowedPublicationsMap;

  /**
   * processPublicationDpes reads isFreeData() and getPublicationName() from this verifier right
   * after isDpeValid for the same element, so those calls must keep that order.
   */
  private final DipPublicationDataVerifier dataVerifier = new DipPublicationDataVerifier();
  private final DipConfigDataVerifier configDataVerifier = new DipConfigDataVerifier();

  private final JAXBContext jcPublications;
  private final JAXBContext jcConfigs;

  /**
   * Kept as a field because processPublicationDpes creates its new nodes through it; DOM nodes may
   * only be appended inside the document that created them.
   */
  private Document docPublications;

  /**
   * One config's publications, grouped in a map from device type name to list; free publications
   * go under the FREE_DATA key, so a device type named "FreeData" would share that list.
   */
  private class PublishItems {
    private final Map<String, DipPublications> publications;
    
    PublishItems() {
      this.publications = new HashMap<>();
    }

    public Collection<DipPublications> getDipPublications(){
      return this.publications.values();
    }

    /**
     * Unlike addPublication, no duplicate check is made here: every call appends a new entry with
     * an empty device type and freeData set to true.
     */
    public void addFreePublication(String alias, String configName, String publicationName, String element, String tag, String buffer, String transformationType) {
      DipPublications publicationsList = null;
      
      if(this.publications.containsKey(FREE_DATA)) {
        publicationsList = this.publications.get(FREE_DATA);
      }
      else {
        publicationsList = new DipPublications();
        this.publications.put(FREE_DATA, publicationsList);
      }
      
      DipPublication publication = new DipPublicationExt();
      publication.setAlias(alias);
      publication.setDeviceType("");
      publication.setDipConfig(configName);
      publication.setElement(element);
      publication.setTag(tag);
      publication.setBuffer(buffer);
      publication.setTransformationType(transformationType);
      publication.setFreeData(true);
      publication.setPublicationName(publicationName);
      
      publicationsList.getDipPublication().add(publication);
    }
    
    /**
     * Returns false without adding anything when this config already has a publication with the
     * same alias and element for the device type; the publication name plays no part in that
     * check. The tag is prefix + instance name + postfix, e.g. "X_" + "TT101" + "_V" gives
     * "X_TT101_V".
     */
    public boolean addPublication(String configName, String publicationName, IDeviceInstance instance, String shortElementName,
        AllowedPublication allowedPublication) {
      
      DipPublications publicationsList = null;
      String deviceType = instance.getDeviceType().getDeviceTypeName();
      String instanceName = instance.getAttributeData(specs.getInstanceNameField());
      
      // The list for a device type is created on its first publication and reused afterwards.
      if(this.publications.containsKey(deviceType)) {
        publicationsList = this.publications.get(deviceType);
      }
      else {
        publicationsList = new DipPublications();
        this.publications.put(deviceType, publicationsList);
      }
      
      // Searches if there is already a publication for the device.element pair
      for(DipPublication publication : publicationsList.getDipPublication()) {
        if(publication.getAlias().equals(instanceName) && publication.getElement().equals(shortElementName)) {
          return false;
        }
      }
      
      DipPublication publication = new DipPublicationExt();
      
      publication.setAlias(instanceName);
      publication.setDeviceType(deviceType);
      publication.setDipConfig(configName);
      publication.setPublicationName(publicationName);
      publication.setElement(shortElementName);
      publication.setTag(allowedPublication.getTagPrefix() + instanceName + allowedPublication.getTagPostfix());
      publication.setBuffer(allowedPublication.getBuffer());
      publication.setFreeData(false);

      publicationsList.getDipPublication().add(publication);
      
      return true;
    }
  }

  /**
   * Loading the two JAXB context packages can throw JAXBException; project and application names
   * are read once here from the inherited config.
   */
  public Dip(IInstancesFacade theUnicosProject) throws JAXBException {
    super(theUnicosProject);
    this.dipConfigsMap = new LinkedHashMap<>();
    this.dipPublicationsMap = new LinkedHashMap<>();
    this.allowedPublicationsMap = new HashMap<>();

    jcPublications = JAXBContext.newInstance(PUBLICATIONS_CONTEXT);
    jcConfigs = JAXBContext.newInstance(CONFIGS_CONTEXT);

    projectName = config.getConfigInfoParameter("name");
    applicationName = config.getApplicationParameter("GeneralData:ApplicationName");
  }

  /**
   * The argument must be an AllowedPublications, or the cast throws ClassCastException. Entries
   * are grouped by device type, and repeated calls add to the groups already present rather than
   * replacing them.
   */
  @Override
  public void setAllowedData(Object data) {
    AllowedPublications allowedPublications = (AllowedPublications) data;
    
    for(AllowedPublication publication : allowedPublications.getAllowedPublication()) {
      String typeName = publication.getDeviceType();
      
      if(!allowedPublicationsMap.containsKey(typeName)) {
        AllowedPublicationElements ape = new AllowedPublicationElements();
        allowedPublicationsMap.put(typeName, ape);
      }
      
      AllowedPublicationElements ape = allowedPublicationsMap.get(typeName);
      ape.addAllowedElement(publication);
    }
  }

  /**
   * files[0] is the configs file and files[1] the publications file; any other count is rejected.
   * The checked exceptions listed below are wrapped in a GenerationException that carries only the
   * message.
   */
  @Override
  public void processInputFiles(String output, String... files) throws GenerationException {
    if(files == null || files.length != 2) {
      throw new GenerationException("Some input files are missing in the call to Dip.processInputFiles()");
    }

    try {
      docPublications = xmlUtilities.parse(files[1]);
      Document docConfigs = xmlUtilities.parse(files[0]);

      // NamedNodeMap.removeNamedItem throws a DOMException, which is not caught below, when the
      // root lacks the named attribute, so both input roots are expected to declare it.
      Element configsRoot = docConfigs.getDocumentElement();
      // Remove xmlns:xsi from DIP.configs

      configsRoot.getAttributes().removeNamedItem("xmlns:xsi");

      // Remove duplicated elements from DIP.configs
      xmlUtilities.removeDuplicatedElements(configsRoot, DipConfigExt.class);

      // Must run before the publications are processed, because isDpeValid is given dipConfigsMap
      // to check each publication's config against.
      fillDipConfigsMap(configsRoot);

      Element publications = docPublications.getDocumentElement();
      // Remove xmlns:xsi from DIP.publications
      publications.getAttributes().removeNamedItem("xmlns:xsi");

      // Remove duplicated elements from DIP.publications
      xmlUtilities.removeDuplicatedElements(publications, DipPublicationExt.class);

      // getElementsByTagName returns a live list of all descendants, so removing a node shifts the
      // indexes of the nodes after it.
      NodeList publicationsList = publications.getElementsByTagName("dipPublication");

      // Receives each distinct publication name; its final size becomes publicationCounts in the
      // merged document.
      List<String> uniquePublicationNameList = new ArrayList<>();

      processPublicationDpes(publications, publicationsList, uniquePublicationNameList);

      createMergeDocument(configsRoot, publications, uniquePublicationNameList, output);

    }
    catch(IOException | TransformerException | NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException
        | InvocationTargetException | SAXException e) {
      String message = "Exception processing DIP input files: " + e.getMessage();
      LOGGER.log(Level.SEVERE, message, e);
      throw new GenerationException(message);
    }
  }

  /**
   * Walks every dipPublication element in place. Rejected ones are removed; each accepted one
   * gains instanceNumber, type, pvssAttributeFamily and publicationType children, plus description
   * and, when present, unit, taken from the matching device instance.
   */
  private void processPublicationDpes(Element publications, NodeList publicationsList, List<String> uniquePublicationNameList) {
    int i = 0;

    IDeviceInstance instance;
    List<String> singlePublicationsList = new ArrayList<>();

    while(i < publicationsList.getLength()) {
      // The index moves forward before validation so that the i-- after a removal leaves it
      // pointing at the element that slid into this slot.
      Element dpe = (Element) publicationsList.item(i++);

      String alias = xmlUtilities.getElementTextValue(dpe, "alias");
      String tag = xmlUtilities.getElementTextValue(dpe, "tag");
      String deviceType = xmlUtilities.getElementTextValue(dpe, "deviceType");
      String shortElementName = xmlUtilities.getElementTextValue(dpe, ELEMENT);
      String transformationType = xmlUtilities.getElementTextValue(dpe, "transformationType");

      // Looked up before validation and may be null, for example for free-data entries whose alias
      // names no instance.
      instance = specs.findInstanceByNameOrExpertName(alias, deviceType);

      if(!dataVerifier.isDpeValid(dpe, dipConfigsMap, singlePublicationsList, uniquePublicationNameList, specs, allowedPublicationsMap)) {
        publications.removeChild(dpe);
        i--; // the node list is live: the next publication now has the index of the removed one
        continue;
      }

      // The element can be null in the case of Free data
      String elementData = xmlUtilities.getElementTextValue(dpe, ELEMENT);

      // Check if element is empty in the case it is NOT a FreeData
      if(!dataVerifier.isFreeData() && StringUtils.isEmpty(elementData)) {
        // A device publication with a missing or empty element falls back to the device type's
        // default element. When the child is absent, an empty one is created first so the set call
        // below has a node to write into.
        AllowedPublicationElements ape = allowedPublicationsMap.get(deviceType);
        String defaultElement = ape.getDefaultElement();

        if(elementData == null) {
          Element node = docPublications.createElement(ELEMENT);
          node.appendChild(docPublications.createTextNode(""));
          dpe.appendChild(node);
        }

        xmlUtilities.setElementTextValue(dpe, ELEMENT, defaultElement);
        shortElementName = defaultElement;
      }
      
      // Names are added once, so several publications sharing a name count as one publication.
      if(!uniquePublicationNameList.contains(dataVerifier.getPublicationName())) {
        uniquePublicationNameList.add(dataVerifier.getPublicationName());
      }

      if(!dataVerifier.isFreeData()){
        // The instance number is written zero-padded to five digits by convertInstanceNumber.
        String instanceNumber = this.convertInstanceNumber(instance.getInstanceNumber());
        Element element = docPublications.createElement("instanceNumber");
        element.appendChild(docPublications.createTextNode(instanceNumber));
        dpe.appendChild(element);
        
        AllowedPublicationElements ape = allowedPublicationsMap.get(deviceType);
        // Looked up with the short name after any default has been applied, so its type matches
        // the element actually written.
        AllowedPublication ap = ape.getElementByShortName(shortElementName);
        
        xmlUtilities.setElementTextValue(dpe, ELEMENT, shortElementName);

        element = docPublications.createElement("type");
        element.appendChild(docPublications.createTextNode(ap.getType()));
        dpe.appendChild(element);

        Element pvssAttributeFamily = docPublications.createElement("pvssAttributeFamily");
        pvssAttributeFamily.appendChild(docPublications.createTextNode(getPVSSAttributeFamily(shortElementName, deviceType)));
        dpe.appendChild(pvssAttributeFamily);
      }
      else {//fillup empty columns for free data
        // Free data has no instance, so it is given the fixed number "-1", its own
        // transformationType as type, and an empty attribute family, to keep the same set of
        // children as device publications.
        Element element = docPublications.createElement("instanceNumber");
        element.appendChild(docPublications.createTextNode("-1"));
        dpe.appendChild(element);
        
        xmlUtilities.setElementTextValue(dpe, ELEMENT, shortElementName);
        
        element = docPublications.createElement("type");
        element.appendChild(docPublications.createTextNode(transformationType));
        dpe.appendChild(element);

        Element pvssAttributeFamily = docPublications.createElement("pvssAttributeFamily");
        pvssAttributeFamily.appendChild(docPublications.createTextNode(""));
        dpe.appendChild(pvssAttributeFamily);
      }
      
      // The tag was read before any change to the element: no tag or an empty tag gives "simple",
      // any other tag gives "multiple".
      String type = "multiple";
      if(StringUtils.isEmpty(tag)) {
        type = "simple";
      }
      Element element = docPublications.createElement("publicationType");
      element.appendChild(docPublications.createTextNode(type));
      dpe.appendChild(element);

      // Free data whose alias matches no instance gets neither description nor unit; unit is added
      // only when the specification defines that attribute.
      if(instance != null) {
        Element description = docPublications.createElement("description");
        description.appendChild(docPublications.createTextNode(instance.getAttributeData("DeviceDocumentation:Description")));
        dpe.appendChild(description);

        if(instance.doesSpecificationAttributeExist("SCADADeviceGraphics:Unit")) {
          Element unit = docPublications.createElement("unit");
          unit.appendChild(docPublications.createTextNode(instance.getAttributeData("SCADADeviceGraphics:Unit")));
          dpe.appendChild(unit);
        }
      }
    }
  }

  /**
   * Writes the document <dip> containing an <application> block (PLC, project, application names
   * and publication count), then deep copies of the cleaned configs root and publications root.
   * importNode is needed because those nodes belong to other documents.
   */
  private void createMergeDocument(Element configsRoot, Element publications, List<String> uniquePublicationNameList, String outputPath)
      throws NoSuchMethodException, IllegalAccessException, InvocationTargetException, TransformerException {

    Document docMerge = xmlUtilities.createNewDocument();

    Element root = docMerge.createElement("dip");
    Element app = docMerge.createElement("application");

    Element element = docMerge.createElement("plcName");
    // Only the first PLC declaration is used; an empty declaration list makes get(0) throw
    // IndexOutOfBoundsException.
    Object obj = config.getPLCDeclarations().get(0);
    // The declaration is typed as Object, so its name is read by reflection; a class without a
    // public getName() raises NoSuchMethodException, which processInputFiles wraps.
    Method method = obj.getClass().getMethod("getName");
    String plcName = method.invoke(obj).toString();
    element.appendChild(docMerge.createTextNode(plcName));
    app.appendChild(element);

    element = docMerge.createElement("projectName");
    element.appendChild(docMerge.createTextNode(projectName));
    app.appendChild(element);

    element = docMerge.createElement("applicationName");
    element.appendChild(docMerge.createTextNode(applicationName));
    app.appendChild(element);

    element = docMerge.createElement("publicationCounts");
    element.appendChild(docMerge.createTextNode(Integer.toString(uniquePublicationNameList.size())));
    app.appendChild(element);

    root.appendChild(app);
    docMerge.appendChild(root);

    Node importedNode = docMerge.importNode(configsRoot, true);
    root.appendChild(importedNode);

    importedNode = docMerge.importNode(publications, true);

    root.appendChild(importedNode);
    XMLTransform transform = new XMLTransform();
    transform.transform(docMerge, new File(outputPath));
  }

  /**
   * Maps an element to its PVSS attribute family: if the device type defines ".FEDeviceOutputs." +
   * element, the family is ".ProcessInput.", otherwise ".ProcessOutput.". E.g. element "PosSt"
   * found among the outputs gives ".ProcessInput.". When the device type cannot be resolved it
   * logs a warning and returns "".
   */
  private String getPVSSAttributeFamily(String dpe, String deviceTypeName) {
    boolean isOutput;
    String attributeFamilyName = "";

    try {
      IDeviceTypeFactory deviceTypeFactory = DeviceTypeFactory.getInstance();
      IUNICOSMetaModel deviceType = deviceTypeFactory.getDeviceType(deviceTypeName);
      isOutput = deviceType.doesAttributeExist(".FEDeviceOutputs." + dpe);
      attributeFamilyName = isOutput ? ".ProcessInput." : ".ProcessOutput.";
    }
    catch(BaseDeviceTypeFactory.CouldNotGetDeviceTypeFactoryException | BaseDeviceTypeFactory.DeviceTypeDefinitionMissingException e) {
      String message = "Cannot retrive attribute family name for: " + dpe + " (" + deviceTypeName + ").";
      UABLOGGER.log(Level.WARNING, message, UserReportGenerator.type.DATA);
      LOGGER.log(Level.WARNING, message, e);
    }

    return attributeFamilyName;

  }

  /**
   * Left-pads with zeros to at least five characters: 42 becomes "00042", while 123456 is returned
   * unchanged as "123456".
   */
  private String convertInstanceNumber(int number) {
    String theStrNumber = Integer.toString(number);
    while(theStrNumber.length() < 5) {
      theStrNumber = "0" + theStrNumber;
    }
    
    return theStrNumber;
  }

  /**
   * Clears the map, which drops configs added by createDipConfig, then keeps each valid dipConfig
   * under its configName attribute. The verifier receives the map filled so far; rejected elements
   * are removed from the DOM so they are left out of the merged output.
   */
  private void fillDipConfigsMap(Element root) {
    dipConfigsMap.clear();

    NodeList configList = root.getElementsByTagName("dipConfig");

    int i = 0;
    while(i < configList.getLength()) {

      Element dipConfigElement = (Element) configList.item(i++);

      if(!configDataVerifier.isDipConfigValid(dipConfigElement, dipConfigsMap)) {
        // Left out of the merged document; the live list then shifts
        root.removeChild(dipConfigElement);
        i--;
        continue;
      }
            
      // DOM getAttribute returns "" rather than null when the attribute is absent.
      String configName = dipConfigElement.getAttribute("configName");

      DipConfig dipConfig = new DipConfig();
      dipConfig.setConfigName(configName);

      // Missing publicationPrefix, publisher and timeout children become "" so later readers never
      // see null for them; managerNumber is not read from the file.
      if(xmlUtilities.getElementTextValue(dipConfigElement, "publicationPrefix") != null) {
        dipConfig.setPublicationPrefix(xmlUtilities.getElementTextValue(dipConfigElement, "publicationPrefix"));
      }
      else {
        dipConfig.setPublicationPrefix("");
      }
      if(xmlUtilities.getElementTextValue(dipConfigElement, "publisher") != null) {
        dipConfig.setPublisher(xmlUtilities.getElementTextValue(dipConfigElement, "publisher"));
      }
      else {
        dipConfig.setPublisher("");
      }
      if(xmlUtilities.getElementTextValue(dipConfigElement, "timeout") != null) {
        dipConfig.setTimeout(xmlUtilities.getElementTextValue(dipConfigElement, "timeout"));
      }
      else {
        dipConfig.setTimeout("");
      }

      dipConfigsMap.put(configName, dipConfig);
    }
  }

  /**
   * A wrong parameter count is only logged, not thrown. Otherwise every instance of every allowed
   * device type is published on its type's default element, under the empty config name "" with an
   * empty publication name, and only the publications tree is marshalled.
   */
  @Override
  public void generateInstancesFile(String... params) throws GenerationException {
    if(params.length != 1) {
      String message = "The generateInstancesFile() method must receive one parameter"
          + " with the absolute path of the output file.";
      UABLOGGER.log(Level.SEVERE, message, UserReportGenerator.type.PROGRAM);
      UABLOGGER.log(Level.INFO, "The DIP publications file will not be generated.", UserReportGenerator.type.PROGRAM);
      return;
    }
    
    String path = params[0];

    Set<String> deviceTypes = allowedPublicationsMap.keySet();
    
    for(String deviceTypeName : deviceTypes) {
      AllowedPublicationElements publications = allowedPublicationsMap.get(deviceTypeName);
      
      String defaultElement = publications.getDefaultElement();
      
      // The device type may be unknown to the specifications, giving null
      IDeviceType deviceType = specs.getDeviceType(deviceTypeName);
      if(deviceType != null) {
        List<IDeviceInstance> typeInstances =  deviceType.getAllDeviceTypeInstances();
        
        for(IDeviceInstance instance : typeInstances) {
          // All these publications share the "" config key, so an instance and element already
          // published there are rejected with a warning.
          addPublication("", instance, defaultElement, "");
        }
      }
    }
    
    // Rebuilds the tree from the whole of dipPublicationsMap, so publications added earlier under
    // other configs are written as well.
    generateDipPublicationsTree();

    createParentDirectory(path);
    executeMarshaller(jcPublications, path, publicationsRoot, PUBLICATIONS_PREFIX, CONFIGS_PREFIX);
  }

  /**
   * The publisher is always the local host name. The four checks short-circuit, so the checks
   * after the first failure do not run, and a failure returns without storing or throwing.
   */
  @Override
  public void createDipConfig(String configName, long timeout, String publicationPrefix, String managerNumber) throws GenerationException {
    String publisher;
      
    try {
      publisher = InetAddress.getLocalHost().getHostName();
    }
    catch(UnknownHostException e) {
      String message = "Localhost name could not be resolved: " + e.getMessage();
      LOGGER.log(Level.SEVERE, message, e);
      throw new GenerationException(message);
    }

    boolean configDataValid = configDataVerifier.isDipConfigNameValid(configName, dipConfigsMap) &&
        configDataVerifier.isPublisherValid(publisher) &&
        configDataVerifier.isTimeoutValid(String.valueOf(timeout), configName) &&
        configDataVerifier.isManagerNumberValid(managerNumber, configName);

    if(!configDataValid) {
      return;
    }

    // Stored as DipConfigExt rather than DipConfig, unlike the entries read from a file in
    // fillDipConfigsMap.
    DipConfig dipConfig = new DipConfigExt();
    dipConfig.setConfigName(configName);
    dipConfig.setPublisher(publisher);
    dipConfig.setTimeout(String.valueOf(timeout));
    dipConfig.setPublicationPrefix(publicationPrefix);
    dipConfig.setManagerNumber(managerNumber);

    dipConfigsMap.put(configName, dipConfig);
  }

  /**
   * Publishes the given element for each instance after the shared checks; each instance is then
   * accepted or rejected on its own in addPublication.
   */
  @Override
  public void addPublications(String config, String shortElementName, List<IDeviceInstance> instances, String publicationName) {
    if(!checkDipPublicationData(config, instances, publicationName)) {
      return;
    }

    for(IDeviceInstance instance : instances) {
      addPublication(config, instance, shortElementName, publicationName);
    }
  }

  /**
   * Uses each device type's default element. Instances of device types without allowed elements
   * are skipped silently, while a type with no default element logs a warning naming the instance.
   */
  @Override
  public void addPublications(String config, List<IDeviceInstance> instances, String publicationName) {
    if(!checkDipPublicationData(config, instances, publicationName)) {
      return;
    }

    for(IDeviceInstance instance : instances) {
      String deviceType = instance.getDeviceType().getDeviceTypeName();
      
      if(allowedPublicationsMap.containsKey(deviceType)) {
        //The dev type contains a list of allowed elements
        AllowedPublicationElements elements =  allowedPublicationsMap.get(deviceType);
        String defaultElement = elements.getDefaultElement();
        
        if(defaultElement == null) {
          String message = "The '" + deviceType + "' device type hasn't defined a default publication element."
              + " The publication of the instance '" + instance.getAttributeData(specs.getInstanceNameField()) + "' wil not be generated.";
          UABLOGGER.log(Level.WARNING, message, UserReportGenerator.type.DATA);
        }
        else {
          this.addPublication(config, instance, defaultElement, publicationName);
        }
      }
    }
  }
  
  /**
   * No validation is done: the config need not exist in dipConfigsMap, and its PublishItems is
   * created on first use.
   */
  @Override
  public void addFreePublication(String alias, String configName, String publicationName, String element, String tag, String buffer, String transformationType) {
    if(!dipPublicationsMap.containsKey(configName)) {
      dipPublicationsMap.put(configName, new PublishItems());
    }

    PublishItems items = dipPublicationsMap.get(configName);
    items.addFreePublication(alias, configName, publicationName, element, tag, buffer, transformationType);
  }

  /**
   * Checks in order: the config must exist, the instance list must be non-empty, and the name must
   * be non-empty with prefix + name starting with "dip/". E.g. prefix "dip/LHC/" and name "TT1"
   * give "dip/LHC/TT1", which passes, while prefix "" and name "TT1" fail. A null prefix is
   * treated as no prefix.
   */
  protected boolean checkDipPublicationData(String config,List<IDeviceInstance> instances, String publicationName) {

    if(!dipConfigsMap.containsKey(config)) {
      String message = "The specified publications can't be created: the DIP Config '" + config + "' doesn't exist.";
      UABLOGGER.log(Level.SEVERE, message, UserReportGenerator.type.DATA);
      UABLOGGER.log(Level.INFO, "Create the DIP Config before adding the publications.", UserReportGenerator.type.DATA);
      return false;
    }

    String aPublicationName = publicationName;

    String publicationPrefix = this.dipConfigsMap.get(config).getPublicationPrefix();

    if(publicationPrefix != null) {
      aPublicationName = publicationPrefix + publicationName;
    }

    if(instances == null || instances.isEmpty()) {
      UABLOGGER.log(Level.WARNING, "The instances vector is null or empty.", UserReportGenerator.type.DATA);
      UABLOGGER.log(Level.INFO, "The DIP publications will not be generated.", UserReportGenerator.type.PROGRAM);
      return false;
    }

    if(StringUtils.isEmpty(publicationName) || !aPublicationName.startsWith("dip/")) {
      String message = "The publication name is wrong: " + aPublicationName;
      UABLOGGER.log(Level.SEVERE, message, UserReportGenerator.type.DATA);
      UABLOGGER.log(Level.CONFIG, "The publication name must start with the string: 'dip/'", UserReportGenerator.type.DATA);
      return false;
    }

    return true;
  }

  /**
   * Rejects, with a warning, instances whose device type has no allowed elements or does not allow
   * this element. Otherwise it adds the publication to the config's PublishItems, creating that
   * container on first use, and warns when the pair is already there.
   */
  private void addPublication(String config, IDeviceInstance instance, String shortElementName, String publicationName) {
    String deviceType = instance.getDeviceType().getDeviceTypeName();
    
    if(!allowedPublicationsMap.containsKey(deviceType)) {
      String message = "The publication of the element '" + shortElementName + "' is not allowed in the device type '" + deviceType + "'";
      UABLOGGER.log(Level.WARNING, message, UserReportGenerator.type.DATA);
      return;
    }
    
    AllowedPublicationElements ape = allowedPublicationsMap.get(deviceType);
    if(!ape.containsElementByShortName(shortElementName)) {
      String message = "The publication of the element '" + shortElementName + "' is not allowed in the device type '" + deviceType + "'";
      UABLOGGER.log(Level.WARNING, message, UserReportGenerator.type.DATA);
      return;
    }

    if(!dipPublicationsMap.containsKey(config)) {
      dipPublicationsMap.put(config, new PublishItems());
    }

    PublishItems items = dipPublicationsMap.get(config);
    boolean result = items.addPublication(config, publicationName, instance, shortElementName,
        ape.getElementByShortName(shortElementName));

    // A false result means the same instance and element already exist under this config; the
    // earlier entry is kept.
    if(!result) {
      String message = "The publication of the instance: '" + instance.getAttributeData(specs.getInstanceNameField())
      + "', element: '" + shortElementName + "' is already defined in the DIP config: '" + config + "'";
      UABLOGGER.log(Level.WARNING, message, UserReportGenerator.type.DATA);
    }
  }

  /**
   * Rebuilds both JAXB roots from the current maps; call it after all additions and before
   * generateInputFiles or getJXPathContext.
   */
  @Override
  public void generateTrees() {

    generateDipConfigsTree();
    generateDipPublicationsTree();
  }

  private void generateDipConfigsTree() {
    configsRoot = new DipConfigs();
    // Configs appear in the map's insertion order.
    configsRoot.getDipConfig().addAll(dipConfigsMap.values());
  }

  /**
   * Publications are ordered by config in insertion order; within a config the device-type groups
   * follow HashMap order, which is not defined.
   */
  private void generateDipPublicationsTree() {
    publicationsRoot = new DipPublications();

    for(String configName : dipPublicationsMap.keySet()) {
      PublishItems items = dipPublicationsMap.get(configName);
      
      Collection<DipPublications> publicationsCollection = items.getDipPublications();
      for(DipPublications publicationItem : publicationsCollection) {
        publicationsRoot.getDipPublication().addAll(publicationItem.getDipPublication());
      }
    }
  }

  /**
   * args[0] receives the configs and args[1] the publications, the same order processInputFiles
   * expects.
   */
  @Override
  public void generateInputFiles(String... args) throws GenerationException {
    if(args == null || args.length != 2) {
      throw new GenerationException("generateInputFiles(): Invalid number of input files.");
    }

    createParentDirectory(args[0]);
    executeMarshaller(jcConfigs, args[0], configsRoot, PUBLICATIONS_PREFIX, CONFIGS_PREFIX);

    createParentDirectory(args[1]);
    executeMarshaller(jcPublications, args[1], publicationsRoot, PUBLICATIONS_PREFIX, CONFIGS_PREFIX);
  }

  /**
   * Returns a JXPath Context with the DIP publications nodes as its root node.
   * @return the JXPath context over the DIP publications
   */
  @Override
  public JXPathContext getJXPathContext() {
    // publicationsRoot is null until generateTrees or generateInstancesFile has built it.
    return JXPathContext.newContext(this.publicationsRoot);
  }

  /**
   * Key of the free-data group in PublishItems, and the tag name of a publication's element child.
   */
  private static final String FREE_DATA = "FreeData";
  private static final String ELEMENT = "element";
  
  /**
   * UABLOGGER writes entries for the user report, while LOGGER records the exception details
   * through java.util.logging.
   */
  private static final UABLogger UABLOGGER = UABLogger.getLogger();
  private static final Logger LOGGER = Logger.getLogger(Dip.class.getName());
}
