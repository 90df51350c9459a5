package research.ch.cern.unicos.plugins.extendedconfig.services.recipes;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

import research.ch.cern.unicos.plugins.extendedconfig.recipes.recipeinstance.RcpInstance;
import research.ch.cern.unicos.plugins.extendedconfig.utilities.XmlUtilities;
import research.ch.cern.unicos.userreport.UABLogger;
import research.ch.cern.unicos.userreport.UserReportGenerator;
import research.ch.cern.unicos.utilities.IDeviceInstance;
import research.ch.cern.unicos.utilities.IInstancesFacade;

/**
 * Reads the recipe instance file: a flat list of rows, an instance header row followed by its value rows, whose device
 * type and alias are left out when they repeat the previous row. The rows are checked against the specs and the
 * recipe classes; the faulty ones are reported and left out.
 */
public class RcpInstanceParser
{
	private static final UABLogger UABLOGGER = UABLogger.getLogger();

	private final IInstancesFacade specs;

	private final Map<String, RcpClassExt> recipeClasses;

	private final XmlUtilities xmlUtilities;

	private Map<String, RcpInstanceExt> recipeInstanceMap = new LinkedHashMap<>();

	/**
	 * Creates the parser.
	 *
	 * @param specs
	 *            the device instances of the application
	 * @param recipeClasses
	 *            the recipe classes by name
	 * @throws ParserConfigurationException
	 *             if no XML parser can be created
	 */
	public RcpInstanceParser(IInstancesFacade specs, Map<String, RcpClassExt> recipeClasses) throws ParserConfigurationException
	{
		this.specs = specs;
		this.recipeClasses = recipeClasses;
		this.xmlUtilities = XmlUtilities.getInstance();
	}

	/**
	 * Reads the recipe instances of a file. An instance of an unknown class or already read is left out with its value
	 * rows; a value row is left out when its device isn't in the specs or its DPE isn't in the class.
	 *
	 * @param file
	 *            the recipe instance file
	 * @throws RcpParserException
	 *             if the file can't be read
	 */
	public void parseRecipeInstances(String file) throws RcpParserException
	{
		recipeInstanceMap = new LinkedHashMap<>();
		RcpInstanceExt current = null;
		RcpInstance previous = new RcpInstance();
		boolean skipped = false;
		try
		{
			Unmarshaller unmarshaller = JAXBContext.newInstance(RcpInstanceExt.class).createUnmarshaller();
			for (Element row : xmlUtilities.getChildElements(xmlUtilities.parse(file).getDocumentElement()))
			{
				if (xmlUtilities.getImmediateChild("className", row).isPresent())
				{
					current = unmarshaller.unmarshal(row, RcpInstanceExt.class).getValue();
					String key = current.getClassName() + "/" + current.getInstanceName();
					skipped = true;
					if (!recipeClasses.containsKey(current.getClassName()))
					{
						report(key, "its recipe class is unknown: the instance and its values are ignored.");
					}
					else if (recipeInstanceMap.putIfAbsent(key, current) != null)
					{
						report(key, "the instance is already defined: the instance and its values are ignored.");
					}
					else
					{
						skipped = false;
					}
				}
				else
				{
					RcpInstance value = unmarshaller.unmarshal(row, RcpInstance.class).getValue();
					if (value.getDeviceAlias() == null)
					{
						value.setDeviceType(previous.getDeviceType());
						value.setDeviceAlias(previous.getDeviceAlias());
					}
					previous = value;
					if (!skipped)
					{
						addValue(current, value);
					}
				}
			}
		}
		catch (IOException | SAXException | JAXBException e)
		{
			throw new RcpParserException("The recipe instance file " + file + " can't be read: " + e.getMessage(), e);
		}
	}

	private void addValue(RcpInstanceExt rcpInstance, RcpInstance value)
	{
		String alias = value.getDeviceAlias();
		IDeviceInstance device = specs.findInstanceByName(alias);
		if (rcpInstance == null)
		{
			report(null, "the value row of " + alias + " comes before any instance: it is ignored.");
			return;
		}
		String key = rcpInstance.getClassName() + "/" + rcpInstance.getInstanceName();
		if (device == null || !device.getDeviceTypeName().equals(value.getDeviceType()))
		{
			report(key, "the device " + alias + " (" + value.getDeviceType() + ") is not in the specs: the row is ignored.");
		}
		else if (!recipeClasses.get(rcpInstance.getClassName()).containsDevice(alias, value.getDpe()))
		{
			report(key, "the DPE '" + value.getDpe() + "' of " + alias + " is not in the recipe class: the row is ignored.");
		}
		else
		{
			rcpInstance.getValues().add(value);
		}
	}

	private void report(String instance, String problem)
	{
		String message = "Recipe instance '" + instance + "': " + problem;
		UABLOGGER.log(Level.WARNING, message, UserReportGenerator.type.DATA);
	}

	/**
	 * @return the recipe instances read, by class and instance name
	 */
	public Map<String, RcpInstanceExt> getRecipeInstanceMap()
	{
		return recipeInstanceMap;
	}
}
