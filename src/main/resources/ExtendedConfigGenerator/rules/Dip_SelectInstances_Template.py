# DIP publications: selects the instances to publish on DIP.
# Copy this file into the user templates folder and adapt it to the application.
from research.ch.cern.unicos.plugins.extendedconfig import ExtendedConfigGenerator


def SelectInstances():
    dip = ExtendedConfigGenerator.getPluginManager().getServiceInstance("Dip")
    specs = dip.getInstances()

    # createDipConfig(configName, timeout, publicationPrefix, managerNumber)
    dip.createDipConfig("DIP_DEMO", 10, "dip/demo/", "1")

    # addPublications(configName, element short name, instances, publicationName): one publication tagged per instance
    analogInputs = specs.getDeviceType("AnalogInput")
    if analogInputs is not None:
        dip.addPublications("DIP_DEMO", "PosSt", analogInputs.getAllDeviceTypeInstances(), "Temperatures")

    # addPublications(configName, instances, publicationName): the default element of each instance
    digitalInputs = specs.getDeviceType("DigitalInput")
    if digitalInputs is not None:
        dip.addPublications("DIP_DEMO", digitalInputs.getAllDeviceTypeInstances(), "Levels")
