package research.ch.cern.unicos.plugins.extendedconfig.services.laser;

import java.util.List;

import research.ch.cern.unicos.utilities.IDeviceInstance;

/**
 * <p>The {@code ILaser} interface defines the operations for adding LASER alarms.</p>
 *
 */
public interface ILaser
{
  /**
   * <p>
   * Adds an LASER alarm for a given element and a list of devices.
   * If the list of devices is empty the alarm is not added.
   * </p>
   * <p>
   * The {@link IDeviceInstance} are used
   * to apply the conditions to create the LASER item and to retrieve the attributes.
   * E.g. the instance alias, the instance description, any instance attribute required.
   * </p>
   *
   * @param shortElementName   short name of the element for the alarm (DPE name without the device name).
   * @param instances          list of {@link IDeviceInstance} that will apply alarm.
   * @param faultFamily   the family of the fault.
   * @param faultMode     the mode of the fault.
   * @param faultCode     the code of the fault.
   */
  void addLaserAlarm(String shortElementName, List<IDeviceInstance> instances, String faultFamily,
                     int faultMode, int faultCode);

  /**
   * Adds an LASER alarm for a given element and device instance.
   * The {@link IDeviceInstance} are used
   * to apply the conditions to create the LASER item and to retrieve the attributes.
   * E.g. the instance alias, the instance description, any instance attribute required.
   *
   * @param shortElementName   short name of the element for the alarm (DPE name without the device name).
   * @param instance          {@link IDeviceInstance} that will apply alarm.
   * @param faultFamily   the family of the fault.
   * @param faultMode     the mode of the fault.
   * @param faultCode     the code of the fault.
   */
  void addLaserAlarm(String shortElementName, IDeviceInstance instance, String faultFamily,
                     int faultMode, int faultCode);

}
