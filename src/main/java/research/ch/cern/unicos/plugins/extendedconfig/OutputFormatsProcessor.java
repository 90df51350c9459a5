/*
 * Generates the configured output files of one plugin service, one for each output format that the
 * technical parameters flag for generation. process builds a colon-separated parameter base path,
 * and processOutputFormats walks the format list and combines each result. generateOutputFormat
 * resolves the format's paths and the output file name, optionally runs a UNICOS template, makes
 * sure the output folder exists, and then calls writeOutputFile. writeOutputFile renders the text
 * through an OutputGenerator whose Mustache factory is rooted at the format's config folder, then
 * appends that text to the output file.
 */
package research.ch.cern.unicos.plugins.extendedconfig;

import com.github.mustachejava.DefaultMustacheFactory;
import com.github.mustachejava.MustacheFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.nio.file.Paths;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.inject.Inject;
import javax.inject.Named;

import org.springframework.util.StringUtils;

import research.ch.cern.unicos.core.CoreManager;
import research.ch.cern.unicos.plugins.extendedconfig.model.generators.OutputGenerator;
import research.ch.cern.unicos.plugins.extendedconfig.services.OutputGeneratorFactory;
import research.ch.cern.unicos.plugins.interfaces.GenerationInterruptedException;
import research.ch.cern.unicos.templateshandling.GenerationProcessor;
import research.ch.cern.unicos.userreport.UABLogger;
import research.ch.cern.unicos.userreport.UserReportGenerator;
import research.ch.cern.unicos.utilities.AbsolutePathBuilder;
import research.ch.cern.unicos.utilities.FileUtils;
import research.ch.cern.unicos.utilities.XMLConfigMapper;

@Named
public class OutputFormatsProcessor
{
	/**
	 * Injected processor, used only to run a format's optional UNICOS template.
	 */
	@Inject
	private GenerationProcessor generationProcessor;

	/**
	 * Key segment placed between the base path and a format name; the list key itself uses
	 * ":OutputFormats" without the trailing colon.
	 */
	private static final String OUTPUT_FORMATS_PATH = ":OutputFormats:";
	private static final UABLogger UABLOGGER = UABLogger.getLogger();
	private static final Logger LOGGER = Logger.getLogger(OutputFormatsProcessor.class.getName());

	public OutputFormatsProcessor()
	{
		super();
	}

	public boolean process(String pluginId, String serviceType, String serviceName, File inputFile) throws GenerationInterruptedException
	{
		XMLConfigMapper config = CoreManager.getITechnicalParameters().getXMLConfigMapper();
		// For example, plugin "P", type "S" and name "N" give "P:S:N", so a format flag is read
		// from keys like "P:S:N:OutputFormats:CSV:Generate".
		String basePath = pluginId + ':' + serviceType + ':' + serviceName;
		return processOutputFormats(inputFile, serviceName, config, basePath);
	}

	private boolean processOutputFormats(File inputFile, String serviceName, XMLConfigMapper config, String basePath)
			throws GenerationInterruptedException
	{
		boolean result = true;
		List<String> outputFormats = config.getTechnicalParameterStringList(basePath + ":OutputFormats");
		for (String outputFormat : outputFormats)
		{
			// parseBoolean yields false for null or any text other than "true" in any case, so a
			// missing Generate entry means the format is skipped and only logged.
			boolean generate = Boolean
					.parseBoolean(config.getTechnicalParameter(basePath + ":OutputFormats:" + outputFormat + ":Generate"));
			if (generate)
			{
				boolean retVal = generateOutputFormat(outputFormat, inputFile, serviceName, config, basePath);
				// The call runs before the && so every enabled format is still generated after a
				// failure; the result just stays false once any format fails.
				result = result && retVal;
			}
			else
			{
				String message = "The " + serviceName + " output format '" + outputFormat + "' will not be generated (user decision)";
				UABLOGGER.log(Level.INFO, message, UserReportGenerator.type.PROGRAM);
			}
		}
		return result;
	}

	private boolean generateOutputFormat(String outputFormat, File inputFile, String serviceName, XMLConfigMapper config, String basePath)
			throws GenerationInterruptedException
	{

		boolean retValue = true;
		String message = "Generating the " + serviceName + " output format: '" + outputFormat + "' ";
		UABLOGGER.log(Level.INFO, message, UserReportGenerator.type.PROGRAM);

		// Get the template location
		String templateFilePath = AbsolutePathBuilder.getTechnicalPathParameter(basePath + OUTPUT_FORMATS_PATH + outputFormat + ":Template");
		String configFilePath = AbsolutePathBuilder.getTechnicalPathParameter(basePath + OUTPUT_FORMATS_PATH + outputFormat + ":ConfigFolder");
		String headFilePath = AbsolutePathBuilder.getTechnicalPathParameter(basePath + OUTPUT_FORMATS_PATH + outputFormat + ":HeadFile");
		String tailFilePath = AbsolutePathBuilder.getTechnicalPathParameter(basePath + OUTPUT_FORMATS_PATH + outputFormat + ":TailFile");

		// Get the output file name
		// Get the output directory
		String outputFolder = AbsolutePathBuilder.getTechnicalPathParameter(basePath + ":OutputParameters:OutputFolder");
		String outputFileName = config.getTechnicalParameter(basePath + OUTPUT_FORMATS_PATH + outputFormat + ":OutputFile");
		// The last dot splits off the extension, so "a.b.txt" with application "APP" becomes
		// "a.b_APP.txt", and a name without a dot such as "report" becomes "report_APP".
		int pos = outputFileName.lastIndexOf('.');
		String fileExtension;
		if (pos < 0)
		{
			pos = outputFileName.length();
			fileExtension = "";
		}
		else
		{
			fileExtension = outputFileName.substring(pos);
		}
		String applicationName = config.getTechnicalParameter("GeneralData:ApplicationName");
		outputFileName = outputFileName.substring(0, pos) + '_' + applicationName + fileExtension;
		String outputFilePath = outputFolder + File.separator + outputFileName;

		// The template is optional; a missing template file is only logged, does not change the
		// return value, and generation still goes on.
		if (!StringUtils.isEmpty(templateFilePath))
		{
			// Check that the template file exists
			File templateFile = new File(templateFilePath);
			if (!templateFile.exists())
			{
				message = "The template file specified for the " + serviceName + " output format '" + outputFormat + "' doesn't exist: "
						+ templateFile.getAbsolutePath();
				UABLOGGER.log(Level.INFO, message, UserReportGenerator.type.DATA);
				UABLOGGER.log(Level.CONFIG, "Please, check the file path in the UnicosApplication.xml file. ",
						UserReportGenerator.type.DATA);
			}
			else
			{
				// On success the template's result becomes the method's return value, unless
				// writing the file fails later.
				retValue = generationProcessor.processUnicosTemplate(templateFile, "GenerateHeadTail", new Object[] {config});
			}
		}

		// Check that the output directory exists
		File output = new File(outputFilePath);
		// A folder that cannot be created only raises a warning; any failure of the later write is
		// caught and reported as an IOException below.
		if (!output.getParentFile().exists() && !output.getParentFile().mkdirs())
		{
			message = "The output file directory could not be created: " + output.getParent();
			UABLOGGER.log(Level.WARNING, message);
		}

		// Generate the head, body and tail and glue them together into the output file
		try {
			writeOutputFile(serviceName, outputFormat, inputFile, configFilePath, headFilePath, tailFilePath, outputFilePath);
		} catch (IOException e) {
			message = "Error processing the " + serviceName + " output format '" + outputFormat + "' output format: " + e.getMessage();
			UABLOGGER.log(Level.SEVERE, message, UserReportGenerator.type.PROGRAM);
			LOGGER.log(Level.SEVERE, message, e);
			message = "The output file '" + output.getAbsolutePath() + "' will not be generated.";
			UABLOGGER.log(Level.INFO, message, UserReportGenerator.type.PROGRAM);
			retValue = false;
		}

		return retValue;
	}

	private void writeOutputFile(String serviceName, String outputFormat, File inputFile,
							String configFilePath, String headFilePath, String tailFilePath, String outputFilePath) throws IOException {
		// Template names used by the generators are resolved relative to the format's config
		// folder.
		MustacheFactory mf = new DefaultMustacheFactory(Paths.get(configFilePath).toFile());
		OutputGeneratorFactory outputGeneratorFactory = new OutputGeneratorFactory(mf);

		StringWriter result = new StringWriter();

		// With no generator for this service and format, nothing is rendered or deleted, and an
		// empty string is appended, which leaves any existing file content as it was.
		OutputGenerator generator = outputGeneratorFactory.get(serviceName, outputFormat, inputFile, headFilePath, tailFilePath);
		if (generator != null) {
			File output = new File(outputFilePath);
			// The old file is deleted before rendering because flush appends; without this step
			// each run would add to the previous output.
			FileUtils.deleteFile(output);
			generator.generate(result);
		}
		flush(new File(outputFilePath), result.toString());
	}

	private void flush(final File output, final String content) throws IOException {
		// Opens the file in append mode.
		try (FileOutputStream fileOutputStream = new FileOutputStream(output, true)) {
			// Encodes the text with the platform default charset, so the bytes written depend on
			// the machine running the generation.
			fileOutputStream.write(content.getBytes(Charset.defaultCharset()));
		}
	}

}
