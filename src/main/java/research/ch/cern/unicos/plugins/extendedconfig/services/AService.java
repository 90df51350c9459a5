package research.ch.cern.unicos.plugins.extendedconfig.services;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.parsers.ParserConfigurationException;

import research.ch.cern.unicos.core.CoreManager;
import research.ch.cern.unicos.plugins.extendedconfig.utilities.XmlUtilities;
import research.ch.cern.unicos.plugins.interfaces.GenerationException;
import research.ch.cern.unicos.userreport.UABLogger;
import research.ch.cern.unicos.utilities.IDeviceInstance;
import research.ch.cern.unicos.utilities.IInstancesFacade;
import research.ch.cern.unicos.utilities.Reflection;
import research.ch.cern.unicos.utilities.XMLConfigMapper;

/**
 * This abstract class should be extended by any service type to be implemented and added to the Extended Configuration plugin.
 */
public abstract class AService implements IService {

  protected IInstancesFacade specs;
  protected XMLConfigMapper config;
  protected XmlUtilities xmlUtilities;

  private static final UABLogger UABLOGGER = UABLogger.getLogger();
  private static final Logger LOGGER = Logger.getLogger(AService.class.getName());

  /**
   * Constructor of the AService class.
   * 
   * @param theUnicosProject
   *          The Unicos Project instances object, containing the information of the instances present in the Import Module Configuration file.
   */
  protected AService(IInstancesFacade theUnicosProject) {
    this.specs = theUnicosProject;
    this.config = CoreManager.getITechnicalParameters().getXMLConfigMapper();

    try {
      this.xmlUtilities = XmlUtilities.getInstance();
    }
    catch (ParserConfigurationException e) {
      String message = "Exception initializing the XmlUtilities instance";
      LOGGER.log(Level.SEVERE, message, e);
      UABLOGGER.log(Level.SEVERE, message);
    }
  }

  /**
   * Generates the service specific data structures to be used by the Jython template files, in order to generate the instances files. Abstract method, it must
   * be Implemented in so on classes which extends this class.
   */
  @Override
  public abstract void generateTrees();

  /**
   * Generates the input file for the FlexExtractor in order to generate the Service output formats.
   */
  @Override
  public abstract void generateInstancesFile(String... params) throws GenerationException;

  /**
   * Modifies provided set of default input files for the FlexExtractor based on the settings provided by a user.
   */
  @Override
  public abstract void processInputFiles(String allowedDataFileName, String... outputFormats) throws GenerationException;


  /**
   * Gets a read-only instances object.
   * 
   * @return the read-only instances object.
   */
  public IInstancesFacade getInstances() {
    return this.specs;
  }

  /**
   * Creates the output parent directory where to store the current generation.
   * 
   * @param path
   *          the String path of the current generation output folder.
   */
  protected void createParentDirectory(String path) {

    File folder = new File(path).getParentFile();

    if (folder != null && !folder.exists() && !folder.mkdirs()) {

      String message = "The output folder could not be created: " + folder.getAbsolutePath();
      UABLOGGER.log(Level.WARNING, message);
    }

  }

  /**
   * Replaces device field names in the process according to the rules and device field data. E.g #BrowsePath#: C2/TEST/CONTROLLER
   * 
   * Modify by case 1) The input process to be modified 2) The substitute information 3) The name of the node and the attribute of the #name# 4) XmlRootElement
   * passed by parameter
   * 
   * @param instance
   *          The device instance providing the attribute data.
   * @param inputString
   *          A String representing the process in which this information must be replaced, to be implemented by any specific Service generator.
   * @return the replaced String
   */
  protected String processString(IDeviceInstance instance, String inputString) {
    if (!inputString.contains("#"))
    {
      return inputString;
    }

    String theInputString = inputString;

    int init = 0, end = 0;
    String field, data;
    while (theInputString.contains("#"))
    {
      init = theInputString.indexOf('#', 0);
      end = theInputString.indexOf('#', init + 1);

      if (end < 0)
      {
        break;
      }

      field = theInputString.substring(init + 1, end);

      data = instance.getAttributeData(field);

      theInputString = theInputString.replace("#" + field + "#", data);
    }
    return theInputString;
  }
  
  /**
   * Replaces device field names in the process according to the rules and device field data. E.g #BrowsePath#: C2/TEST/CONTROLLER
   * 
   * Modify by case 1) The input process to be modified 2) The substitute information 3) The name of the node and the attribute of the #name# 4) XmlRootElement
   * passed by parameter
   * 
   * @param object
   *          A data object representing a point, alarm attribute or an archive attribute.
   * @param inputString
   *          A String representing the process in which this information must be replaced, to be implemented by any specific Service generator.
   * @return the replaced String
   */
  protected String processString(Object object, String inputString) throws Reflection.ReflectionCallException, NoSuchMethodException {
    if (!inputString.contains("#"))
    {
      return inputString;
    }

    String theInputString = inputString;

    int init = 0, end = 0;
    String field, data;
    while (theInputString.contains("#"))
    {
      init = theInputString.indexOf('#', 0);
      end = theInputString.indexOf('#', init + 1);

      if (end < 0)
      {
        break;
      }

      field = theInputString.substring(init + 1, end);

      Object obj = Reflection.methodInvoker(object, "get" + field);

      data = obj.toString();
      if(obj.getClass().getMethod("getValue")!=null) {
        data = Reflection.methodInvoker(obj, "getValue").toString();
      }

      theInputString = theInputString.replace("#" + field + "#", data);
    }
    return theInputString;
  }

  /**
   * Creates a JAXB2 Marshaller object in order to execute the XML file marshalling.
   * 
   * @param jc
   *          The JAXB context object to be used to create the marshaller.
   * @param path
   *          The path where to save/marshal the XML generated file.
   * @param object
   *          The object to be marshalled to generate the output XML configuration file.
   * @param prefixes
   *          The namespace prefixes to be used by the marshaller.
   * @throws GenerationException if the marshalling fails.
   */
  protected void executeMarshaller(JAXBContext jc, String path, Object object, Object... prefixes) throws GenerationException {

    try {
      Marshaller marshaller = jc.createMarshaller();

      marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
      marshaller.setProperty("com.sun.xml.bind.namespacePrefixMapper", new ServiceNamespacePrefixMapper(prefixes));

      marshaller.marshal(object, new File(path));
    }
    catch (JAXBException e) {
      String message = "Exception executing service marshaller: " + e.getMessage();
      LOGGER.log(Level.SEVERE, message, e);
      throw new GenerationException(message);
    }
  }

}
