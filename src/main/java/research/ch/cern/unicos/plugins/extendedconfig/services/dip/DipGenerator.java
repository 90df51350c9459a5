/*
 * Drives the DIP service generation through the steps of the base generator. getParameters() must
 * run first, since it sets the input and instances file paths that the other methods read.
 * generate() loads the allowed publications and builds a Dip instance over the instances. Next,
 * when template generation is on, it writes the configs and publications files from the templates.
 * It then processes both files into a temporary file and hands that file to the output formats
 * processor. generateInstancesFile() builds the same instance and writes the starting publications
 * file.
 */
package research.ch.cern.unicos.plugins.extendedconfig.services.dip;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.inject.Named;
import javax.xml.bind.JAXBException;

import research.ch.cern.unicos.plugins.extendedconfig.dip.allowedpublications.AllowedPublications;
import research.ch.cern.unicos.plugins.extendedconfig.services.AServiceGenerator;
import research.ch.cern.unicos.plugins.extendedconfig.services.ServiceGeneratorException;
import research.ch.cern.unicos.plugins.interfaces.GenerationException;
import research.ch.cern.unicos.userreport.UABLogger;
import research.ch.cern.unicos.userreport.UserReportGenerator;
import research.ch.cern.unicos.utilities.AbsolutePathBuilder;

/**
 * <h1>DIP publications generator.</h1>
 */
@Named("Dip")
public class DipGenerator extends AServiceGenerator {
    /**
     * Either the user files or the files that the templates write in the output folder, as chosen
     * by getParameters().
     */
    private String dipConfigsFile;
    private String dipPublicationsFile;
    /**
     * Always the output folder plus the DipPublicationsFile output parameter, which is the same
     * path as dipPublicationsFile in template mode.
     */
    private String generatedInstancesFile;

    private AllowedPublications allowedData;

    /**
     * Package name passed to getAllowedDataInstance() to read the allowed publications data.
     */
    private static final String ALLOWED_DATA_CONTEXT = "research.ch.cern.unicos.plugins.extendedconfig.dip.allowedpublications";

    private static final Logger LOGGER = Logger.getLogger(DipGenerator.class.getName());
    private static final UABLogger UABLOGGER = UABLogger.getLogger();

    /**
     * Default constructor: it retrieves the common data for all the generators.
     *
     * @throws ServiceGeneratorException
     *             if the generator cannot be initialized
     */
    public DipGenerator() throws ServiceGeneratorException {
        super("Dip");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean generate() throws GenerationException {
        // Parameters come first because the file fields and generateFromTemplates read below are
        // set here.
        getParameters();
        serviceUpgrade();
        allowedData = (AllowedPublications) getAllowedDataInstance(ALLOWED_DATA_CONTEXT);
        try {
            serviceInstance = new Dip(instances);
            serviceInstance.setAllowedData(allowedData);
            // In template mode the templates write the two files whose paths getParameters() took
            // from the output parameters, and these files are then read back as input.
            if (generateFromTemplates) {
                processGenerationTemplates(dipConfigsFile, dipPublicationsFile);
            } else {
                UABLOGGER.log(Level.INFO, "Generating DIP publications from user inputs.", UserReportGenerator.type.PROGRAM);
            }

            // The processed file only feeds the output formats, so it is removed when the JVM
            // exits.
            File tmpFile = File.createTempFile("Dip", null);
            tmpFile.deleteOnExit();
            serviceInstance.processInputFiles(tmpFile.getAbsolutePath(), dipConfigsFile, dipPublicationsFile);
            outputFormatsProcessor.process(pluginId, "Services", serviceName, tmpFile);
            return true;
        } catch (JAXBException | IOException e) {
            String message = "Exception in generate() method of DipGenerator: " + e.getMessage();
            LOGGER.log(Level.SEVERE, message, e);
            throw new GenerationException(message);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean generateInstancesFile() throws GenerationException {
        getParameters();
        serviceUpgrade();
        allowedData = (AllowedPublications) getAllowedDataInstance(ALLOWED_DATA_CONTEXT);
        try {
            serviceInstance = new Dip(instances);
        } catch (JAXBException e) {
            String message = "Exception creating the DIP instance: " + e.getMessage();
            LOGGER.log(Level.SEVERE, message, e);
            throw new GenerationException(message);
        }

        // The path is passed as a File and again as the first string parameter.
        super.generateInstancesFile(allowedData, new File(generatedInstancesFile), generatedInstancesFile);
        return true;
    }

    /**
     * Gets the common parameters and the DIP input files: the user files, or the files written from the templates.
     *
     * @throws GenerationException
     *             if a user input file doesn't exist
     */
    private void getParameters() throws GenerationException {
        getCommonParameters();

        // Prefix of the technical parameter keys of this service, e.g. pluginId + SERVICES_PATH +
        // "Dip" + ":GeneralData:DipConfigsUserFile".
        String servicePath = pluginId + SERVICES_PATH + serviceName;
        if (generateFromTemplates) {
            dipConfigsFile = outputFolder + pathSeparator + config.getTechnicalParameter(servicePath + ":OutputParameters:DipConfigsFile");
            dipPublicationsFile = outputFolder + pathSeparator
                                  + config.getTechnicalParameter(servicePath + ":OutputParameters:DipPublicationsFile");
        } else {
            dipConfigsFile = AbsolutePathBuilder.getTechnicalPathParameter(servicePath + ":GeneralData:DipConfigsUserFile");
            dipPublicationsFile = AbsolutePathBuilder.getTechnicalPathParameter(servicePath + ":GeneralData:DipPublicationsUserFile");
            // Only user files are checked here; template files don't exist until
            // processGenerationTemplates() writes them.
            if (!(new File(dipConfigsFile)).exists()) {
                throw new GenerationException("The DIP Configs file doesn't exist: " + dipConfigsFile);
            }
            if (!(new File(dipPublicationsFile)).exists()) {
                throw new GenerationException("The DIP Publications file doesn't exist: " + dipPublicationsFile);
            }
        }

        generatedInstancesFile = outputFolder + pathSeparator
                                 + config.getTechnicalParameter(servicePath + ":OutputParameters:DipPublicationsFile");
    }

    /**
     * The DIP user input files need no upgrade, so this step of serviceUpgrade() does nothing.
     */
    @Override
    protected void upgradeUserInputFiles() {
        // Intentionally empty method
    }
}
