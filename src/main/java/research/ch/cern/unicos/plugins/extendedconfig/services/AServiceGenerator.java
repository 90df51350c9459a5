package research.ch.cern.unicos.plugins.extendedconfig.services;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.inject.Inject;

import org.apache.commons.jxpath.JXPathContext;

import research.ch.cern.unicos.core.CoreManager;
import research.ch.cern.unicos.plugins.extendedconfig.OutputFormatsProcessor;
import research.ch.cern.unicos.plugins.extendedconfig.utilities.ResourcesUpgrade;
import research.ch.cern.unicos.plugins.interfaces.GenerationException;
import research.ch.cern.unicos.templateshandling.GenerationProcessor;
import research.ch.cern.unicos.userreport.UABLogger;
import research.ch.cern.unicos.userreport.UserReportGenerator;
import research.ch.cern.unicos.utilities.AbsolutePathBuilder;
import research.ch.cern.unicos.utilities.BaseDeviceTypeFactory;
import research.ch.cern.unicos.utilities.DeviceTypeFactory;
import research.ch.cern.unicos.utilities.IDeviceTypeFactory;
import research.ch.cern.unicos.utilities.IInstancesFacade;
import research.ch.cern.unicos.utilities.XMLConfigMapper;
import research.ch.cern.unicos.utilities.XMLtoJavaMapper;

/**
 * This abstract class should be extended by any Service type generator to be implemented and is the one which must be invoked to start the XML Configuration
 * files generation.
 */
public abstract class AServiceGenerator implements IServiceGenerator {

  @Inject
  protected OutputFormatsProcessor outputFormatsProcessor;
  
  // Instances
  protected static IInstancesFacade instances;

  // Configuration file
  protected XMLConfigMapper config;

  // Config variables
  protected String pluginId;
  protected String serviceName;
  protected String applicationPath;
  protected boolean generateFromTemplates;

  // File paths
  protected String allowedDataFileLocation;
  protected String selectInstancesFileLocation;
  protected String renameDataFileLocation;
  protected String outputFolder;
  protected String globalTemplatesFolder;
  /**
   * Subclasses must set this before processGenerationTemplates or generateInstancesFile are
   * called, since both use it without a null check.
   */
  protected IService serviceInstance; // This is the service instance generator
  protected GenerationProcessor generationProcessor; // The generation processor instance (required for executing the templates).

  protected String pathSeparator = File.separator; // ('\' on Windows, '/' on Unix).

  // XML Root element classes package paths inside each service package. IMPORTANT when this generator changes project, that the root element package path is
  // passed with the correct name.
  protected static final String JAXB_RESOURCES_CONTEXT = "research.ch.cern.unicos.plugins.extendedconfig.resources";

  protected IDeviceTypeFactory deviceTypeFactory;

  private static final UABLogger UABLOGGER = UABLogger.getLogger();
  private static final Logger LOGGER = Logger.getLogger(AServiceGenerator.class.getName());

  protected static final String SERVICES_PATH = ":Services:";

  /**
   * Constructor of the abstract class.
   * 
   * @param service
   *          the service name.
   * @throws ServiceGeneratorException if the generator cannot be initialized.
   */
  protected AServiceGenerator(String service) throws ServiceGeneratorException {

    try {
      this.config = CoreManager.getITechnicalParameters().getXMLConfigMapper();
      // The application path is the folder that holds the configuration file. getFile can throw
      // IOException, which is caught below.
      this.applicationPath = this.config.getConfigResource().getFile().getParent();

      this.pluginId = "ExtendedConfigGenerator";

      this.serviceName = service;

      this.generationProcessor = GenerationProcessor.getInstance();

      this.deviceTypeFactory = DeviceTypeFactory.getInstance();

    }
    catch (IOException | BaseDeviceTypeFactory.CouldNotGetDeviceTypeFactoryException e) {

      // The cause goes only to the log; the thrown exception carries just the message text.
      String message = "Exception initializing the service generator instance: " + e.getMessage();
      LOGGER.log(Level.SEVERE, message, e);
      throw new ServiceGeneratorException(message);
    }
  }

  /**
   * Upgrades user input files that are service specific.
   * */
  protected abstract void upgradeUserInputFiles();

  /**
   * Processes the Unicos templates for the current output format. First, the select instances template is processed. The select instances tree is set to the
   * service in case of successful processation. Then, the rename template is processed. In the end, the method
   * {@link IService#generateInputFiles(String...)} is invoked.
   * 
   * @param params the parameters passed to the input files generation
   * @return true if both templates have been processed successfully, false otherwise.
   * @throws GenerationException if the generation templates files do not exist or the generation fails.
   */
  protected boolean processGenerationTemplates(String... params) throws GenerationException {

    // Reports that the templates handling is about to start.
    String message = "Generating " + serviceName + " data from Jython templates.";
    UABLOGGER.log(Level.INFO, message, UserReportGenerator.type.PROGRAM);

    // Report that the select instances template handling is about to start.
    UABLOGGER.log(Level.INFO, "Processing the Select Instances template.", UserReportGenerator.type.PROGRAM);

    // Validate that there are adapted generation templates files, else, generation cannot continue.
    StringBuilder errorMessage = new StringBuilder();
    // Both template paths are checked before throwing, so a single GenerationException lists every
    // missing file and the folder to copy them from.
    if (!new File(selectInstancesFileLocation).exists()) {
      errorMessage.append("\nFile does not exist : ").append(selectInstancesFileLocation);
    }
    if (!new File(renameDataFileLocation).exists()) {
      errorMessage.append("\nFile does not exist : ").append(renameDataFileLocation);
    }
    if (errorMessage.length() > 0) {
      errorMessage.append("\nPlease copy and adapt file(s) from: ").append(globalTemplatesFolder);
      throw new GenerationException(errorMessage.toString());
    }

    // A failed template does not stop the run: the trees and input files are still generated, and
    // the failure shows only as a false return.
    boolean retVal = true;

    // Process the select instance template
    if (!generationProcessor.processUnicosTemplate(new File(selectInstancesFileLocation), "SelectInstances", new Object[]{})) {
      retVal = false;
    }

    // Generate the tree structures required to generate the current service instances input file.
    this.serviceInstance.generateTrees();

    // Report that the rename data template handling is about to start.
    UABLOGGER.log(Level.INFO, "Processing the Rename Data template.", UserReportGenerator.type.PROGRAM);

    // Process the rename data template.
    if (!generationProcessor.processUnicosTemplate(new File(renameDataFileLocation), "RenamePublicationData", new Object[]{})) {
      retVal = false;
    }

    // Generate the input file for the current service (FlexExtractor input file)
    this.serviceInstance.generateInputFiles(params);

    return retVal;
  }

  /**
   * Sets the instances object reference as a static object.
   * 
   * @param theInstances the instances object reference
   */
  public static void setInstances(IInstancesFacade theInstances) {
    // A single static field is shared by every generator subclass, so the last call wins for all
    // of them.
    instances = theInstances;
  }

  /**
   * Gets the common configuration parameters.
   */
  protected void getCommonParameters() {

	  // The location fields stay null until this method runs. new File(null) throws
	  // NullPointerException, so call this before processGenerationTemplates.
	  this.config = CoreManager.getITechnicalParameters().getXMLConfigMapper();

    // parseBoolean gives false for anything but "true" in any case, so a missing parameter turns
    // template generation off.
    this.generateFromTemplates =
        Boolean.parseBoolean(config.getTechnicalParameter(pluginId + SERVICES_PATH + serviceName + ":GeneralData:GenerateFromTemplates"));

    // Get the manual file definitions location
    this.allowedDataFileLocation =
        AbsolutePathBuilder.getTechnicalPathParameter(pluginId + SERVICES_PATH + serviceName + ":GeneralData:AllowedDataFile");
    // Keys are colon-separated paths, e.g. "ExtendedConfigGenerator:Services:" + serviceName +
    // ":GeneralData:SelectInstancesFile".
    this.selectInstancesFileLocation =
        AbsolutePathBuilder.getTechnicalPathParameter(pluginId + SERVICES_PATH + serviceName + ":GeneralData:SelectInstancesFile");
    this.renameDataFileLocation =
        AbsolutePathBuilder.getTechnicalPathParameter(pluginId + SERVICES_PATH + serviceName + ":GeneralData:RenameDataFile");

    this.outputFolder = AbsolutePathBuilder.getTechnicalPathParameter(pluginId + SERVICES_PATH + serviceName + ":OutputParameters:OutputFolder");

    // The two values are joined as plain strings, so the path separator between them must come
    // from one of the configured values.
    this.globalTemplatesFolder = AbsolutePathBuilder.getTechnicalPathParameter(pluginId + ":GeneralData:TemplatesFolder") + config.getTechnicalParameter(pluginId + ":GeneralData:GlobalTemplatesFolder");
  }

  /**
   * Gets the allowed data instance.
   *
   * @param context the grammar context.
   * @param factory the factory object(s) to apply upon the grammar.
   * @return the unmarshalled object instance.
   */
  protected Object getAllowedDataInstance(String context, Object... factory) {

    return XMLtoJavaMapper.getXMLRootElementFromFile(this.allowedDataFileLocation, context, factory);
  }

  /**
   * Gets the JXPath context for all service generators and instances.
   * 
   * @return the JXPathContext object.
   */
  public JXPathContext getJXPathContext() {

    // Callers must handle null when no service instance has been set yet.
    if (this.serviceInstance != null) return this.serviceInstance.getJXPathContext();
    else return null;
  }

  @Override
  public IService getServiceInstance() {
    return this.serviceInstance;
  }
  
  /**
   * Upgrade resources used by the Extended config plugin.
   */
  public void serviceUpgrade() {
    // Upgrading the resource files and the user input files when newer resources are available.
    if(this.areNewResourcesAvailable())
    {
      // Resources are upgraded before user input files. User input files are upgraded only when
      // newer resources were found.
      this.upgradeResources();
      this.upgradeUserInputFiles();
    }

  }

  /**
   * Checks if new resources are available for the current service.
   * 
   * @return true if there are new resources available, false otherwise.
   */
  protected boolean areNewResourcesAvailable() {
    return ResourcesUpgrade.areNewResourcesAvailable(this.serviceName, this.applicationPath);
  }

  /**
   * Upgrade resources used by the current service.
   *
   * @return true if any errors occurred during the resources upgrade, false otherwise.
   */
  protected boolean upgradeResources() {
    return ResourcesUpgrade.upgrade(this.serviceName, this.applicationPath);
  }

  /**
   * Generates the instances file for the current service.
   * 
   * @param allowedData the allowed data file of the current Service.
   * @param generatedInstancesFile the location where to save the generated instances file.
   * @param params the parameters passed to the instances file generation.
   * @throws GenerationException if the instances file generation fails.
   */
  protected void generateInstancesFile(Object allowedData, File generatedInstancesFile, String... params) throws GenerationException {

    // Set the allowed data file for the current service
    this.serviceInstance.setAllowedData(allowedData);

    // Generates the instances files for the current service of the current output format.
    this.serviceInstance.generateInstancesFile(params);

    // The file argument is only used in this report; the service instance writes the file itself.
    String message = "The " + this.serviceName + " instances file has been generated in: " + generatedInstancesFile.getAbsolutePath();
    UABLOGGER.log(Level.FINE, message, UserReportGenerator.type.DATA);
  }

}
