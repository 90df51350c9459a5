# Recipes: renames the data of the recipe classes created by the SelectInstances template.
# Copy this file into the user templates folder and adapt it to the application.
from research.ch.cern.unicos.plugins.extendedconfig import ExtendedConfigGenerator


def RenamePublicationData():
    recipes = ExtendedConfigGenerator.getPluginManager().getServiceInstance("Recipes")
    context = recipes.getJXPathContext()

    # Each recipe class of the selection, e.g. a class without device link is linked to its first device
    for rcpClass in context.iterate("rcpClass"):
        if not rcpClass.getDeviceLink() and rcpClass.getDevices():
            rcpClass.setDeviceLink(rcpClass.getDevices()[0].getDeviceAlias())
