package research.ch.cern.unicos.plugins.extendedconfig.services.laser;

import org.springframework.util.StringUtils;

import research.ch.cern.unicos.plugins.extendedconfig.laser.allowedalarms.AlarmRangeDefinition;
import research.ch.cern.unicos.plugins.extendedconfig.laser.allowedalarms.AlarmRanges;
import research.ch.cern.unicos.plugins.extendedconfig.laser.allowedalarms.AllowedAlarm;
import research.ch.cern.unicos.utilities.IDeviceInstance;

/**
 * <p>
 * This class extends the AllowedAlarm and provides a getter for the AlarmRanges since for BOOLEAN alarms there
 * could be more than one.
 * </p>
 *
 */
public class AllowedAlarmExt extends AllowedAlarm
{

  /**
   * <p>
   * Retrieves the {@link AlarmRanges} of this element. For booleans there can be more than one, in
   * which case the specsField is evaluated to select the adequate one.
   * </p>
   *
   * @param deviceInstance the instance used to evaluate the specsField.
   * @return {@link AlarmRanges} for the alarm range definition that applies to the current
   * instance
   */
  public AlarmRanges getAlarmRanges(IDeviceInstance deviceInstance)
  {
    String alarmType = getAlarmType();

    //If the type is FLOAT return the only ranges definition available
    if ("FLOAT".equalsIgnoreCase(alarmType))
    {
      return getAlarmRanges();
    }

    //If the type is neither FLOAT nor BOOLEAN, null is returned
    if (!"BOOLEAN".equalsIgnoreCase(alarmType))
    {
      return null;
    }

    //Continue for the alarmType is BOOLEAN

    String specsAlarmField = getSpecsAlarmField();

    //If no specs is defined, the first element (0) of the list is used.
    if (StringUtils.isEmpty(specsAlarmField))
    {
      return getAlarmRangesDefinitions().getAlarmRangeDefinition().get(0).getAlarmRanges();
    }

    //If a specsAlarmField is defined, the state is retrieved from the instance and used as a condition
    specsAlarmField = specsAlarmField.replaceAll("#", "");
    String alarmOnState = deviceInstance.getAttributeData(specsAlarmField);

    for (AlarmRangeDefinition rangeDefinition : getAlarmRangesDefinitions().getAlarmRangeDefinition())
    {
      //Look for a matching state
      if (alarmOnState.equals(rangeDefinition.getAlarmOnState()))
      {
        return rangeDefinition.getAlarmRanges();
      }
    }

    return null;
  }
}
