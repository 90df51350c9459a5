# LHC logging: selects the instances to log.
# Copy this file into the user templates folder and adapt it to the application.
from research.ch.cern.unicos.plugins.extendedconfig import ExtendedConfigGenerator


def SelectInstances():
    logging = ExtendedConfigGenerator.getPluginManager().getServiceInstance("LHCLogging")
    specs = logging.getInstances()

    # addLHCLoggingData(element short name, format, instances, hierarchy nodes...): one logged item per instance
    analogInputs = specs.getDeviceType("AnalogInput")
    if analogInputs is not None:
        # The spare instances are not logged
        used = [i for i in analogInputs.getAllDeviceTypeInstances()
                if "SPARE" not in i.getAttributeData(specs.getInstanceDescriptionField()).upper()]
        logging.addLHCLoggingData("PosSt", "%.2f", used, "Demo", "Tanks", "Temperatures")

    digitalInputs = specs.getDeviceType("DigitalInput")
    if digitalInputs is not None:
        logging.addLHCLoggingData("PosSt", "", digitalInputs.getAllDeviceTypeInstances(), "Demo", "Tanks", "Levels")
