# DIP publications: renames the data of the publications selected by the SelectInstances template.
# Copy this file into the user templates folder and adapt it to the application.
from research.ch.cern.unicos.plugins.extendedconfig import ExtendedConfigGenerator


def RenamePublicationData():
    dip = ExtendedConfigGenerator.getPluginManager().getServiceInstance("Dip")
    context = dip.getJXPathContext()

    # Each publication of the selection, e.g. its tag is the instance name in lower case
    for publication in context.iterate("dipPublication"):
        publication.setTag(publication.getTag().lower())
