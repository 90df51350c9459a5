package research.ch.cern.unicos.plugins.extendedconfig.services.lhclogging;

import java.util.List;

import research.ch.cern.unicos.utilities.IDeviceInstance;

/**
 * Interface that defines the functionality that the plug-ins can call in order to use the
 * LHCLogging service.
 */
public interface ILHCLogging
{
	/**
	 * Adds an LHC logging data.
	 * 
	 * @param shortElementName the element short name.
	 * @param format the logging format.
	 * @param instances the list of instances.
	 * @param args the subsystem where the element is situated.
	 */
	public void addLHCLoggingData(String shortElementName, String format, List<IDeviceInstance> instances,
			String... args);
}
