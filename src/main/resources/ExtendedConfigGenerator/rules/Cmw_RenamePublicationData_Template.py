# CMW publications: renames the data of the publications written from the templates.
# Copy this file into the user templates folder and adapt it to the application.
from research.ch.cern.unicos.plugins.extendedconfig import ExtendedConfigGenerator


def RenamePublicationData():
    cmw = ExtendedConfigGenerator.getPluginManager().getServiceInstance("Cmw")
    context = cmw.getJXPathContext()

    # Each publication, e.g. its CMW device name in upper case (a CMW device name can't contain lower case)
    for publication in context.iterate("cmwPublication"):
        publication.setCmwDevice(publication.getCmwDevice().upper())
