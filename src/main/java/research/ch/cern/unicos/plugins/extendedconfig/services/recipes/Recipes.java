package research.ch.cern.unicos.plugins.extendedconfig.services.recipes;

import com.google.common.io.Files;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.commons.jxpath.JXPathContext;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import research.ch.cern.unicos.plugins.extendedconfig.recipes.recipeclass.RcpClasses;
import research.ch.cern.unicos.plugins.extendedconfig.recipes.recipeinstance.RcpInstances;
import research.ch.cern.unicos.plugins.extendedconfig.recipes.recipetype.RcpTypes;
import research.ch.cern.unicos.plugins.extendedconfig.services.AService;
import research.ch.cern.unicos.plugins.interfaces.GenerationException;
import research.ch.cern.unicos.templateshandling.GenerationProcessor;
import research.ch.cern.unicos.userreport.UABLogger;
import research.ch.cern.unicos.userreport.UserReportGenerator;
import research.ch.cern.unicos.utilities.IDeviceInstance;
import research.ch.cern.unicos.utilities.IInstancesFacade;
import research.ch.cern.unicos.utilities.xml.XMLTransform;

/**
 * Creates and writes Recipe Class and Instance files.
 *
 */
public class Recipes extends AService
{

	private static final Logger LOGGER = Logger.getLogger(Recipes.class.getName());

	private static final UABLogger UABLOGGER = UABLogger.getLogger();

	private static final String RECIPE_INSTANCE_CONTEXT = "research.ch.cern.unicos.plugins.extendedconfig.recipes.recipeinstance";

	private static final String RECIPE_INSTANCE_PREFIX = "http://www.recipeinstance.recipes.extendedconfig.plugins.unicos.cern.ch.research";

	private static final String DEFAULT_NODE_VALUE = "-";

	private final JAXBContext jaxbContext;

	// Builder collecting the text passed to write()
	private final StringBuilder stringBuilder;

	/**
	 * Parses the Recipe Type definitions.
	 */
	private final RcpTypeParser rcpTypeParser;

	/**
	 * The map holding all the Recipe Types read from the input file.
	 */
	private Map<String, RcpTypeExt> recipeTypesMap = new LinkedHashMap<>();

	/**
	 * The map holding all the Recipe Classes. It is used to fill the {@link RcpClasses} object and to have quick
	 * access to the Recipe Classes during the instance file generation.
	 */
	private Map<String, RcpClassExt> recipeClassMap = new LinkedHashMap<>();

	/**
	 * The map holding all the Recipe Instances.
	 */
	private Map<String, RcpInstanceExt> recipeInstanceMap = new LinkedHashMap<>();

	/**
	 * The instance holding the Recipe Classes to be generated.
	 */
	private RcpClasses recipeClassRoot;

	/**
	 * The Recipe Class Parser class instance.
	 */
	private RcpClassParser rcpClassParser;

	/**
	 * Creates a new instance of Recipes.
	 *
	 * @param theUnicosProject
	 *            the UNICOS project facade to retrieve project data from
	 * @throws JAXBException
	 *             when an error occurs creating the {@link Recipes#jaxbContext}
	 */
	protected Recipes(IInstancesFacade theUnicosProject) throws JAXBException
	{
		super(theUnicosProject);
		// This context is bound to the recipe instance package. It is used to marshal the instance
		// root written by generateInstancesFile.
		jaxbContext = JAXBContext.newInstance(RECIPE_INSTANCE_CONTEXT);
		stringBuilder = new StringBuilder(1000);
		rcpTypeParser = new RcpTypeParser();
	}

	/**
	 * Appends a string to the string builder.
	 *
	 * @param text
	 *            the text to append
	 */
	public void write(String text)
	{
		// Each appended text ends with the line separator of the running platform. The output line
		// endings follow the host system.
		stringBuilder.append(text).append(System.getProperty("line.separator"));
	}

	@Override
	public void setAllowedData(Object allowedData)
	{
		RcpTypes typeDefinitions = (RcpTypes) allowedData;
		rcpTypeParser.parseRecipeTypes(typeDefinitions);
		recipeTypesMap = rcpTypeParser.getRecipeTypesMap();
		try
		{
			// If this constructor fails, the error is only logged and rcpClassParser keeps its
			// previous value.
			rcpClassParser = new RcpClassParser(specs, recipeTypesMap);
		}
		catch (ParserConfigurationException e)
		{
			String message = "Cannot initialize recipe class parser: " + e.getMessage();
			UABLOGGER.log(Level.SEVERE, message, UserReportGenerator.type.PROGRAM);
			LOGGER.log(Level.SEVERE, message, e);
		}

	}

	@Override
	public JXPathContext getJXPathContext()
	{
		// Queries run over the tree built by generateTrees, so that method must have been called
		// first.
		return JXPathContext.newContext(recipeClassRoot);
	}

	@Override
	public void generateTrees()
	{
		generateRcpClassTree();
	}

	/**
	 * Generates the Recipe Class tree. A {@link RcpClasses} object instance is created and populated with the Recipe
	 * Class map entries.
	 */
	private void generateRcpClassTree()
	{
		recipeClassRoot = new RcpClasses();
		// This is a snapshot of the classes present now. Classes created afterwards appear only
		// after the tree is generated again.
		recipeClassRoot.getRcpClass().addAll(recipeClassMap.values());
	}

	/**
	 * Creates a new Recipe Class object.
	 *
	 * @param theRcpClassName
	 *            the Recipe Class name
	 * @param recipeTypeName
	 *            the Recipe Type name
	 * @param classDescription
	 *            the Class description
	 * @param deviceLink
	 *            the device link
	 * @return the new Recipe Class object
	 */
	public RcpClassExt createRcpClass(String theRcpClassName, String recipeTypeName, String classDescription, String deviceLink)
	{
		RcpClassExt tmpRcpClassExt = new RcpClassExt();
		tmpRcpClassExt.setClassName(theRcpClassName);
		// An unknown type name yields a null recipe type. An existing class of the same name is
		// replaced.
		tmpRcpClassExt.setRecipeType(recipeTypesMap.get(recipeTypeName));
		tmpRcpClassExt.setClassDesc(classDescription);
		tmpRcpClassExt.setDeviceLink(deviceLink);
		recipeClassMap.put(theRcpClassName, tmpRcpClassExt);
		return tmpRcpClassExt;
	}

	/**
	 * Adds the devices to an existing Recipe Class.
	 *
	 * @param theRcpClassName
	 *            the name of the Recipe Class
	 * @param devices
	 *            the list of logical devices to be added. They will correspond to equipment in the Recipe Class.
	 */
	public void addDevices(String theRcpClassName, List<IDeviceInstance> devices)
	{
		// For an unknown class the whole device list is ignored and only a warning is reported.
		// Each device is added with an empty description.
		if (recipeClassMap.containsKey(theRcpClassName))
		{
			for (IDeviceInstance device : devices)
			{
				String deviceType = device.getDeviceType().getDeviceTypeName();
				String deviceAlias = device.getAttributeData(specs.getInstanceNameField());
				recipeClassMap.get(theRcpClassName).addDevice(deviceAlias, "", deviceType);
			}
		}
		else
		{
			String message = "Recipe class " + theRcpClassName + " does not exist.";
			UABLOGGER.log(Level.WARNING, message, UserReportGenerator.type.PROGRAM);
		}
	}

	/**
	 * Adds the devices to an existing Recipe Class with the specified DPE. A specific DPE is passed to the
	 * {@link RcpClassExt#addDevice(String, String, String, String)} method.
	 *
	 * @param theRcpClassName
	 *            the name of the Recipe Class
	 * @param devices
	 *            the list of logical devices to be added. They will correspond to equipment in the Recipe Class.
	 * @param theDpe
	 *            the specific DPE
	 */
	public void addDevices(String theRcpClassName, List<IDeviceInstance> devices, String theDpe)
	{
		// This behaves like the two-argument form, but every device is added with the given DPE.
		if (recipeClassMap.containsKey(theRcpClassName))
		{
			for (IDeviceInstance device : devices)
			{
				String deviceType = device.getDeviceType().getDeviceTypeName();
				String deviceAlias = device.getAttributeData(specs.getInstanceNameField());
				recipeClassMap.get(theRcpClassName).addDevice(deviceAlias, "", deviceType, theDpe);
			}
		}
		else
		{
			String message = "Recipe class " + theRcpClassName + " does not exist.";
			UABLOGGER.log(Level.WARNING, message, UserReportGenerator.type.PROGRAM);
		}
	}

	@Override
	public void generateInstancesFile(String... outputFiles) throws GenerationException
	{
		// The order is: [0] recipe classes input file, [1] instances output file, [2] instance
		// template. Any other count only logs and returns without writing.
		if (outputFiles.length != 3)
		{
			String message = "The generateInstancesFile() method must receive exactly three parameters.";
			UABLOGGER.log(Level.SEVERE, message, UserReportGenerator.type.PROGRAM);
			UABLOGGER.log(Level.INFO, "The Recipe instances file will not be generated.", UserReportGenerator.type.PROGRAM);
			return;
		}

		String inputRcpClassesFile = outputFiles[0];

		try
		{
			// The class map is rebuilt from the classes file. This replaces any classes added in
			// memory through createRcpClass.
			rcpClassParser = new RcpClassParser(specs, recipeTypesMap);
			rcpClassParser.parseRecipeClasses(inputRcpClassesFile);
			recipeClassMap = rcpClassParser.getRecipeClassMap();
		}
		catch (ParserConfigurationException | RcpParserException e)
		{
			String message = "Exception generating the recipe instances file: " + e.getMessage();
			LOGGER.log(Level.SEVERE, message, e);
			throw new GenerationException(message);
		}

		String theInstancesOutputFile = outputFiles[1];
		String theRecipeInstanceTemplate = outputFiles[2];

		RcpInstances recipeInstanceRoot = new RcpInstances();

		UABLOGGER.log(Level.INFO, "Generating recipe instances file.", UserReportGenerator.type.PROGRAM);
		// The template receives the class list and an empty instance root to fill. That root is
		// marshalled afterwards.
		GenerationProcessor.getInstance().processUnicosTemplate(theRecipeInstanceTemplate, "RecipeInstances",
				new Object[]{recipeClassMap.values(), recipeInstanceRoot});

		createParentDirectory(theInstancesOutputFile);
		executeMarshaller(jaxbContext, theInstancesOutputFile, recipeInstanceRoot, RECIPE_INSTANCE_PREFIX);
	}

	@Override
	public void processInputFiles(String outputPath, String... inputFiles) throws GenerationException
	{
		if (inputFiles == null || inputFiles.length < 2)
		{

			throw new GenerationException("Some input files are missing in the call to Recipes.processInputFiles()");
		}

		// Three inputs select the PVSS output and two select the HTML output. More than three
		// passes the check and produces nothing.
		if (inputFiles.length == 3)
		{
			processPvssInputFiles(inputFiles[0], inputFiles[1], inputFiles[2], outputPath);
		}
		else if (inputFiles.length == 2)
		{
			processHtmlInputFiles(inputFiles[0], inputFiles[1], outputPath);
		}
	}

	private void processPvssInputFiles(String inputRcpClassesFile, String inputRcpInstancesFile, String theRecipeInputsTemplate, String outputPath)
			throws GenerationException
	{
		try
		{

			// Initialize the Recipe Class Parser
			rcpClassParser = new RcpClassParser(specs, recipeTypesMap);
			// The recipeClassMap is needed when parsing the Recipe Instances
			rcpClassParser.parseRecipeClasses(inputRcpClassesFile);
			recipeClassMap = rcpClassParser.getRecipeClassMap();

			// Initialize the Recipe Instance Parser
			RcpInstanceParser recipeInstancesParser = new RcpInstanceParser(specs, recipeClassMap);
			recipeInstancesParser.parseRecipeInstances(inputRcpInstancesFile);
			recipeInstanceMap = recipeInstancesParser.getRecipeInstanceMap();

			// Generate the template
			GenerationProcessor.getInstance().processUnicosTemplate(theRecipeInputsTemplate, "PvssRecipes",
					new Object[]{recipeClassMap.values(), recipeInstanceMap.values()});

			File file = new File(outputPath);
			Files.createParentDirs(file);
			Files.touch(file);

			try (OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(file), Charset.forName("Windows-1252")))
			{
				// The builder is never cleared, so a second call would write the text of earlier
				// runs as well. The file is encoded as Windows-1252.
				writer.write(stringBuilder.toString());
				writer.flush();
			}
		}
		catch (IOException | ParserConfigurationException | RcpParserException e)
		{
			String message = "Exception processing the recipe input files: " + e.getMessage();
			LOGGER.log(Level.SEVERE, message, e);
			throw new GenerationException(message);
		}
	}

	/**
	 * Processes both the recipe class and instance files and generates the html document from them.
	 *
	 * @param classesFile
	 *            the location of the recipe classes file.
	 * @param instancesFile
	 *            the location of the recipe instances file.
	 * @param outputFile
	 *            the output path of the html document.
	 * @throws GenerationException
	 *             if an error occurs processing the files.
	 */
	private void processHtmlInputFiles(String classesFile, String instancesFile, String outputFile) throws GenerationException
	{
		try
		{
			Document documentClasses = xmlUtilities.parse(classesFile);
			Document documentInstances = xmlUtilities.parse(instancesFile);

			Element classes = documentClasses.getDocumentElement();
			// The xmlns:xsi attribute is dropped from each root before the element is imported
			// into the HTML template document.
			classes.getAttributes().removeNamedItem("xmlns:xsi");
			xmlUtilities.removeDuplicatedElements(classes, RcpClassExt.class);

			Element instances = documentInstances.getDocumentElement();
			instances.getAttributes().removeNamedItem("xmlns:xsi");
			xmlUtilities.removeDuplicatedElements(instances, RcpInstanceExt.class);

			createHtmlTemplateDocument(classes, instances, outputFile);
		}
		catch (TransformerException | SAXException | IOException e)
		{
			String message = "Exception processing the recipe input files: " + e.getMessage();
			LOGGER.log(Level.SEVERE, message, e);
			throw new GenerationException(message);
		}
	}

	private void createHtmlTemplateDocument(Element classes, Element instances, String outputPath) throws TransformerException
	{
		Document htmlTemplateDocument = xmlUtilities.createNewDocument();

		Element rootNode = htmlTemplateDocument.createElement("recipe");
		htmlTemplateDocument.appendChild(rootNode);
		processApplicationSection(rootNode, htmlTemplateDocument);
		// The combined document has three parts under "recipe": application data, then the classes
		// root, then the instances root.
		rootNode.appendChild(htmlTemplateDocument.importNode(classes, true));
		rootNode.appendChild(htmlTemplateDocument.importNode(instances, true));
		// Class rows without a className child are dropped before the instance pass. Only rcpClass
		// rows that carry a className remain.
		processRcpClassSection(htmlTemplateDocument);
		processRcpInstanceSection(htmlTemplateDocument);

		// Generate html document
		XMLTransform transform = new XMLTransform();
		transform.transform(htmlTemplateDocument, new File(outputPath));
	}

	private void processApplicationSection(Element rootNode, Document document)
	{
		// <plcName>,<projectName>,<applicationName>,
		Element applicationNode = document.createElement("application");
		try
		{
			// If the PLC name cannot be read, the plcName element is left out and the other
			// application fields are still written.
			xmlUtilities.appendTextElementChild(document, applicationNode, "plcName", getPLCName());
		}
		catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e)
		{
			String errorMessage = "Unable to determine 'plcName()': " + e.getMessage();
			LOGGER.log(Level.WARNING, errorMessage, e);
			LOGGER.fine(errorMessage);
		}
		xmlUtilities.appendTextElementChild(document, applicationNode, "projectName", config.getConfigInfoParameter("name"));
		xmlUtilities.appendTextElementChild(document, applicationNode, "applicationName", config.getApplicationParameter("GeneralData:ApplicationName"));
		rootNode.appendChild(applicationNode);

	}

	private void processRcpClassSection(Document document)
	{
		NodeList rcpClasses = document.getElementsByTagName("rcpClass");
		for (int count = 0; count < rcpClasses.getLength(); count++)
		{
			Element rcpClass = (Element) rcpClasses.item(count);
			if (!xmlUtilities.getImmediateChild("className", rcpClass).isPresent())
			{
				rcpClass.getParentNode().removeChild(rcpClass);
				// getElementsByTagName returns a live list, so removing this element shifts every
				// later item down one place. Stepping the index back keeps the next element from
				// being skipped.
				count--;
			}
		}
	}

	private void processRcpInstanceSection(Document document)
	{
		NodeList rcpInstances = document.getElementsByTagName("rcpInstance");
		Element parent = null;
		Element previous = null;
		// The loop counts attribute entries, not instances. A class with two instances of three
		// entries each gets instanceCount 6. The count resets to 0 when the class name changes.
		int occurrences = 0;
		// A row with a className child is an instance header. Rows without one are attribute
		// entries of the most recent header, and they inherit its className and instanceName.
		// Every header is removed once its entries are filled, so only attribute entries remain.
		for (int count = 0; count < rcpInstances.getLength(); count++)
		{
			Element current = (Element) rcpInstances.item(count);
			if (!xmlUtilities.getImmediateChild("className", current).isPresent())
			{
				// Attributes entry
				if (!xmlUtilities.getImmediateChild("deviceAlias", current).isPresent())
				{
					// In case we don't have the devicetype, we take it from the previous entry.
					String deviceType = xmlUtilities.getImmediateChildValue("deviceType", previous).get();
					xmlUtilities.appendOrUpdateTextElementChild(document, current, "deviceType", deviceType);

					String deviceAlias = xmlUtilities.getImmediateChildValue("deviceAlias", previous).get();
					xmlUtilities.appendOrUpdateTextElementChild(document, current, "deviceAlias", deviceAlias);
				}
				String className = xmlUtilities.getImmediateChildValue("className", parent).get();
				xmlUtilities.appendOrUpdateTextElementChild(document, current, "className", className);

				String instanceName = xmlUtilities.getImmediateChildValue("instanceName", parent).get();
				xmlUtilities.appendOrUpdateTextElementChild(document, current, "instanceName", instanceName);

				// The spec instance is looked up by the alias the entry now carries, either its
				// own or the inherited one. Any attribute missing from the spec is written as "-".
				IDeviceInstance specInstance = specs.findInstanceByName(xmlUtilities.getImmediateChildValue("deviceAlias", current).get());
				String description = getAttributeValue("DeviceDocumentation:Description", specInstance);
				xmlUtilities.appendOrUpdateTextElementChild(document, current, "description", description);

				String unit = getAttributeValue("SCADADeviceGraphics:Unit", specInstance);
				xmlUtilities.appendOrUpdateTextElementChild(document, current, "unit", unit);

				String rangeMin = getAttributeValue("FEDeviceParameters:Range Min", specInstance);
				xmlUtilities.appendOrUpdateTextElementChild(document, current, "rangeMin", rangeMin);

				String rangeMax = getAttributeValue("FEDeviceParameters:Range Max", specInstance);
				xmlUtilities.appendOrUpdateTextElementChild(document, current, "rangeMax", rangeMax);

				previous = current;
				occurrences++;
			}
			else
			{
				if (parent != null)
				{
					// This gives the finished class its count when the class name changes. It also
					// returns the running total to carry on, which is either the same count or 0.
					occurrences = countClassInstances(current, parent, occurrences, document);
					parent.getParentNode().removeChild(parent);
					// The removed header row sits before the current one in the live list, so the
					// current element moves down one index. Decrementing keeps the loop from
					// skipping the entry that follows.
					count--;
				}
				parent = current;
			}
		}
		if (parent != null)
		{
			// The last class gets its instance count and its last header row goes, as the others did above
			String className = xmlUtilities.getImmediateChildValue("className", parent).get();
			Node rcpClass = xmlUtilities.getChildByNameAndValue("className", className, document.getFirstChild()).get().getParentNode();
			xmlUtilities.appendTextElementChild(document, (Element) rcpClass, "instanceCount", String.valueOf(occurrences));
			parent.getParentNode().removeChild(parent);
		}
	}

	private int countClassInstances(Element current, Element parent, int instanceCount, Document document)
	{
		Optional<String> parentClassName = xmlUtilities.getImmediateChildValue("className", parent);
		// The count only changes hands at a class boundary. Consecutive headers of the same class
		// keep accumulating into one total.
		if (!parentClassName.get().equals(xmlUtilities.getImmediateChildValue("className", current).get()))
		{
			// We are parsing a new RcpClass. Append instance count of the previous class.
			Node rcpClass = xmlUtilities.getChildByNameAndValue("className", parentClassName.get(), document.getFirstChild()).get().getParentNode();
			xmlUtilities.appendTextElementChild(document, (Element) rcpClass, "instanceCount", String.valueOf(instanceCount));
			return 0;
		}
		return instanceCount;
	}

	private String getAttributeValue(String attributeName, IDeviceInstance specInstance)
	{
		// "-" stands in for any attribute that the device's specification does not define.
		return (specInstance.doesSpecificationAttributeExist(attributeName)) ? specInstance.getAttributeData(attributeName) : DEFAULT_NODE_VALUE;
	}

	private String getPLCName() throws NoSuchMethodException, InvocationTargetException, IllegalAccessException
	{
		// Only the first PLC declaration is used. Its name is read through a reflective call to
		// getName.
		Object obj = config.getPLCDeclarations().get(0);
		Method method = obj.getClass().getMethod("getName");
		return method.invoke(obj).toString();
	}

	@Override
	public void generateInputFiles(String... outputFiles) throws GenerationException
	{

		if (outputFiles == null || outputFiles.length != 3)
		{

			throw new GenerationException("generateInputFiles(): Invalid number of input files.");
		}

		// Create output directory tree if required
		createParentDirectory(outputFiles[0]);

		// Save the Recipe classes to an output file
		try
		{
			// This requires generateTrees to have built recipeClassRoot and setAllowedData to have
			// created rcpClassParser. The file saved at outputFiles[0] is then read back by
			// generateInstancesFile as its class input.
			rcpClassParser.saveRecipeClasses(outputFiles[0], recipeClassRoot.getRcpClass());
		}
		catch (RcpParserException e)
		{
			String message = "Exception saving the recipe classes file: " + e.getMessage();
			LOGGER.log(Level.SEVERE, message, e);
			throw new GenerationException(message);
		}
		UABLOGGER.log(Level.INFO, "Generated recipe classes file has been saved.", UserReportGenerator.type.PROGRAM);

		// Generates the recipe instances file
		generateInstancesFile(outputFiles);
	}
}
