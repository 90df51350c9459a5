/*
 * Runs the Recipes service. It resolves input, template and output paths from the technical
 * configuration, then builds a Recipes service instance with the allowed recipe types. Recipe
 * definitions come either from generation templates or from user input files. It writes a PVSS
 * import file and a temporary file that is handed to the output formats processor. Every public
 * entry point calls getParameters first, because all the path fields it fills are shared by the
 * later steps. A separate upgrade path rewrites the user's recipe class file with an XSLT, keeping
 * a backup.
 */
package research.ch.cern.unicos.plugins.extendedconfig.services.recipes;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.inject.Named;
import javax.xml.bind.JAXBException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamSource;

import org.springframework.core.io.Resource;

import research.ch.cern.unicos.plugins.extendedconfig.ExtendedConfigLogger;
import research.ch.cern.unicos.plugins.extendedconfig.recipes.recipetype.RcpTypes;
import research.ch.cern.unicos.plugins.extendedconfig.services.AServiceGenerator;
import research.ch.cern.unicos.plugins.extendedconfig.services.ServiceGeneratorException;
import research.ch.cern.unicos.plugins.interfaces.GenerationException;
import research.ch.cern.unicos.userreport.UABLogger;
import research.ch.cern.unicos.userreport.UserReportGenerator;
import research.ch.cern.unicos.utilities.AbsolutePathBuilder;
import research.ch.cern.unicos.utilities.PathMatchingResourceLoader;
import research.ch.cern.unicos.utilities.StreamCopier;
import research.ch.cern.unicos.utilities.xml.XMLTransform;

/**
 * The Recipes service generator
 */
@Named("Recipes")
public class RecipesGenerator extends AServiceGenerator {

    private String recipeClassFile;
    private String recipeInstanceFile;
    private String pvssImportFile;
    private RcpTypes allowedData;

    /**
     * JAXB context package handed to getAllowedDataInstance; the root element it yields is cast to
     * RcpTypes, so the package must contain that type.
     */
    private static final String ALLOWED_DATA_CONTEXT = "research.ch.cern.unicos.plugins.extendedconfig.recipes.recipetype";

    /**
     * Set by getParameters; in user-input mode, generate() builds the instances file only while
     * this is true.
     */
    private boolean generateInstances;
    private String recipeInstancesTemplate;
    private String pvssRecipesTemplate;

    private static final UABLogger UABLOGGER = UABLogger.getLogger();

    private static final Logger LOGGER = Logger.getLogger(RecipesGenerator.class.getName());

    /**
     * Creates a RecipesGenerator instance.
     *
     * @throws ServiceGeneratorException if the service cannot be initialized.
     */
    public RecipesGenerator() throws ServiceGeneratorException {
        super("Recipes");
    }

    /**
     * Fills every path field from the technical parameters; forGenerate only controls whether a
     * missing user class file is an error.
     */
    private void getParameters(final boolean forGenerate) throws GenerationException {
        getCommonParameters();

        // Input data
        if (this.generateFromTemplates) {
            // In template mode the class file is produced by template processing, so its path lies
            // in the output folder rather than among the user files.
            this.recipeClassFile = this.outputFolder + this.pathSeparator + this.config.getTechnicalParameter(
                    this.pluginId + ":Services:" + this.serviceName + ":OutputParameters:ClassOutputFile");
        } else {
            this.recipeClassFile = AbsolutePathBuilder.getTechnicalPathParameter(
                    this.pluginId + ":Services:" + this.serviceName + ":GeneralData:RecipeClassesUserFile");

            // upgradeUserInputFiles passes false, so a missing class file there ends in a warning
            // instead of this exception.
            if (forGenerate) {
                final File rcpClassFile = new File(this.recipeClassFile);

                if (!rcpClassFile.exists()) {
                    throw new GenerationException("The recipe class definitions file doesn't exist: " + rcpClassFile.getAbsolutePath());
                }
            }
        }

        this.recipeInstanceFile = AbsolutePathBuilder.getTechnicalPathParameter(
                this.pluginId + ":Services:" + this.serviceName + ":GeneralData:RecipeInstancesUserFile");

        this.recipeInstancesTemplate = AbsolutePathBuilder.getTechnicalPathParameter(
                this.pluginId + ":Services:" + this.serviceName + ":Templates:RecipeInstances");

        this.pvssRecipesTemplate = AbsolutePathBuilder.getTechnicalPathParameter(
                this.pluginId + ":Services:" + this.serviceName + ":Templates:PvssRecipes");

        this.generateInstances = true;

        if (!this.generateInstances) {
            final File rcpInstFile = new File(this.recipeInstanceFile);

            if (!rcpInstFile.exists()) {
                throw new GenerationException("The recipe instance definitions file doesn't exist: " + rcpInstFile.getAbsolutePath());
            }
        }

        // Output data
        this.pvssImportFile = this.config.getTechnicalParameter(
                this.pluginId + ":Services:" + this.serviceName + ":OutputParameters:OutputFile");

        // The application name goes before the last dot, e.g. "Recipes.txt" with application "App"
        // gives outputFolder + separator + "Recipes_App.txt"; with no dot, pos becomes the length
        // and the extension is empty, giving "Recipes_App".
        int pos = this.pvssImportFile.lastIndexOf('.');
        final String fileExtension;
        if (pos < 0) {
            pos = this.pvssImportFile.length();
            fileExtension = "";
        } else {
            fileExtension = this.pvssImportFile.substring(pos);
        }

        final String applicationName = this.config.getTechnicalParameter("GeneralData:ApplicationName");

        this.pvssImportFile = this.outputFolder + this.pathSeparator + this.pvssImportFile.substring(0, pos) + "_" +
                applicationName + fileExtension;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean generate() throws GenerationException {
        // Parameters are resolved before serviceUpgrade and before anything below reads the path
        // fields.
        this.getParameters(true);
        this.serviceUpgrade();

        try {
            // The allowed types are loaded first so the new Recipes instance can be given them on
            // the next lines.
            this.allowedData = (RcpTypes) this.getAllowedDataInstance(ALLOWED_DATA_CONTEXT);
            this.serviceInstance = new Recipes(this.instances);
            this.serviceInstance.setAllowedData(this.allowedData);

            // If the recipe definitions are generated from input templates...
            if (this.generateFromTemplates) {
                // The recipe defs templates are processed to generate the files containing the definitions
                this.processGenerationTemplates(this.recipeClassFile, this.recipeInstanceFile, this.recipeInstancesTemplate);
            } else {
                // The input parameters are used to generate the files containing the recipe definitions
                UABLOGGER.log(Level.INFO, "Generating Recipes data from user inputs.", UserReportGenerator.type.PROGRAM);

                // generateInstancesFile reruns getParameters and creates a fresh Recipes instance,
                // replacing the one created above.
                if (this.generateInstances) {
                    this.generateInstancesFile();
                }
            }

            UABLOGGER.log(Level.INFO, "Generating pvss recipe import file.", UserReportGenerator.type.PROGRAM);

            // The recipe definitions are processed to generate the PVSS recipe import file
            this.serviceInstance.processInputFiles(
                this.pvssImportFile, new String[] { this.recipeClassFile, this.recipeInstanceFile, this.pvssRecipesTemplate });

            // The recipe definitions are processed into a temp file used for the other output formats
            final File tmpFile = File.createTempFile("Recipes", null);
            // The temp file is kept until the JVM exits so the output formats processor can still
            // read it.
            tmpFile.deleteOnExit();
            this.serviceInstance.processInputFiles(tmpFile.getAbsolutePath(), new String[] { this.recipeClassFile, this.recipeInstanceFile });

            // The service output is processed to generate the requested output formats (if any)
            this.outputFormatsProcessor.process(this.pluginId, "Services", this.serviceName, tmpFile);
        } catch (final JAXBException | IOException e) {
            // Only the message text is passed into the GenerationException; the stack trace is
            // kept only in the log.
            final String message = "Exception in generate() method of RecipesGenerator: " + e.getMessage();
            LOGGER.log(Level.SEVERE, message, e);
            throw new GenerationException(message);
        }

        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean generateInstancesFile() throws GenerationException {
        // Also callable on its own, so it resolves parameters and checks that the class file
        // exists before anything is generated.
        this.getParameters(true);
        this.allowedData = (RcpTypes) this.getAllowedDataInstance(ALLOWED_DATA_CONTEXT);

        try {
            this.serviceInstance = new Recipes(this.instances);
        } catch (final JAXBException e) {
            final String message = "Exception creating the Recipes instance: " + e.getMessage();
            LOGGER.log(Level.SEVERE, message, e);
            throw new GenerationException(message);
        }

        // Delegates to the base class with the instances file as target, plus the class file,
        // instances file and template paths.
        super.generateInstancesFile(this.allowedData,
                                    new File(this.recipeInstanceFile),
                                    this.recipeClassFile,
                                    this.recipeInstanceFile,
                                    this.recipeInstancesTemplate);

        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void upgradeUserInputFiles() {
        try {
            // Nothing here propagates an exception: every listed exception is caught and logged at
            // the end, and a missing resource returns early after logging.
            this.getParameters(false); // Don't check the input files existence

            // Get the resource containing the XSLT to upgrade the recipe class definitions
            final Resource upgradeRcpClassXslt = PathMatchingResourceLoader.loadResource(
                    "classpath:" + this.pluginId + "/config/Recipes/UpgradeRcpClassDefinitions.xslt");
            // Without the upgrade XSLT no change is made to the user file; the problem is only
            // reported.
            if (upgradeRcpClassXslt == null) {
                final String message = "The upgrade of the input files couldn't be completed. "
                        + "The classpath resource UpgradeRcpClassDefinitions.xslt is not available.";
                UABLOGGER.log(Level.SEVERE, message, UserReportGenerator.type.DATA);
                return;
            }

            // Get the resource containing the new recipe class definitions XML model file
            final Resource rcpClassDefinitionsModel = PathMatchingResourceLoader.loadResource(
                    "classpath:" + this.pluginId + "/config/Recipes/RcpClassDefinitionsModel.xml");
            if (rcpClassDefinitionsModel == null) {
                final String message = "The upgrade of the input files couldn't be completed. "
                        + "The classpath resource RcpClassDefinitionsModel.xml is not available.";
                UABLOGGER.log(Level.SEVERE, message, UserReportGenerator.type.DATA);
                return;
            }

            // Copy the recipe class definitions model resource to a temp file
            final File rcpClassDefModelFile = File.createTempFile(this.pluginId, this.serviceName);
            rcpClassDefModelFile.deleteOnExit();
            StreamCopier.copy(rcpClassDefinitionsModel.getInputStream(), rcpClassDefModelFile);

            // If the user file doesn't exist, nothing can be upgraded
            final File tmpRcpClassFile = new File(this.recipeClassFile);
            // The model is copied before this check, so a temp file is created even when there is
            // no user file to upgrade.
            if (!tmpRcpClassFile.exists()) {
                UABLOGGER.log(Level.WARNING, "Recipe classes file doesn't exist", UserReportGenerator.type.DATA);
                return;
            }

            // The temp file where the recipe class definitions are upgraded is created
            final File tmpFile = File.createTempFile(this.pluginId, this.serviceName);
            tmpFile.deleteOnExit();

            // Create a backup of the recipe class definitions file
            StreamCopier.copy(new FileInputStream(this.recipeClassFile), this.recipeClassFile + ".bak");

            // The recipe class definitions XML is upgraded with the XSLT and stored into the temp file
            final XMLTransform transformer = new XMLTransform(upgradeRcpClassXslt.getInputStream());
            // The stylesheet reads the new class definitions model through the modelFile
            // parameter, given as an absolute path.
            transformer.setParameter("modelFile", rcpClassDefModelFile.getAbsolutePath());
            final StreamSource source = new StreamSource(this.recipeClassFile);
            transformer.transform(source, tmpFile);

            // The upgraded input file is copied to the user recipe class definitions input file
            StreamCopier.copy(new FileInputStream(tmpFile), this.recipeClassFile);
            tmpFile.deleteOnExit();
        } catch (final IOException | TransformerException | GenerationException e) {
            // Errors are logged and swallowed, so generation continues with whatever class file is
            // in place.
            ExtendedConfigLogger.log(e, "Exception upgrading the user input files.");
        }
    }
}
