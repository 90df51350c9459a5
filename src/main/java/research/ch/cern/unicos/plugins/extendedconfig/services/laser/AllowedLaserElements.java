/*
 * Registers LASER alarm definitions as allowed elements of a device type, keyed by their element
 * name, through the inherited addElement call; when that call rejects an alarm, the alarm is left
 * out and the rejection is written to the user report.
 */
package research.ch.cern.unicos.plugins.extendedconfig.services.laser;

import java.util.logging.Level;

import research.ch.cern.unicos.plugins.extendedconfig.laser.allowedalarms.AllowedAlarm;
import research.ch.cern.unicos.plugins.extendedconfig.services.AllowedElements;
import research.ch.cern.unicos.userreport.UABLogger;
import research.ch.cern.unicos.userreport.UserReportGenerator;

/**
 * Used to store allowed elements of a given device type. It also implements the method
 * {@link AllowedLaserElements#addAllowedElement(AllowedAlarm)}.
 *
 */
class AllowedLaserElements extends AllowedElements<AllowedAlarm>
{
  private static final UABLogger UABLOGGER = UABLogger.getLogger();

  @Override
  public void addAllowedElement(AllowedAlarm alarm)
  {
    String elementName = alarm.getElementName();
    // A false result means the alarm was not stored, so it is reported and ignored.
    if (!addElement(elementName, alarm))
    {
      String message ="The element name '"+alarm.getElementName()+"' defined in the '"+
              alarm.getDeviceType()+"' device type is wrong. The LASER alarm will be ignored.";
      // The warning names the element and device type, and the CONFIG line after it tells the user
      // where to correct the name; both are tagged as data issues.
      UABLOGGER.log(Level.WARNING, message, UserReportGenerator.type.DATA);
      UABLOGGER.log(Level.CONFIG, "Please, check the AllowedAlarms.xml file and modify the elementName.",
              UserReportGenerator.type.DATA);
    }
  }
}
