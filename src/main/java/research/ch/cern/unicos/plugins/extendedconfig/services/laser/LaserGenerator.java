package research.ch.cern.unicos.plugins.extendedconfig.services.laser;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.inject.Named;
import javax.xml.bind.JAXBException;

import research.ch.cern.unicos.plugins.extendedconfig.laser.allowedalarms.AllowedAlarms;
import research.ch.cern.unicos.plugins.extendedconfig.services.AServiceGenerator;
import research.ch.cern.unicos.plugins.extendedconfig.services.ServiceGeneratorException;
import research.ch.cern.unicos.plugins.interfaces.GenerationException;
import research.ch.cern.unicos.userreport.UABLogger;
import research.ch.cern.unicos.userreport.UserReportGenerator;
import research.ch.cern.unicos.utilities.AbsolutePathBuilder;

/**
 * LASER generation plug-in.
 */
@Named ("Laser")
public class LaserGenerator extends AServiceGenerator
{
	// User definitions XML file.
	private String laserFile;
	private String generatedInstancesFile;
	private AllowedAlarms allowedData;

	private static final String ALLOWED_DATA_CONTEXT = "research.ch.cern.unicos.plugins.extendedconfig.laser.allowedalarms";

	private static final UABLogger UABLOGGER = UABLogger.getLogger();
	private final static Logger LOGGER = Logger.getLogger(LaserGenerator.class.getName());
	
	/**
	 * Laser generation plugin constructor.
	 * @throws ServiceGeneratorException  
	 */
	public LaserGenerator() throws ServiceGeneratorException
	{
		// The service name passed up matches the @Named value.
		super("Laser");
	}
	
	/**
	 * This method gets the following parameters:
	 * <ul>
	 * <li>
	 * 		The common parameters by {@link #getCommonParameters()} method, which also
	 * 		set {@link #generateFromTemplates}.
	 * </li>
	 * <li> If {@link #generateFromTemplates} is false, it gets all the necessary parameters for reading the Unicos Laser data:
	 * 		<ul>
	 * 		<li> LASER user definitions file.</li>
	 * 		</ul>
	 * </li>
	 * <li> Every time it gets the path of the generated instances file.</li>
	 * </ul>
	 * @throws GenerationException if {@link #getCommonParameters()} throws an exception or the LASER
	 * 		definitions file doesn't exist.
	 */
	private void getParameters() throws GenerationException
	{		
		// The common parameters must be read always.
		//  It will also read the {@link #generateFromTemplates} field.
		getCommonParameters();
		
		// Reading laser definitions file
		if(generateFromTemplates)
		{
			// In template mode the LASER input is the file the templates produce. It is the same
			// path as generatedInstancesFile below.
			laserFile = outputFolder + pathSeparator
				+ config.getTechnicalParameter(pluginId + ":" + "Services" + ":" + serviceName + ":" + "OutputParameters"
					+ ":" + "OutputFile");
		}
		else
		{
			laserFile = AbsolutePathBuilder.getTechnicalPathParameter(pluginId + ":" + "Services" + ":" + serviceName + ":"
					+ "GeneralData" + ":" + "LaserUserFile");
			// A missing user file stops generation here, before any allowed data is loaded or
			// output written.
			File f = new File(laserFile);
			if (!f.exists())
			{
				throw new GenerationException("The LASER definitions file doesn't exist: " + f.getAbsolutePath());
			}
		}
		
		// The generateInstancesFile() writes the data here.
		generatedInstancesFile = outputFolder + pathSeparator 
						+ config.getTechnicalParameter(pluginId + ":" + "Services" + ":" + serviceName + ":" + 
						"OutputParameters" + ":" + "OutputFile");	
	}

	/**
	 * It generates the Laser data.
	 * @throws GenerationException in case of any error trying to generate the service.
	 */
	@Override
	public boolean generate()
		throws GenerationException
	{
		try
		{
			// Gets generation parameters
			getParameters();
			
			// Allowed data is loaded before the Laser instance exists, so it can be handed over
			// right after construction.
			allowedData = (AllowedAlarms) getAllowedDataInstance(ALLOWED_DATA_CONTEXT, new ObjectFactoryExt());
						
			// Creates the Laser instance and sets its allowed data.
			serviceInstance = new Laser(instances);
			serviceInstance.setAllowedData(allowedData);
			
			// In template mode the templates fill laserFile first, because processInputFiles reads
			// it afterwards.
			if(generateFromTemplates)
			{
				//User can use templates for generating LASER data.
				this.processGenerationTemplates(laserFile);
			}
			else
			{
				//Information logging			
				UABLOGGER.log(Level.INFO, "Generating LASER data from user inputs.", UserReportGenerator.type.PROGRAM);
			}
			
			//Create a temporary file for the internal LASER file
			File tmpFile = File.createTempFile("Laser", null);
			// The temporary file is removed only when the JVM exits. It has to stay until the
			// output formats processor below has read it.
			tmpFile.deleteOnExit();
			
			//Process the input files
			serviceInstance.processInputFiles(tmpFile.getAbsolutePath(), this.laserFile);
			
			//Process the output formats
			this.outputFormatsProcessor.process(pluginId,"Services", serviceName, tmpFile);
		}
		catch(JAXBException | IOException e)
		{
			// Only the message goes into the GenerationException. The cause and its stack trace
			// survive only in this log entry.
			String message = "Exception in LASER generate() method: " + e.getMessage();
			LOGGER.log(Level.SEVERE, message, e);
			
			throw new GenerationException(message);
		}

		// After the process.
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
		// Gets generation parameters.
		getParameters();
		
		allowedData = (AllowedAlarms) getAllowedDataInstance(ALLOWED_DATA_CONTEXT, new ObjectFactoryExt());
		
		// Creates the LASER instance.
		try
		{
			serviceInstance = new Laser(instances);
		}
		catch(JAXBException e)
		{
			String message = "Exception creating the LASER instance: " + e.getMessage();
			LOGGER.log(Level.SEVERE, message, e);
			throw new GenerationException(message);
		}
		
		// The same path is given both as a File and as a String.
		super.generateInstancesFile(this.allowedData, new File(generatedInstancesFile), generatedInstancesFile);

		return true;
	}

	@Override
	protected void upgradeUserInputFiles()
	{
		// Nothing to do
	}
}
