# LHC logging: renames the data of the items selected by the SelectInstances template.
# Copy this file into the user templates folder and adapt it to the application.
from research.ch.cern.unicos.plugins.extendedconfig import ExtendedConfigGenerator


def RenamePublicationData():
    logging = ExtendedConfigGenerator.getPluginManager().getServiceInstance("LHCLogging")
    context = logging.getJXPathContext()

    # Each item of the selection, e.g. its logging name starts with the application name
    for item in context.iterate("lhcLoggingItem"):
        item.setName("DEMO." + item.getName())
