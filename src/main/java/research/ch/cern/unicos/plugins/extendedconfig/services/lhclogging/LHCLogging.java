package research.ch.cern.unicos.plugins.extendedconfig.services.lhclogging;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.transform.TransformerException;

import org.apache.commons.jxpath.JXPathContext;
import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import research.ch.cern.unicos.plugins.extendedconfig.lhclogging.allowedloggings.AllowedLogging;
import research.ch.cern.unicos.plugins.extendedconfig.lhclogging.allowedloggings.AllowedLoggings;
import research.ch.cern.unicos.plugins.extendedconfig.lhclogging.items.LhcLoggingItem;
import research.ch.cern.unicos.plugins.extendedconfig.lhclogging.items.LhcLoggingItems;
import research.ch.cern.unicos.plugins.extendedconfig.services.AService;
import research.ch.cern.unicos.plugins.interfaces.GenerationException;
import research.ch.cern.unicos.userreport.UABLogger;
import research.ch.cern.unicos.userreport.UserReportGenerator;
import research.ch.cern.unicos.utilities.IDeviceInstance;
import research.ch.cern.unicos.utilities.IDeviceType;
import research.ch.cern.unicos.utilities.IInstancesFacade;
import research.ch.cern.unicos.utilities.Reflection;
import research.ch.cern.unicos.utilities.xml.XMLTransform;

/**
 * LHCLogging class manages the logging configuration information for the
 * device DPEs and the PLC DPEs.
 */
public class LHCLogging extends AService implements ILHCLogging
{

	/**
	 * Map of allowed logging elements. Key: device type, Value: List of
	 * AllowedLogging elements.
	 */
	private final Map<String, AllowedLoggingElements> allowedLoggingsMap;
	/**
	 * The element name template of each allowed logging element of a PLC type,
	 * whose element name was evaluated for one PLC.
	 */
	private final Map<AllowedLogging, String> plcElementNameTemplates = new IdentityHashMap<>();
	/**
	 * Map of the logging items generated for each device and/or PLC type.
	 */
	private final LoggingItems loggingItems;

	/**
	 * The logging items instances container object.
	 */
	private LhcLoggingItems loggingItemsRoot;

	/**
	 * Object that handles the JAXB logging items context.
	 */
	private final JAXBContext jcLoggings;

	/**
	 * LHC LOGGINGS JAXB context name.
	 */
	private static final String LOGGINGS_CONTEXT = "research.ch.cern.unicos.plugins.extendedconfig.lhclogging.items";

	/**
	 * LHC LOGGINGS JAXB namespace prefix.
	 */
	private static final String LOGGINGS_PREFIX = "http://www.items.lhclogging.extendedconfig.plugins.unicos.cern.ch.research";

	/**
	 * The data verifier instance.
	 */
	private final LHCLoggingDataVerifier dataVerifier = new LHCLoggingDataVerifier();

	/**
	 * The buffer size.
	 */
	private static final int BUFFER_SIZE = 1024;

	/**
	 * UABLOGGER feeds the user report. LOGGER keeps stack traces for the developer log.
	 */
	private static final UABLogger UABLOGGER = UABLogger.getLogger();
	
	private final static Logger LOGGER = Logger.getLogger(LHCLogging.class.getName());
	
	/**
	 * LHC Logging default constructor.
	 * 
	 * @param theUnicosProject of type IInstancesFacade.
	 * @throws JAXBException thrown in case of an error trying to create the JAXB context.
	 */
	public LHCLogging(IInstancesFacade theUnicosProject) throws JAXBException
	{
		// Gets the Unicos Project instance.
		super(theUnicosProject);

		// Initializes class attributes.
		this.allowedLoggingsMap = new HashMap<String, AllowedLoggingElements>();
		this.loggingItems = new LoggingItems();
		// The JAXB context is built once here, and a JAXBException fails construction.
		this.jcLoggings = JAXBContext.newInstance(LOGGINGS_CONTEXT);
	}

	/**
	 * Sets the allowed data.
	 * 
	 * @param data of type Object with the XML in a JAXB object.
	 */
	@Override
	public void setAllowedData(Object data)
	{
		// The data must be an AllowedLoggings object, or this cast throws ClassCastException.
		AllowedLoggings allowedLoggings = (AllowedLoggings) data;

		for(AllowedLogging logging : allowedLoggings.getAllowedLogging())
		{
			String typeName = logging.getDeviceType();

			// Entries sharing a device type are collected into one container, in input order.
			if(!allowedLoggingsMap.containsKey(typeName))
			{
				AllowedLoggingElements ale = new AllowedLoggingElements();
				allowedLoggingsMap.put(typeName, ale);
			}

			AllowedLoggingElements ale = allowedLoggingsMap.get(typeName);
			addAllowedElement(logging, typeName, ale);
		}
	}

	private void addAllowedElement(AllowedLogging logging, String typeName, AllowedLoggingElements allowedElements)
	{	
		// Any type whose name contains "PLC" is expanded once per PLC declaration. With no
		// declarations, nothing is added for it, although its key stays in the map.
		if(typeName.contains("PLC"))
		{
			for(Object plc : config.getPLCDeclarations())
			{
				try
				{
					//Evaluates the elementName as a template for the PLC, in a copy that keeps the template.
					String elementName = processString(plc, logging.getElementName());
					AllowedLogging plcLogging = new AllowedLogging();
					plcLogging.setDeviceType(logging.getDeviceType());
					plcLogging.setElementName(elementName);//Sets the final text
					plcLogging.setNamePrefix(logging.getNamePrefix());
					plcLogging.setNamePostfix(logging.getNamePostfix());
					plcLogging.setDescription(logging.getDescription());
					plcLogging.setType(logging.getType());
					// This map is keyed by identity, so each per-PLC copy finds its own template
					// regardless of how AllowedLogging defines equals.
					plcElementNameTemplates.put(plcLogging, logging.getElementName());
										
					allowedElements.addAllowedElement(plcLogging);
				}
				catch(Reflection.ReflectionCallException | NoSuchMethodException e)
				{
					// A failed evaluation skips this PLC only. The other PLCs still get their
					// copy.
					String message = "Exception in LHCLogging:setAllowedData: " + e.getMessage();
					UABLOGGER.log(Level.SEVERE, message, UserReportGenerator.type.PROGRAM);
					LOGGER.log(Level.SEVERE, message, e);
				}
			}
		}
		else
		{
			// Non-PLC types keep the original object, with its element name unevaluated.
			allowedElements.addAllowedElement(logging);
		}
	}
	
	/**
	 * Adds a data into the {@link #loggingItems}.
	 * 
	 * @param log indicates if the item must be logged
	 * @param instance the device instance
	 * @param shortElementName the short name of the logging element
	 * @param hierarchyName the hierarchy name
	 * @param format the format name 
	 */
	private void addLoggingItem(boolean log, IDeviceInstance instance, String shortElementName, String hierarchyName, String format)
	{
		String deviceType = instance.getDeviceType().getDeviceTypeName();
		
		if(allowedLoggingsMap.containsKey(deviceType) == false)
		{
			String message = "The logging of the element '" + shortElementName + 
					"' is not allowed in the device type '" + deviceType + "'";
			UABLOGGER.log(Level.WARNING, message, UserReportGenerator.type.DATA);
			
			return;
		}
		
		AllowedLoggingElements ale = allowedLoggingsMap.get(deviceType);
		
		// Device elements are matched by short name. PLC elements are matched by their evaluated
		// full name.
		if(ale.containsElementByShortName(shortElementName) == false)
		{
			String message = "The logging of the element '" + shortElementName + 
					"' is not allowed in the device type '" + deviceType + "'";
			UABLOGGER.log(Level.WARNING, message, UserReportGenerator.type.DATA);
			
			return;
		}
		
		AllowedLogging allowedLogging = ale.getElementByShortName(shortElementName);
		
		String namePrefix = getNotNullValue(allowedLogging.getNamePrefix());
		String namePostfix = getNotNullValue(allowedLogging.getNamePostfix());
		// Example: prefix "A_", instance name "TT101" and no postfix give "A_TT101". A null prefix
		// or postfix counts as empty.
		String loggingName = namePrefix + instance.getAttributeData(specs.getInstanceNameField()) + namePostfix; 
		String description = processString(instance, allowedLogging.getDescription());
		
		// An item whose instance name and short name are already present in this device type is
		// rejected with a warning.
		boolean result = loggingItems.addLoggingItem(log, shortElementName, loggingName, description, hierarchyName, format, instance);
		
		if(result == false)
		{
			String message = "The logging of the instance: '" + instance.getAttributeData(specs.getInstanceNameField())  + "', element: '" +
				shortElementName + "' is already defined.";
			UABLOGGER.log(Level.WARNING, message, UserReportGenerator.type.DATA);
		}
	}
	
	/**
	 * If the input parameter is null, it returns an empty string otherwise it return the parameter.
	 * @param value the string to check.
	 * @return a String that is not null.
	 */
	private String getNotNullValue(String value)
	{
		return (value == null) ? "" : value;
	}
	
	/**
	 * Adds a data into the {@link #loggingItems}.
	 * 
	 * @param log indicates if the item must be logged
	 * @param plc the PLC
	 * @param elementName the name of the logging element
	 * @throws Reflection.ReflectionCallException if the PLC name can't be read
	 * @throws NoSuchMethodException if the PLC name can't be read
	 */
	private void addPLCLoggingItem(boolean log, Object plc, String elementName) throws Reflection.ReflectionCallException, NoSuchMethodException
	{
		// The map key is the declaration's simple class name and must match an allowed type
		// exactly.
		String plcType = plc.getClass().getSimpleName();
		
		if(this.allowedLoggingsMap.containsKey(plcType) == false)
		{
			String message = "The logging of the element '" + elementName + 
					"' is not allowed in the PLC '" + plcType + "'";
			UABLOGGER.log(Level.WARNING, message, UserReportGenerator.type.DATA);
			
			return;
		}
		
		AllowedLoggingElements ale = allowedLoggingsMap.get(plcType);
		
		if(ale.containsElementByName(elementName) == false)
		{
			String message = "The logging of the element '" + elementName + 
					"' is not allowed in the PLC '" + plcType + "'";
			UABLOGGER.log(Level.WARNING, message, UserReportGenerator.type.DATA);
			
			return;
		}
		
		AllowedLogging allowedLogging = ale.getElementByName(elementName);
		
		String namePrefix = getNotNullValue(allowedLogging.getNamePrefix());
		String namePostfix = getNotNullValue(allowedLogging.getNamePostfix());
		
		// The PLC name is read by reflection as getPLCName().getValue(). Reflection failures go to
		// the caller.
		Object plcNameObj = Reflection.methodInvoker(plc,"getPLCName");
		
		String plcName = (String)Reflection.methodInvoker(plcNameObj, "getValue");
		
		String loggingName = namePrefix + plcName + namePostfix; 
		String description = processString(plc, allowedLogging.getDescription());
		
		//The PLCs does not has the hierarchy nor format.
		boolean result = loggingItems.addPLCLoggingItem(log, elementName, loggingName, description, "", "", plc);
		
		if(result == false)
		{
			String message = "The logging of the PLC : '" + plcName + "', element: '" +
				elementName + "' is already defined.";
			UABLOGGER.log(Level.WARNING, message, UserReportGenerator.type.DATA);
		}
	}

	/**
	 * This method adds the LHC Logging data into the internal logging items
	 * data structures.
	 * 
	 * @param shortElementName the logging element short name.
	 * @param format the logging format.
	 * @param instances the vector with the allowed items.
	 * @param args subsystem where the element belongs.
	 */
	@Override
	public void addLHCLoggingData(String shortElementName, String format, List<IDeviceInstance> instances,
			String... args)
	{	
		// A null or empty list only logs warnings and adds nothing.
		if(instances == null || instances.isEmpty())
		{
			UABLOGGER.log(Level.WARNING, "The instances vector is null or empty.", 
							UserReportGenerator.type.DATA);
			
			UABLOGGER.log(Level.INFO, "The LHC logging items will not be generated.", 
							UserReportGenerator.type.PROGRAM);
			return;
		}
		
		// Example: subsystem args ("A", "B") give "A/B", and no args give "".
		// transformHierarchyValue later turns this into nested nodes.
		String hierarchyName = StringUtils.join(args, "/");

		for(IDeviceInstance instance : instances)
		{
			// Items added through this interface are always marked as logged.
			addLoggingItem(true, instance, shortElementName, hierarchyName, format);
		}
	}

	/**
	 * Generates the logging items tree.
	 */
	@Override
	public void generateTrees()
	{
		// The tree is rebuilt from scratch on each call. Type groups follow HashMap order, not
		// insertion order.
		this.loggingItemsRoot = new LhcLoggingItems();

		List<LhcLoggingItem> itemsList = this.loggingItemsRoot.getLhcLoggingItem();
		
		Iterator<LhcLoggingItems> iterator = this.loggingItems.getLhcLoggingItems().iterator();
		
		while(iterator.hasNext())
		{
			itemsList.addAll(iterator.next().getLhcLoggingItem());
		}
	}

	/**
	 * This method generates the LHC Loggings xml file.
	 * 
	 * @param absoluteFilePaths
	 *            Absolute path where the LHC Loggings file will be created.
	 * @throws GenerationException
	 *            if not exactly one path is given.
	 */
	@Override
	public void generateInputFiles(String... absoluteFilePaths) throws GenerationException
	{
		// Exactly one path is accepted. Unlike generateInstancesFile, a wrong count throws here.
		if((absoluteFilePaths == null) || (absoluteFilePaths.length != 1))
		{
			throw new GenerationException("generateInputFiles(): Invalid number of input files.");
		}

		// Creates parent directory if necessary
		createParentDirectory(absoluteFilePaths[0]);

		// Generates the String representation of the logging items tree.
		executeMarshaller(this.jcLoggings, absoluteFilePaths[0], this.loggingItemsRoot, LOGGINGS_PREFIX);
	}
	
	@Override
	public JXPathContext getJXPathContext()
	{
		// The context sees the tree from the last generateTrees() call.
		return JXPathContext.newContext(this.loggingItemsRoot);
	}

	/**
	 * Generates the LHC Logging instances file. We don't need to apply any template
	 * here, we just directly use the allowed loggings data.
	 * 
	 * @param params the parameters needed to generate the instances file.
	 * @throws GenerationException in case of any error.
	 */
	@Override
	public void generateInstancesFile(String... params) throws GenerationException
	{
		//Validates the input parameters.
		if(params.length != 1)
		{
			// A wrong parameter count is only logged, and the method returns without writing
			// anything.
			String message = "The generateInstancesFile() method must receive one parameter with the absolute path of the output file.";
			UABLOGGER.log(Level.SEVERE, message, UserReportGenerator.type.PROGRAM);
			UABLOGGER.log(Level.INFO, "The DIP publications file will not be generated.", UserReportGenerator.type.PROGRAM);
			return;
		}
		
		String path = params[0];
		
		Set<String> deviceTypes = this.allowedLoggingsMap.keySet();
		
		Iterator<String> ite = deviceTypes.iterator();
		
		while(ite.hasNext())
		{
			String deviceTypeName = ite.next();
			
			AllowedLoggingElements loggings = this.allowedLoggingsMap.get(deviceTypeName);
			
			// PLC types are resolved against the PLC declarations rather than the device specs.
			if(deviceTypeName.contains("PLC"))
			{
				processPlcType(deviceTypeName, loggings);
			}
			else
			{
				IDeviceType deviceType = this.specs.getDeviceType(deviceTypeName);
				// Allowed types unknown to the specs are skipped without a warning.
				if(deviceType == null)
				{
					continue;
				}
				
				processDeviceType(loggings, deviceType);
			}	
		}
				
		// The tree also includes any items added earlier through addLHCLoggingData.
		generateTrees();
		
		// Creates parent directory if necessary
		createParentDirectory(path);
		
		//Creates the xml file.
		executeMarshaller(this.jcLoggings, path, this.loggingItemsRoot, LOGGINGS_PREFIX);
	}

	/**
	 * Adds a logging item for every allowed element of every instance of the device type.
	 * Spare instances are added as not logged.
	 * 
	 * @param loggings the allowed logging elements of the device type
	 * @param deviceType the device type
	 */
	private void processDeviceType(AllowedLoggingElements loggings, IDeviceType deviceType)
	{
		List<IDeviceInstance> typeInstances = deviceType.getAllDeviceTypeInstances();
		
		for(IDeviceInstance instance : typeInstances)
		{	
			for(AllowedLogging al : loggings.getAllowedElements())
			{
				// The description is upper-cased so "spare" in any case matches. Spare instances
				// are still added, with log false, and processLhcLoggingItems removes them later.
				String description = instance.getAttributeData(this.specs.getInstanceDescriptionField()).toUpperCase();
				boolean logItem = !(description.contains("SPARE"));
				addLoggingItem(logItem, instance,loggings.getShortName(al.getElementName()), "", "");
			}
		}
	}

	/**
	 * Adds a logging item for every allowed element of every PLC declaration of the given type.
	 * 
	 * @param deviceTypeName the PLC type name
	 * @param loggings the allowed logging elements of the PLC type
	 */
	private void processPlcType(String deviceTypeName, AllowedLoggingElements loggings)
	{
		List<?> plcDeclarations = this.config.getPLCDeclarations();
		for(Object plc : plcDeclarations)
		{
			// PLC types are matched here ignoring case, but addPLCLoggingItem looks the key up
			// exactly.
			if(deviceTypeName.equalsIgnoreCase((plc.getClass().getSimpleName())) == false)
			{
				continue;
			}
			
			try
			{
				Collection<AllowedLogging> loggingsCollection = loggings.getAllowedElements();
				
				for(AllowedLogging al : loggingsCollection)
				{
					// Only the elements evaluated for this PLC
					if(al.getElementName().equals(processString(plc, plcElementNameTemplates.get(al))))
					{
						addPLCLoggingItem(true, plc, al.getElementName());
					}
				}

			}
			catch(NoSuchMethodException | Reflection.ReflectionCallException e)
			{
				// A reflection failure drops this PLC's remaining elements. Later PLCs are still
				// processed.
				String message = "Error processing the PLC declaration: " + e.getMessage();
				UABLOGGER.log(Level.SEVERE, message, UserReportGenerator.type.DATA);
				LOGGER.log(Level.SEVERE, message, e);
			}
		}
	}

	/**
	 * Process the pvss lhcloggings xml file to transforms it into a PVSS archive
	 * file. Remove some nodes to filter the not logged elements, produces a
	 * hierarchy tree creating the nodes and adds the archive node specifying
	 * the data type to determine the correct archive (ValueArchive[6-8]) that
	 * handles that value type.
	 * 
	 * @param outputFile
	 *            New transformed file path.
	 * @param files
	 *            Files to process.
	 * @throws GenerationException
	 *            if no input file is given or the file can't be processed.
	 */
	@Override
	public void processInputFiles(String outputFile, String... files) throws GenerationException
	{
		Document doc;

		// Only files[0] is processed. Any further paths are ignored.
		if((files == null) || (files.length == 0))
		{
			throw new GenerationException("No input file is specified in LHCLogging::processInputFiles()");
		}

		try
		{
			doc = xmlUtilities.parse(files[0]);
			
			// getElementsByTagName returns a live list, which shrinks as nodes are removed below.
			NodeList nodeList = doc.getDocumentElement().getElementsByTagName("lhcLoggingItem");
			
			processLhcLoggingItems(doc, nodeList);
			
			XMLTransform transform = new XMLTransform();
			transform.transform(doc, new File(outputFile));
		}
		catch(IOException | TransformerException | SAXException e)
		{
			String message = "Exception processing LHCLogging input files: " + e.getMessage();
			LOGGER.log(Level.SEVERE, message, e);
			
			throw new GenerationException(message);
		}
	}

	/**
	 * Removes the not logged items and completes the valid ones with the archive,
	 * the full dpe name and the hierarchy tree.
	 * 
	 * @param doc the document holding the items
	 * @param nodeList the live list of logging item nodes
	 */
	private void processLhcLoggingItems(Document doc, NodeList nodeList)
	{
		// The index advances only for kept nodes. A removed node shifts the next one into slot i,
		// so advancing after a removal would skip it.
		for(int i = 0; i < nodeList.getLength();)
		{
			Element node = (Element) nodeList.item(i);

			String log = this.xmlUtilities.getElementTextValue(node, "log");

			// Don't log this item. The list is live, so the index stays.
			if(Boolean.parseBoolean(log) == false )
			{
				node.getParentNode().removeChild(node);
				continue;
			}

			// Check structural errors.
			if(this.dataVerifier.isItemValid(node, this.allowedLoggingsMap, this.specs) == false)
			{
				node.getParentNode().removeChild(node);
				continue;
			}

			String deviceType = this.xmlUtilities.getElementTextValue(node, "deviceType");
			String hierarchy = this.xmlUtilities.getElementTextValue(node, "hierarchy");
			String dpe = this.xmlUtilities.getElementTextValue(node, "dpe");

			AllowedLogging item = null;

			// PLC elements are looked up by full name, device elements by short name.
			if(deviceType.contains("PLC"))
			{
				// Lookups here rely on the verifier having accepted the node's device type and
				// dpe.
				item = allowedLoggingsMap.get(deviceType).getElementByName(dpe);
			}
			else
			{
				item = allowedLoggingsMap.get(deviceType).getElementByShortName(dpe);
			}

			// Get the element value data type. Determines the associated PVSS
			// archive type.
			String type = item.getType().toString();
			// Types other than bool, float, int and event still get an archive element, but an
			// empty one.
			Element archive = doc.createElement("archive");
			
			if("bool".equalsIgnoreCase(type))
			{
				archive.appendChild(doc.createTextNode("[_ValueArchive_6]"));
			}
			else if(("float".equalsIgnoreCase(type)) || ("int".equalsIgnoreCase(type)))
			{
				archive.appendChild(doc.createTextNode("[_ValueArchive_7]"));
			}
			else if("event".equalsIgnoreCase(type))
			{
				archive.appendChild(doc.createTextNode("[_ValueArchive_8]"));
			}

			node.appendChild(archive);

			// Match the item short name with the dpe name.
			this.xmlUtilities.setElementTextValue(node, "dpe", item.getElementName());

			// Creates the hierarchy tree.
			hierarchy = transformHierarchyValue(hierarchy);
			this.xmlUtilities.setElementTextValue(node, "hierarchy", hierarchy);

			i++;
		}
	}

	/**
	 * Creates a tree representation of the given string (logging hierarchy
	 * name).
	 * 
	 * @param hierarchy
	 *            String with the hierarchy representation.
	 * @return A PVSS hierarchy representation.
	 */
	private String transformHierarchyValue(String hierarchy)
	{
		// BUFFER_SIZE is only the starting capacity, and the builder grows past it.
		StringBuilder sb = new StringBuilder(BUFFER_SIZE);

		// Example: "A/B" becomes <node name="A"><node name="B"></node></node>. An empty hierarchy
		// gives one node with an empty name.
		String[] nodeValues = hierarchy.split("/");

		for(String nodeValue : nodeValues)
		{
			sb.append("<node name=\"").append(nodeValue).append("\">");
		}

		for(int i = 0; i < nodeValues.length; i++)
		{
			sb.append("</node>");
		}

		return sb.toString();
	}

	/**
	 * Inner class used to store all the logging items generated.
	 */
	private class LoggingItems
	{
		/**
		 * Map of allowed LoggingItems elements. Key: device type, Value: List
		 * of LoggingItems elements.
		 */
		private final Map<String, LhcLoggingItems> loggingsMap = new HashMap<String, LhcLoggingItems>();

		LoggingItems()
		{
			// Nothing to do.
		}

		public Collection<LhcLoggingItems> getLhcLoggingItems()
		{
			// This is a live view of the map values, not a copy.
			return this.loggingsMap.values();
		}

		/**
		 * Adds the data of an allowed element (sub-element or item of the
		 * device type).
		 * 
		 * @param log
		 *            indicates if the item must be logged
		 * @param shortElementName
		 *            short name of the element
		 * @param name
		 *            name of the element
		 * @param description
		 *            description of the element
		 * @param hierarchy
		 *            hierarchy of the element
		 * @param format
		 *            of the logging
		 * @param instance
		 *            the device instance
		 * @return true if succeeded, false otherwise.
		 */
		public boolean addLoggingItem(boolean log, String shortElementName, String name, String description,
				String hierarchy, String format, IDeviceInstance instance)
		{
			LhcLoggingItems loggingsList = null;

			String deviceType = instance.getDeviceType().getDeviceTypeName();
			
			String instanceName = instance.getAttributeData(specs.getInstanceNameField());
			
			if(loggingsMap.containsKey(deviceType))
			{
				loggingsList = loggingsMap.get(deviceType);
			}
			else
			{
				loggingsList = new LhcLoggingItems();
				loggingsMap.put(deviceType, loggingsList);
			}
			
			for(LhcLoggingItem loggingItem : loggingsList.getLhcLoggingItem())
			{
				// Duplicates are found by a linear scan of the type's items, keyed on instance
				// name plus short name.
				if(loggingItem.getAlias().equals(instanceName)
						&& loggingItem.getDpe().equals(shortElementName))
				{
					return false;
				}
			}

			LhcLoggingItem item = new LhcLoggingItem();

			item.setLog(log);
			item.setAlias(instanceName);
			item.setDeviceType(deviceType);
			item.setDpe(shortElementName);
			item.setName(name);
			item.setDescription(description);
			item.setHierarchy(hierarchy);
			item.setFormat(format);

			loggingsList.getLhcLoggingItem().add(item);

			return true;
		}
		

		public boolean addPLCLoggingItem(boolean log, String elementName, String loggingName,
				String description, String hierarchy, String format, Object plc)
		{
			LhcLoggingItems loggingsList = null;

			String deviceType = plc.getClass().getSimpleName();
			
			if(loggingsMap.containsKey(deviceType))
			{
				loggingsList = loggingsMap.get(deviceType);
			}
			else
			{
				loggingsList = new LhcLoggingItems();
				loggingsMap.put(deviceType, loggingsList);
			}
			
			for(LhcLoggingItem loggingItem : loggingsList.getLhcLoggingItem())
			{
				// PLC items always have an empty alias, so within one PLC type the element name
				// alone identifies a duplicate.
				if("".equals(loggingItem.getAlias())
						&& loggingItem.getDpe().equals(elementName))
				{
					return false;
				}
			}

			LhcLoggingItem item = new LhcLoggingItem();

			item.setLog(log);
			item.setAlias("");//Empty for PLCs
			item.setDeviceType(deviceType);
			item.setDpe(elementName);
			item.setName(loggingName);
			item.setDescription(description);
			item.setHierarchy(hierarchy);
			item.setFormat(format);

			loggingsList.getLhcLoggingItem().add(item);

			return true;
		}
		
	}

}
