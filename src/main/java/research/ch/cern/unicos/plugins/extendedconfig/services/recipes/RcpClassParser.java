package research.ch.cern.unicos.plugins.extendedconfig.services.recipes;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

import research.ch.cern.unicos.plugins.extendedconfig.recipes.recipeclass.RcpClass;
import research.ch.cern.unicos.plugins.extendedconfig.recipes.recipeclass.RcpClasses;
import research.ch.cern.unicos.plugins.extendedconfig.services.ServiceNamespacePrefixMapper;
import research.ch.cern.unicos.plugins.extendedconfig.utilities.XmlUtilities;
import research.ch.cern.unicos.userreport.UABLogger;
import research.ch.cern.unicos.userreport.UserReportGenerator;
import research.ch.cern.unicos.utilities.IDeviceInstance;
import research.ch.cern.unicos.utilities.IInstancesFacade;

/**
 * Reads and writes the recipe class file: a flat list of rows, a class header row followed by its device rows. The
 * rows are checked against the specs and the recipe types; the faulty ones are reported and left out.
 */
public class RcpClassParser
{
	private static final String RECIPE_CLASS_PREFIX = "http://www.recipeclass.recipes.extendedconfig.plugins.unicos.cern.ch.research";

	private static final UABLogger UABLOGGER = UABLogger.getLogger();

	private final IInstancesFacade specs;

	private final Map<String, RcpTypeExt> recipeTypes;

	private final XmlUtilities xmlUtilities;

	private Map<String, RcpClassExt> recipeClassMap = new LinkedHashMap<>();

	/**
	 * Creates the parser.
	 *
	 * @param specs
	 *            the device instances of the application
	 * @param recipeTypes
	 *            the recipe types by name
	 * @throws ParserConfigurationException
	 *             if no XML parser can be created
	 */
	public RcpClassParser(IInstancesFacade specs, Map<String, RcpTypeExt> recipeTypes) throws ParserConfigurationException
	{
		this.specs = specs;
		this.recipeTypes = recipeTypes;
		this.xmlUtilities = XmlUtilities.getInstance();
	}

	/**
	 * Reads the recipe classes of a file. A class of an unknown recipe type or already read is left out with its
	 * device rows; a device row is left out when its device isn't in the specs or its DPE isn't allowed by the recipe
	 * type of the class.
	 *
	 * @param file
	 *            the recipe class file
	 * @throws RcpParserException
	 *             if the file can't be read
	 */
	public void parseRecipeClasses(String file) throws RcpParserException
	{
		recipeClassMap = new LinkedHashMap<>();
		RcpClassExt current = null;
		boolean skipped = false;
		try
		{
			Unmarshaller unmarshaller = JAXBContext.newInstance(RcpClassExt.class).createUnmarshaller();
			for (Element row : xmlUtilities.getChildElements(xmlUtilities.parse(file).getDocumentElement()))
			{
				if (xmlUtilities.getImmediateChild("className", row).isPresent())
				{
					current = unmarshaller.unmarshal(row, RcpClassExt.class).getValue();
					String typeName = current.getTypeName();
					current.setRecipeType(recipeTypes.get(typeName));
					skipped = true;
					if (current.getRecipeType() == null)
					{
						report(current.getClassName(), "the recipe type '" + typeName + "' is unknown: the class and its devices are ignored.");
					}
					else if (recipeClassMap.containsKey(current.getClassName()))
					{
						report(current.getClassName(), "the class is already defined: the class and its devices are ignored.");
					}
					else
					{
						recipeClassMap.put(current.getClassName(), current);
						skipped = false;
					}
				}
				else if (!skipped)
				{
					addDevice(current, unmarshaller.unmarshal(row, RcpClass.class).getValue());
				}
			}
		}
		catch (IOException | SAXException | JAXBException e)
		{
			throw new RcpParserException("The recipe class file " + file + " can't be read: " + e.getMessage(), e);
		}
	}

	private void addDevice(RcpClassExt rcpClass, RcpClass device)
	{
		String alias = device.getDeviceAlias();
		String deviceType = device.getDeviceType();
		IDeviceInstance instance = specs.findInstanceByName(alias);
		if (rcpClass == null)
		{
			report(null, "the device row of " + alias + " comes before any class: it is ignored.");
		}
		else if (instance == null || !instance.getDeviceTypeName().equals(deviceType))
		{
			report(rcpClass.getClassName(), "the device " + alias + " (" + deviceType + ") is not in the specs: the row is ignored.");
		}
		else if (!rcpClass.getRecipeType().getDpes(deviceType).contains(device.getDpe()))
		{
			report(rcpClass.getClassName(), "the DPE '" + device.getDpe() + "' of " + alias + " is not allowed by the recipe type '"
					+ rcpClass.getTypeName() + "': the row is ignored.");
		}
		else
		{
			rcpClass.addDevice(alias, "", deviceType, device.getDpe());
		}
	}

	private void report(String className, String problem)
	{
		String message = "Recipe class '" + className + "': " + problem;
		UABLOGGER.log(Level.WARNING, message, UserReportGenerator.type.DATA);
	}

	/**
	 * @return the recipe classes read, by name
	 */
	public Map<String, RcpClassExt> getRecipeClassMap()
	{
		return recipeClassMap;
	}

	/**
	 * Writes recipe classes to a file: the header row of each class followed by its device rows.
	 *
	 * @param file
	 *            the recipe class file
	 * @param rcpClasses
	 *            the classes
	 * @throws RcpParserException
	 *             if the file can't be written
	 */
	public void saveRecipeClasses(String file, List<RcpClass> rcpClasses) throws RcpParserException
	{
		RcpClasses root = new RcpClasses();
		for (RcpClass rcpClass : rcpClasses)
		{
			root.getRcpClass().add(rcpClass);
			if (rcpClass instanceof RcpClassExt)
			{
				root.getRcpClass().addAll(((RcpClassExt) rcpClass).getDevices());
			}
		}
		try
		{
			Marshaller marshaller = JAXBContext.newInstance(RcpClasses.class).createMarshaller();
			marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
			marshaller.setProperty("com.sun.xml.bind.namespacePrefixMapper", new ServiceNamespacePrefixMapper(RECIPE_CLASS_PREFIX));
			marshaller.marshal(root, new File(file));
		}
		catch (JAXBException e)
		{
			throw new RcpParserException("The recipe class file " + file + " can't be written: " + e.getMessage(), e);
		}
	}
}
