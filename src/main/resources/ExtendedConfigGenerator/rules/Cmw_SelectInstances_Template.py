# CMW publications: selects the instances to publish on CMW.
# Copy this file into the user templates folder and adapt it to the application.
from research.ch.cern.unicos.plugins.extendedconfig import ExtendedConfigGenerator
from research.ch.cern.unicos.userreport import UABLogger
from java.util.logging import Level


def SelectInstances():
    cmw = ExtendedConfigGenerator.getPluginManager().getServiceInstance("Cmw")
    specs = cmw.getInstances()

    # The CMW service has no API to add configs or publications: the CMW files are written from its trees after
    # this template (OutputParameters CmwConfigsFile, CmwPublicationsFile). E.g. list the analog inputs to publish.
    analogInputs = specs.getDeviceType("AnalogInput")
    if analogInputs is not None:
        for instance in analogInputs.getAllDeviceTypeInstances():
            UABLogger.getLogger().log(Level.INFO, "CMW: the analog input " + instance.getAttributeData("DeviceIdentification:Name") + " can be published.")
