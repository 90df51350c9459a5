package research.ch.cern.unicos.plugins.extendedconfig.services.lhclogging;

import java.util.logging.Level;

import research.ch.cern.unicos.plugins.extendedconfig.lhclogging.allowedloggings.AllowedLogging;
import research.ch.cern.unicos.plugins.extendedconfig.services.AllowedElements;
import research.ch.cern.unicos.userreport.UABLogger;
import research.ch.cern.unicos.userreport.UserReportGenerator;

/**
 * Specialized {@link AllowedElements} in order to register the
 * {@link AllowedLogging} objects.
 */
class AllowedLoggingElements extends AllowedElements<AllowedLogging>
{
	private static final UABLogger UABLOGGER = UABLogger.getLogger();
	
	/**
	 * Adds and maps the allowed {@link AllowedLogging} element.
	 * 
	 * @param element the allowed {@link AllowedLogging} element to add to the
	 *        maps.
	 */
	@Override
	public void addAllowedElement(AllowedLogging element)
	{
		String elementName = element.getElementName();

		if(addElement(elementName, element) == false)
		{
			String message = "The element name '" + element.getElementName() + "' defined in the '" + 
							element.getDeviceType() + "' device type is wrong. The LHC Logging element will be ignored.";
			UABLOGGER.log(Level.WARNING, message, UserReportGenerator.type.DATA);
						
			message = "Please, check the AllowedLoggings.xml file and modify the " +
								"elementName.";
			UABLOGGER.log(Level.CONFIG, message, UserReportGenerator.type.DATA);
		}
	}

}
