package research.ch.cern.unicos.plugins.extendedconfig.services.lhclogging;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.inject.Named;
import javax.xml.bind.JAXBException;

import research.ch.cern.unicos.plugins.extendedconfig.lhclogging.allowedloggings.AllowedLoggings;
import research.ch.cern.unicos.plugins.extendedconfig.services.AServiceGenerator;
import research.ch.cern.unicos.plugins.extendedconfig.services.ServiceGeneratorException;
import research.ch.cern.unicos.plugins.interfaces.GenerationException;
import research.ch.cern.unicos.userreport.UABLogger;
import research.ch.cern.unicos.userreport.UserReportGenerator;
import research.ch.cern.unicos.utilities.AbsolutePathBuilder;

/**
 * LHC logging generation plug-in.
 */
@Named ("LHCLogging")
public class LHCLoggingGenerator extends AServiceGenerator
{
	// User definitions XML file.
	private String loggingFile;
	// Always the same path as the template output file.
	private String generatedInstancesFile;
	private AllowedLoggings allowedData;

	private static final String ALLOWED_DATA_CONTEXT = "research.ch.cern.unicos.plugins.extendedconfig.lhclogging.allowedloggings";

	private static final UABLogger UABLOGGER = UABLogger.getLogger();
	private final static Logger LOGGER = Logger.getLogger(LHCLoggingGenerator.class.getName());

	/**
	 * LHC logging generation plugin constructor.
	 * @throws ServiceGeneratorException if the generator cannot be initialized.
	 */
	public LHCLoggingGenerator() throws ServiceGeneratorException
	{
		super("LHCLogging");
	}

	/**
	 * Gets the common parameters ({@link #getCommonParameters()}, which also sets {@link #generateFromTemplates}),
	 * then the LHC logging input file: the user file, or the file written from the templates in the output folder.
	 * The generated instances file is written in the output folder too.
	 * @throws GenerationException if the LHC logging user file doesn't exist.
	 */
	private void getParameters() throws GenerationException
	{
		getCommonParameters();

		// Computed in both modes: it is the template input in template mode, and always the target
		// of the instances file.
		String outputFile = outputFolder + pathSeparator
			+ config.getTechnicalParameter(pluginId + SERVICES_PATH + serviceName + ":OutputParameters:OutputFile");

		if(generateFromTemplates)
		{
			loggingFile = outputFile;
		}
		else
		{
			loggingFile = AbsolutePathBuilder.getTechnicalPathParameter(pluginId + SERVICES_PATH + serviceName
					+ ":GeneralData:LHCLoggingUserFile");
			File f = new File(loggingFile);
			if (!f.exists())
			{
				throw new GenerationException("The LHC logging definitions file doesn't exist: " + f.getAbsolutePath());
			}
		}

		// The generateInstancesFile() writes the data here.
		generatedInstancesFile = outputFile;
	}

	/**
	 * It generates the LHC logging data.
	 * @throws GenerationException in case of any error trying to generate the service.
	 */
	@Override
	public boolean generate()
		throws GenerationException
	{
		// A GenerationException from getParameters() or serviceUpgrade() is not caught here and
		// reaches the caller as it is.
		try
		{
			getParameters();
			serviceUpgrade();

			allowedData = (AllowedLoggings) getAllowedDataInstance(ALLOWED_DATA_CONTEXT);

			// Creates the LHC logging instance and sets its allowed data.
			serviceInstance = new LHCLogging(instances);
			// Must be set before the templates run, since they fill this instance through the
			// service API.
			serviceInstance.setAllowedData(allowedData);

			if(generateFromTemplates)
			{
				// User can use templates for generating the LHC logging data.
				this.processGenerationTemplates(loggingFile);
			}
			else
			{
				UABLOGGER.log(Level.INFO, "Generating LHC logging data from user inputs.", UserReportGenerator.type.PROGRAM);
			}

			// Create a temporary file for the internal LHC logging file
			File tmpFile = File.createTempFile("LHCLogging", null);
			// Removed only at JVM exit, so temporary files pile up over runs in a long-lived
			// process.
			tmpFile.deleteOnExit();

			// LHC logging has a single input file, the user file or the template output.
			serviceInstance.processInputFiles(tmpFile.getAbsolutePath(), this.loggingFile);

			this.outputFormatsProcessor.process(pluginId, "Services", serviceName, tmpFile);
		}
		catch(JAXBException | IOException e)
		{
			String message = "Exception in LHC logging generate() method: " + e.getMessage();
			LOGGER.log(Level.SEVERE, message, e);

			throw new GenerationException(message);
		}

		// Reached only when every step above succeeded.
		return true;
	}

	/**
	 * It generates the instances file providing the instances declared in the configuration file.
	 * @throws GenerationException in case of any error trying to generate the instances file.
	 */
	@Override
	public boolean generateInstancesFile()
		throws GenerationException
	{
		// Same setup order as generate(), but outside the try, so its GenerationException
		// propagates unchanged.
		getParameters();
		serviceUpgrade();

		allowedData = (AllowedLoggings) getAllowedDataInstance(ALLOWED_DATA_CONTEXT);

		try
		{
			serviceInstance = new LHCLogging(instances);
		}
		catch(JAXBException e)
		{
			String message = "Exception creating the LHC logging instance: " + e.getMessage();
			LOGGER.log(Level.SEVERE, message, e);
			throw new GenerationException(message);
		}

		// Writes to the template output path, so a later template generation overwrites it.
		super.generateInstancesFile(this.allowedData, new File(generatedInstancesFile), generatedInstancesFile);

		return true;
	}

	@Override
	protected void upgradeUserInputFiles()
	{
		// Nothing to do
	}
}
