# Recipes: creates the recipe classes and selects their devices.
# Copy this file into the user templates folder and adapt it to the application.
from research.ch.cern.unicos.plugins.extendedconfig import ExtendedConfigGenerator


def SelectInstances():
    recipes = ExtendedConfigGenerator.getPluginManager().getServiceInstance("Recipes")
    specs = recipes.getInstances()

    # createRcpClass(className, recipe type name, description, device link)
    recipes.createRcpClass("AllSetpoints", "Setpoints", "Setpoints of all the tanks", "")
    recipes.createRcpClass("Tank2Ranges", "SetpointsAndRanges", "Tank 2 setpoint range", "SP102")

    parameters = specs.getDeviceType("AnalogParameter")
    if parameters is not None:
        # addDevices(className, instances): each DPE that the recipe type allows for the device type
        recipes.addDevices("AllSetpoints", parameters.getAllDeviceTypeInstances())

        # addDevices(className, instances, dpe): the given DPE only
        tank2 = specs.findMatchingInstances("AnalogParameter", "'#DeviceIdentification:Name#'=SP102")
        recipes.addDevices("Tank2Ranges", tank2, "ProcessOutput.PMinRan")
        recipes.addDevices("Tank2Ranges", tank2, "ProcessOutput.PMaxRan")
