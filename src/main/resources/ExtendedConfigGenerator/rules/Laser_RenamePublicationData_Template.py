# LASER alarms: renames the data of the alarms selected by the SelectInstances template.
# Copy this file into the user templates folder and adapt it to the application.
from research.ch.cern.unicos.plugins.extendedconfig import ExtendedConfigGenerator


def RenamePublicationData():
    laser = ExtendedConfigGenerator.getPluginManager().getServiceInstance("Laser")
    context = laser.getJXPathContext()

    # Each alarm of the selection, e.g. its description starts with the alarm name
    for item in context.iterate("laserItem"):
        item.setDescription(item.getName() + ": " + item.getDescription())
