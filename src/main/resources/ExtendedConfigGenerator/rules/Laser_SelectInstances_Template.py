# LASER alarms: selects the instances whose alarms are sent to LASER.
# Copy this file into the user templates folder and adapt it to the application.
from research.ch.cern.unicos.plugins.extendedconfig import ExtendedConfigGenerator


def SelectInstances():
    laser = ExtendedConfigGenerator.getPluginManager().getServiceInstance("Laser")
    specs = laser.getInstances()

    # addLaserAlarm(element short name, instances, faultFamily, faultMode, faultCode): one item per alarm range
    analogInputs = specs.getDeviceType("AnalogInput")
    if analogInputs is not None:
        laser.addLaserAlarm("PosSt", analogInputs.getAllDeviceTypeInstances(), "DEMO_TEMPERATURE", 1, 10)

    # addLaserAlarm(element short name, instance, faultFamily, faultMode, faultCode)
    tank1Level = specs.findInstanceByName("LS101")
    if tank1Level is not None:
        laser.addLaserAlarm("PosSt", tank1Level, "DEMO_LEVEL", 1, 20)
