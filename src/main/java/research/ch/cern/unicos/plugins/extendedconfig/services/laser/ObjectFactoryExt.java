package research.ch.cern.unicos.plugins.extendedconfig.services.laser;

import research.ch.cern.unicos.plugins.extendedconfig.laser.allowedalarms.AllowedAlarm;
import research.ch.cern.unicos.plugins.extendedconfig.laser.allowedalarms.ObjectFactory;

/**
 * Extension of the allowed alarms ObjectFactory which creates {@link AllowedAlarmExt} objects.
 */
public class ObjectFactoryExt extends ObjectFactory
{
	/**
	 * Return a new instance of the AllowedAlarmExt class.
	 * 
	 * @return a new {@link AllowedAlarmExt} instance
	 */
	@Override
	public AllowedAlarm createAllowedAlarm()
	{
		return new AllowedAlarmExt();
	}
}
