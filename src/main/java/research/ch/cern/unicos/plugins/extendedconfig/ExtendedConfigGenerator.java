package research.ch.cern.unicos.plugins.extendedconfig;

import cern.fesa.tools.gedit.IGeneralEditor;
import cern.fesa.tools.gedit.IUserCallback;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.inject.Inject;
import javax.inject.Named;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.maven.artifact.versioning.DefaultArtifactVersion;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;

import research.ch.cern.unicos.core.CoreManager;
import research.ch.cern.unicos.plugins.extendedconfig.services.AServiceGenerator;
import research.ch.cern.unicos.plugins.extendedconfig.services.GenerationExecutorService;
import research.ch.cern.unicos.plugins.extendedconfig.services.IService;
import research.ch.cern.unicos.plugins.extendedconfig.services.IServiceGenerator;
import research.ch.cern.unicos.plugins.interfaces.AGenerateAction;
import research.ch.cern.unicos.plugins.interfaces.AGenerationPlugin;
import research.ch.cern.unicos.plugins.interfaces.GenerationException;
import research.ch.cern.unicos.plugins.interfaces.IPlugin;
import research.ch.cern.unicos.templateshandling.TemplatesProcessor;
import research.ch.cern.unicos.userreport.UABLogger;
import research.ch.cern.unicos.userreport.UserReportGenerator;
import research.ch.cern.unicos.utilities.AbsolutePathBuilder;
import research.ch.cern.unicos.utilities.ClassPathResourcesCopier;
import research.ch.cern.unicos.utilities.IInstancesFacade;
import research.ch.cern.unicos.utilities.PathMatchingResourceLoader;
import research.ch.cern.unicos.utilities.XMLConfigMapper;
import research.ch.cern.unicos.utilities.upgrade.ConfigFileUpgrade;
import research.ch.cern.unicos.utilities.upgrade.ConfigFileUpgradeException;

/**
 * Spring-managed plugin that keeps its section of the application file current and generates files
 * for each enabled transformation and service listed there.
 */
@Named
public class ExtendedConfigGenerator extends AGenerationPlugin {

   /**
    * Field injection happens after the constructor runs, so createServiceActions and anything else
    * called from the constructor must not use this field.
    */
   @Inject
   private GenerationExecutorService generationExecutorService;

   /**
    * The plug-in id
    */
   public static final String PLUGIN_ID = "ExtendedConfigGenerator";

   /**
    * The spring application context file containing the bean used to instantiate the ExtendedConfigGenerator plugin
    */
   private static final String APP_CONTEXT = "spring/extended-config-generator.xml";

   /**
    * The config file mapper
    */
   private XMLConfigMapper theXMLConfigMapper;

   /**
    * The project folder, containing the application configuration file
    */
   private String projectFolder;

   /**
    * Location of the specifications file
    */
   private String specsFileLocation;

   /**
    * Relative path of the plug-in configuration structure in the UnicosApplication.xml
    */
   private static final String XPATH_LOCATION = "/parameters/parameterList[name='TechnicalData']/*[name='PluginsList']/*[name='ExtendedConfigGenerator']";

   /**
    * The action used in the toolbar and the menuBar to generate the service
    */
   private AGenerateAction[] serviceActions;

   /**
    * The instance of the ExtendedConfigGenerator plug-in, this is a singleton, we don't want to reload anything
    */
   private static ExtendedConfigGenerator plugin;

   /**
    * Relative services path in the UnicosApplication.xml
    */
   private static final String SERVICES_PATH = ":Services";

   /**
    * Relative path of the resources folder
    */
   private static final String RESOURCES_CLASSPATH = "/Resources/";

   /**
    * Relative path of the generate flag of a service in the UnicosApplication.xml
    */
   private static final String GENERATE_PATH = ":GeneralData:Generate";

   /** The UAB logger */
   private static final UABLogger UABLOGGER = UABLogger.getLogger();

   private static final Logger LOGGER = Logger.getLogger(ExtendedConfigGenerator.class.getName());

   /**
    * Creates the plug-in and its service generation actions.
    */
   public ExtendedConfigGenerator() {
      // The actions are built once here and reused by both the toolbar and the menu bar.
      createServiceActions();
   }

   /**
    * This singleton is returning always the same ExtendedConfigGenerator that is a subclass of AGenerationPlugin.
    *
    * @return the ExtendedConfigGenerator plugin singleton
    */
   public static IPlugin getPluginManager() {

      // The plugin instance if already loaded from spring then it's already instantiated and has
      // a non null reference here and won't be reloaded from spring.
      if (plugin == null) {
         // Only the first call loads the Spring context. Later calls return the stored instance.
         loadSpringAppContext();
      }
      // Return the plugin instance
      return plugin;
   }

   /**
    * Load the spring application context and instantiate the plugin.
    */
   private static void loadSpringAppContext() {
      // Get the spring application context which contains the core beans.
      ApplicationContext parentContext = CoreManager.getCoreBeansFactory();

      // The plugin application context has the core one as parent.
      ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext(new String[] {
            APP_CONTEXT
      }, parentContext);

      // Initialize the extended configuration generator plugin.
      plugin = (ExtendedConfigGenerator) context.getBean("extendedConfigGenerator");

      // The bean is fetched before the context is closed. From then on the instance is reachable
      // only through the static field.
      context.close();
   }

   /**
    * Create the actions generating the instances file of each service.
    */
   private void createServiceActions() {
      ImageIcon dipIcon = null;
      ImageIcon loggingIcon = null;
      ImageIcon laserIcon = null;
      ImageIcon recipesIcon = null;

      // A failing icon leaves itself and every icon loaded after it null. The actions below are
      // still created, with a null icon where loading failed.
      try {
         dipIcon = new ImageIcon(
                                 new ClassPathResource("/research/ch/cern/unicos/plugins/extendedconfig/icons/dipIcon.png").getURL());
         loggingIcon = new ImageIcon(
                                     new ClassPathResource("/research/ch/cern/unicos/plugins/extendedconfig/icons/loggingIcon.png").getURL());
         laserIcon = new ImageIcon(
                                   new ClassPathResource("/research/ch/cern/unicos/plugins/extendedconfig/icons/laserIcon.png").getURL());
         recipesIcon = new ImageIcon(
                                     new ClassPathResource("/research/ch/cern/unicos/plugins/extendedconfig/icons/recipeIcon.png").getURL());
      } catch (IOException e) {
         String message = "The image icon located at '/research/ch/cern/unicos/plugins/extendedconfig/icons/generate.png' can't be loaded: " + e.getMessage();
         UABLOGGER.log(Level.WARNING, message);
         LOGGER.log(Level.WARNING, message, e);
      }

      // The first argument is the service key later passed to
      // generationExecutorService.getGenerator, so it has to match a service name in the plugin's
      // Services list.
      serviceActions = new AGenerateAction[] {
            new GenerateServiceInstancesAction("Dip", "Generate DIP Instances", dipIcon, "Generate DIP instances file"),
            new GenerateServiceInstancesAction("LHCLogging", "Generate LHC Logging Instances", loggingIcon, "Generate LHC logging instances file"),
            new GenerateServiceInstancesAction("Laser", "Generate LASER Instances", laserIcon, "Generate LASER instances file"),
            new GenerateServiceInstancesAction("Recipes", "Generate Recipe Instances", recipesIcon, "Generate Recipe instances file")
            };
   }

   /**
    * The AUnicosPlugin forces each plugin to have an id that is statically known and can distinguish them
    *
    * @return the id
    */
   @Override
   public final String getId() {
      return PLUGIN_ID;
   }

   /**
    * Applies the loaded configuration and sets the plug-in configuration resource back in the editor.
    */
   @Override
   protected IUserCallback getFileLoadedUserAction() {
      IGeneralEditor generalEditor = super.getGeneralEditor();
      // The editor is captured when the callback is built. The loaded config is applied first,
      // then the editor is switched back to the plugin's own config resource.
      return () -> {
         generalEditor.getLog().info("user file loaded action");
         CoreManager.getITechnicalParameters().applyConfig(generalEditor.getCurrentConfig());
         generalEditor.setCurrentConfig(theXMLConfigMapper.getConfigResource());
      };
   }

   /**
    * Method that copies the resources of plug-in extendedconfig.
    *
    * @throws IOException
    */
   private void copyTemplateFiles() throws IOException {
      projectFolder = theXMLConfigMapper.getConfigResource().getFile().getParent();

      // The classpath* prefix collects the plugin folder from every classpath entry, not only the
      // first match.
      Resource[] configResources = PathMatchingResourceLoader.loadResources("classpath*:" + this.getId() + "/");

      for (Resource resource : configResources) {

         // Only xml, py, txt and jpg files are copied, into <folder of the config
         // file>/Resources/ExtendedConfigGenerator/.
         ClassPathResourcesCopier.copyResources(resource.getURI(), projectFolder + RESOURCES_CLASSPATH + getId() + "/",
                                                new String[] {
                                                      "xml",
                                                      "py",
                                                      "txt",
                                                      "jpg"
                                                });
      }
   }

   /**
    * Deletion runs before copying, so freshly copied templates replace the old ones. An
    * IOException from either step is only logged and the caller carries on.
    */
   void substituteTemplateFilesWithCleanVersion() {
      try {
         deleteTemplateFiles();
         copyTemplateFiles();
      } catch (IOException ex) {
         LOGGER.log(Level.SEVERE, null, ex);
      }
   }

   /**
    * Method that deletes the old version of the templates existing in the plug-in resources folders.
    *
    * @throws IOException
    */
   private void deleteTemplateFiles() throws IOException {
      boolean deleteResult = false;
      // Only files ending in "_Template.py" inside the rules folder are removed. Other files there
      // are kept. listFiles returns null when the folder is absent, and then there is nothing to
      // delete.
      String oldResourcesFolder = theXMLConfigMapper.getConfigResource().getFile().getParent() + RESOURCES_CLASSPATH + getId() + "/rules/";
      File[] files = new File(oldResourcesFolder).listFiles();
      if (files == null) {
         return;
      }
      for (File file : files) {
         if (file.getName().endsWith("_Template.py")) {
            // A file that cannot be deleted is skipped silently. Only successful deletions are
            // reported.
            deleteResult = file.delete();
            if (deleteResult) {
               String message = file.getName() + " has been deleted.";
               UABLOGGER.log(Level.FINER, message, UserReportGenerator.type.DATA);
            }
         }
      }
   }

   /**
    * Inserts the plug-in configuration in the application file if missing, otherwise upgrades it when needed.
    */
   public void updateUnicosApplicationFile() {
      // The mapper is taken again from the core on every call, replacing any earlier one.
      theXMLConfigMapper = CoreManager.getITechnicalParameters().getXMLConfigMapper();
      // Checking if the Unicos Application is updated and updating it in case is necessary
      if (!theXMLConfigMapper.doesPluginConfigExist(this.getId())) {
         insertPluginParameters();
      } else {
         this.updatePluginConfiguration();
      }
   }

   /**
    * If necessary, updates the XML configuration file of the application.
    *
    */
   private void updatePluginConfiguration() {
      try {
         boolean upgradeNeeded = false;
         // Stored and shipped versions are compared with Maven version ordering, so a stored
         // "1.2.0" against a plugin "1.10.0" is older and triggers the upgrade. An equal or newer
         // stored version leaves the file and templates untouched. A missing version is treated
         // like an older one.
         boolean pluginVersionExist = theXMLConfigMapper.doesTechnicalParameterExist(getId() + ":GeneralData:Version");
         if (pluginVersionExist) {
            DefaultArtifactVersion appPluginVersion = new DefaultArtifactVersion(theXMLConfigMapper.getTechnicalParameter(getId() + ":GeneralData:Version"));
            DefaultArtifactVersion pluginVersion = new DefaultArtifactVersion(this.getVersionId());
            upgradeNeeded = appPluginVersion.compareTo(pluginVersion) < 0;
         }

         if (upgradeNeeded || !pluginVersionExist) {
            upgradePluginParameters();
            // Runs after the parameter upgrade, so it works on the reloaded mapper.
            substituteTemplateFilesWithCleanVersion();
         }
      } catch (IOException | ConfigFileUpgradeException e) {
         String message = "The upgrade of the application parameters failed: " + e.getMessage();
         // Upgrade failures are logged, not rethrown, so initialization continues with the
         // configuration as it is.
         UABLOGGER.log(Level.SEVERE, message, UserReportGenerator.type.PROGRAM);
         LOGGER.log(Level.SEVERE, message, e);
      }
   }

   /**
    * Updates the plugin's application parameters in the XML configuration file.
    *
    * @throws ConfigFileUpgradeException
    * @throws IOException
    */
   private void upgradePluginParameters() throws ConfigFileUpgradeException, IOException {
      // Upgrade the application parameters
      new ConfigFileUpgrade().upgradePluginConfig(this.getId(), theXMLConfigMapper.getConfigResource().getFile().getAbsolutePath());
      // Reload XMLConfig mapper to access the updated values
      theXMLConfigMapper = XMLConfigMapper.getFreshXMLConfig(theXMLConfigMapper.getConfigResource());

      // The three folder values are joined with no separator added, so each must carry its own
      // trailing separator. For example "Resources/ExtendedConfigGenerator/" + "rules/" +
      // "Dip_SelectInstances_Template.py".
      String userTemplatesFolder = theXMLConfigMapper.getTechnicalParameter(this.getId() + ":GeneralData:UserTemplatesFolder");
      String globalTemplatesFolder = theXMLConfigMapper.getTechnicalParameter(this.getId() + ":GeneralData:GlobalTemplatesFolder");
      String templatesFolder = theXMLConfigMapper.getTechnicalParameter(this.getId() + ":GeneralData:TemplatesFolder");
      List<String> services = theXMLConfigMapper.getTechnicalParameterStringList(this.getId() + SERVICES_PATH);
      for (String service : services) {
         theXMLConfigMapper.setNodeValue(XPATH_LOCATION + "/*[name='Services']/*[name='" + service
               + "']/*[name='GeneralData']/*[name='SelectInstancesFile']", templatesFolder + userTemplatesFolder +
               service + "_SelectInstances_Template.py");
         theXMLConfigMapper.setNodeValue(XPATH_LOCATION + "/*[name='Services']/*[name='" + service
               + "']/*[name='GeneralData']/*[name='RenameDataFile']", templatesFolder + userTemplatesFolder + service
               + "_RenamePublicationData_Template.py");
      }
      // The Recipes template paths are set whether or not Recipes appears in the Services list.
      theXMLConfigMapper.setNodeValue(XPATH_LOCATION + "/*[name='Services']/*[name='Recipes']/*[name='Templates']/*[name='RecipeInstances']", templatesFolder + globalTemplatesFolder + "RecipeInstances_Template.py");
      theXMLConfigMapper.setNodeValue(XPATH_LOCATION + "/*[name='Services']/*[name='Recipes']/*[name='Templates']/*[name='PvssRecipes']", templatesFolder + globalTemplatesFolder + "PvssRecipes_Template.py");
      // Storing the plugin version here is what makes the next updatePluginConfiguration skip the
      // upgrade. It takes effect through the saveXML below.
      theXMLConfigMapper.setNodeValue(XPATH_LOCATION + "/*[name='GeneralData']/*[name='Version']", this.getVersionId());

      theXMLConfigMapper.saveXML();

      // projectFolder follows the reloaded config resource.
      projectFolder = theXMLConfigMapper.getConfigResource().getFile().getParent();
   }

   /**
    * Inserts in the XML configuration file of the application the parameters of the ExtendedConfigGenerator plugin into
    * the TechnicalData node of the UnicosApplication.xml. Copies all the necessary files into the project folder.
    */
   private void insertPluginParameters() {
      try {
         projectFolder = theXMLConfigMapper.getConfigResource().getFile().getParent();
         // Templates are copied before the plugin config is added, because addPluginConfig points
         // at the copied file, e.g. /proj/Resources/ExtendedConfigGenerator/config/config.xml. If
         // copying throws, addPluginConfig is not reached and the next call takes the insert
         // branch again.
         copyTemplateFiles();
         // The config path is built with File.separator, unlike the "/"-joined copy destination.
         theXMLConfigMapper.addPluginConfig(this.getId(), projectFolder + File.separator + "Resources" + File.separator + this.getId() + File.separator + "config" + File.separator + "config.xml");
         theXMLConfigMapper.setNodeValue(XPATH_LOCATION + "/*[name='GeneralData']/*[name='Version']", this.getVersionId());
      } catch (IOException | XMLConfigMapper.CouldNotAddPluginConfigException e) {
         String message = "Error while copying the plug-in resources into the project folder: " + e.getMessage();
         UABLOGGER.log(Level.SEVERE, message, UserReportGenerator.type.DATA);
         LOGGER.log(Level.SEVERE, message, e);
      }
   }

   /*
    * (non-Javadoc)
    * @see research.ch.cern.unicos.plugins.interfaces.AGenerationPlugin#initializeGeneralEditor()
    */
   @SuppressWarnings("unchecked")
   @Override
   protected void initializeGeneralEditor() {
      super.initializeGeneralEditor();

      IGeneralEditor editor = super.getGeneralEditor();
      // An empty array means no attribute is hidden in the editor.
      String[] ignoredAttributeNames = new String[0];
      editor.setIgnoredAttributeNames(ignoredAttributeNames);
   }

   /*
    * (non-Javadoc)
    * @see research.ch.cern.unicos.plugins.interfaces.AGenerationPlugin#setEditorToolbar()
    */
   @Override
   protected void setEditorToolbar() {
      super.setEditorToolbar();
      // Service actions are added after the base toolbar items.
      for (AGenerateAction action : serviceActions) {
         super.addToolbarAction(action);
      }
   }

   /*
    * (non-Javadoc)
    * @see research.ch.cern.unicos.plugins.interfaces.AGenerationPlugin#setEditorMenubar()
    */
   @Override
   protected void setEditorMenubar() {
      super.setEditorMenubar();
      // Service actions are added after the base menu items, under the "User's" menu.
      for (AGenerateAction action : serviceActions) {
         super.addMenuAction(action, "User's");
      }
   }

   /**
    * Reconnect the XMLConfigMapper and the IProject instances in order to get the updated config and specs.
    *
    * @throws GenerationException
    */
   private void reconnectConfiguration() throws GenerationException {
      // Generators read instances through the static AServiceGenerator.setInstances, so every
      // generation must reconnect before running to pick up the current specs.
      theXMLConfigMapper = super.getXMLConfig();

      IInstancesFacade specs = super.getUnicosProject();

      // Set the specs path.
      specsFileLocation = specs.getSpecsPath();

      // Set the instances in the ExtendedConfigGenerator, the generators can use it.
      AServiceGenerator.setInstances(specs);
   }

   /*
    * (non-Javadoc)
    * @see research.ch.cern.unicos.plugins.interfaces.AGenerationPlugin#initialize(boolean)
    */
   @Override
   protected void initialize(boolean checkCompatibility) throws GenerationException {
      // The application file is inserted or upgraded before the base initialization, so that step
      // sees the plugin's configuration.
      updateUnicosApplicationFile();
      super.initialize(checkCompatibility);
   }

   /**
    * Generate the config files
    *
    * @throws GenerationException
    *            in case of errors
    */
   protected void generate() throws GenerationException {

      // Compatibility checking is turned off for this generation.
      initialize(false);

      // Reconnect the configuration, before generation start.
      reconnectConfiguration();

      // Generate the transformations
      processTransformations();

      // Generate the services
      processServices();
   }

   /**
    * Processes the transformations.
    */
   private void processTransformations() {

      List<String> transformations = theXMLConfigMapper.getTechnicalParameterStringList(this.getId() + ":Transformations");
      for (String transformation : transformations) {
         try {
            // As with services, a missing or non-"true" Generate flag skips the transformation. A
            // failing transformation is logged and the loop moves on to the next one.
            Boolean generate = Boolean.parseBoolean(theXMLConfigMapper.getTechnicalParameter(this.getId() + ":Transformations:" + transformation
                  + ":GeneralData:Generate"));
            // Skip the generation of the transformation if requested.
            if (generate) {
               String message = "Generating the " + transformation + " files.";
               UABLOGGER.log(Level.INFO, message, UserReportGenerator.type.PROGRAM);

               generationExecutorService.processTransformation(this.getId(), "Transformations", transformation,
                                                               specsFileLocation);
            } else {
               String message = "The " + transformation + " files will not be generated (user decision)";
               UABLOGGER.log(Level.INFO, message, UserReportGenerator.type.PROGRAM);
            }
         } catch (GenerationException e) {
            String message = "Error processing the " + transformation + " transformation: " + e.getMessage();
            UABLOGGER.log(Level.SEVERE, message);
            LOGGER.log(Level.SEVERE, message, e);
         }
      }
   }

   /**
    * Processes the services.
    */
   private void processServices() {

      List<String> services = theXMLConfigMapper.getTechnicalParameterStringList(this.getId() + SERVICES_PATH);
      for (String service : services) {
         try {
            // Boolean.parseBoolean yields false for a missing value and for anything but "true" in
            // any case, so such a service is skipped as if the user disabled it.
            Boolean generate = Boolean.parseBoolean(theXMLConfigMapper.getTechnicalParameter(this.getId() + SERVICES_PATH + ":"
                  + service + GENERATE_PATH));
            // Skip the generation of the service if requested.
            if (generate) {
               String message = "Generating the " + service + " files.";
               UABLOGGER.log(Level.INFO, message, UserReportGenerator.type.PROGRAM);

               generationExecutorService.generate(service);
            } else {
               String message = "The " + service + " files will not be generated (user decision)";
               UABLOGGER.log(Level.INFO, message, UserReportGenerator.type.PROGRAM);
            }
         } catch (GenerationException e) {
            String message = "Error processing the " + service + " service: " + e.getMessage();
            UABLOGGER.log(Level.SEVERE, message);
            LOGGER.log(Level.SEVERE, message, e);
         }
      }
   }

   /**
    * Updates the last generation date fields in the UnicosApplication.xml.
    */
   protected void updateGenerationInfo() {
      try {
         XMLConfigMapper config = CoreManager.getITechnicalParameters().getXMLConfigMapper();
         String instancesFileName = config.getApplicationParameter("GeneralData:InstancesConfigurationFileName");
         File instancesFile = new File(AbsolutePathBuilder.getApplicationPathParameter("GeneralData:InstancesConfigurationFileName"));
         // File.lastModified returns 0 when the instances file does not exist, so
         // InstancesLastModified is then written as the epoch instant.
         long lastModified = instancesFile.lastModified();
         GregorianCalendar calendar = new GregorianCalendar();
         calendar.setTimeInMillis(lastModified);
         DatatypeFactory datatypeFactory = DatatypeFactory.newInstance();
         XMLGregorianCalendar instancesLastModified = datatypeFactory.newXMLGregorianCalendar(calendar);
         // The instances timestamp has already been converted above, so the calendar can be reset
         // to the current time.
         calendar.setTimeInMillis(System.currentTimeMillis());
         XMLGregorianCalendar currentTime = datatypeFactory.newXMLGregorianCalendar(calendar);

         // Service flags are read from theXMLConfigMapper, while the dates are written and saved
         // through config, the core's current mapper.
         List<String> services = theXMLConfigMapper.getTechnicalParameterStringList(this.getId() + SERVICES_PATH);
         for (String service : services) {
            Boolean generate = Boolean.parseBoolean(theXMLConfigMapper.getTechnicalParameter(this.getId() + SERVICES_PATH
                  + ":" + service + GENERATE_PATH));
            if (generate) {
               // Per-service generation info is written only for services whose Generate flag is
               // set.
               String generationInfoPath = "/parameters/*[name='TechnicalData']/*[name='PluginsList']/*[name='" + this.getId() + "']/*[name='Services']/*[name='" + service + "']/*[name='GenerationInfo']";

               // write the date then
               config.setNodeValue(generationInfoPath + "/*[name='InstancesConfigurationFileName']", instancesFileName);
               config.setNodeValue(generationInfoPath + "/*[name='InstancesLastModified']", instancesLastModified);
               config.setNodeValue(generationInfoPath + "/*[name='LastGeneration']", currentTime);
            }
         }

         // The plugin-wide generation info is written even when no service has Generate set.
         config.setNodeValue("/parameters/*[name='TechnicalData']/*[name='PluginsList']/*[name='" + this.getId() + "']"
               + "/*[name='GenerationInfo']/*[name='InstancesConfigurationFileName']", instancesFileName);
         config.setNodeValue("/parameters/*[name='TechnicalData']/*[name='PluginsList']/*[name='" + this.getId() + "']"
               + "/*[name='GenerationInfo']/*[name='InstancesLastModified']", instancesLastModified);
         config.setNodeValue("/parameters/*[name='TechnicalData']/*[name='PluginsList']/*[name='" + this.getId() + "']"
               + "/*[name='GenerationInfo']/*[name='LastGeneration']", currentTime);

         // Save the modifications
         config.saveXML();
      } catch (DatatypeConfigurationException e) {
         String message = "Exception creating a new DatatypeFactory instance: " + e.getMessage();
         LOGGER.log(Level.SEVERE, message, e);
         writeErrorInUABLog(message);
         writeInfoInUABLog("The plug-in generation info couldn't be written in the UnicosApplication.xml file");
      }
   }

   /**
    * Generates the instances file of the selected service.
    *
    * @param serviceName
    * @throws GenerationException
    */
   private void generateServiceInstancesFile(String serviceName) throws GenerationException {

      // Unlike generate, this calls the base initialize directly, so the application file is
      // neither inserted nor upgraded before a single-service generation.
      super.initialize(false);

      // The generator is looked up before reconnecting, so an unknown service name fails before
      // the configuration is touched.
      IServiceGenerator generator = generationExecutorService.getGenerator(serviceName);

      // Reconnect the configuration, before generation start.
      reconnectConfiguration();

      generator.generateInstancesFile();
   }

   /**
    * Method to be used by the PluginFacade to have access to the instances object.
    *
    * @param serviceName
    * @return the service instance of the given service generator
    */
   public IService getServiceInstance(String serviceName) {
      IServiceGenerator generator = generationExecutorService.getGenerator(serviceName);
      return generator.getServiceInstance();
   }

   /**
    * Non-static so that it can reach the plugin's generation thread and
    * generateServiceInstancesFile.
    */
   public class GenerateServiceInstancesAction extends AGenerateAction {

      private static final long serialVersionUID = 2014552187396786556L;
      private final String service;

      /**
       * Action initializer
       *
       * @param service
       * @param name
       * @param icon
       * @param tooltip
       */
      public GenerateServiceInstancesAction(String service, String name, Icon icon, String tooltip) {
         super(name, icon, tooltip);
         this.service = service;
      }

      /*
       * (non-Javadoc)
       * @see
       * java.awt.event.ActionListener#actionPerformed(java.awt
       * .event.ActionEvent)
       */
      @Override
      public void actionPerformed(ActionEvent event) {
         String message = "Generating " + service + " Instances XML file";
         UABLOGGER.info(message);

         generateInstances();
      }

      /**
       * Generate instances
       */
      private void generateInstances() {
         // Each click starts a new thread and replaces the reference in mGenerationThread.
         mGenerationThread = new Thread(new GenerateInstancesTask(service),
                                        "ExtConfigGenerationThread");
         mGenerationThread.start();
      }
   }

   /**
    * The thread which performs the actual generation.
    */
   private class GenerateInstancesTask implements Runnable {

      private final String service;

      /**
       * Constructor
       */
      GenerateInstancesTask(String service) {
         this.service = service;
      }

      /*
       * (non-Javadoc)
       * @see java.lang.Runnable#run()
       */
      @Override
      public void run() {
         try {
            writeInfoInUABLog("Generation is started");
            // Template paths are cleared before each single-service generation.
            TemplatesProcessor.getInstance().clearPath();

            generateServiceInstancesFile(service);
            writeInfoInUABLog("Generation is finished");
         } catch (GenerationException e) {
            LOGGER.log(Level.SEVERE, "Exception running plug-in generation: ", e);
            writeErrorInUABLog(e.getMessage());
            // The hint is optional and is reported only when present.
            String hint = e.getHint();
            if (hint != null) {
               writeConfigInUABLog(hint);
            }
         } catch (Exception e) {
            String errorMessage = "The generation has failed: ";
            if (e.getMessage() != null) {
               errorMessage += e.getMessage();
            }
            LOGGER.log(Level.SEVERE, errorMessage, e);
            writeErrorWithStackTrace(errorMessage, e);
         } finally {
            // The progression bar is always completed, even when an exception was thrown
            setGenerationPercentage(100.0);

            // Runs on success and failure alike, so the next generation starts with fresh
            // counters.
            UABLogger.resetCounters();
         }
      }
   }

   /*
    * (non-Javadoc)
    * @see
    * research.ch.cern.unicos.plugins.interfaces.AGenerationPlugin#executeSemanticRules()
    */
   @Override
   public boolean executeSemanticRules() {
      return false;
   }
}
