# Recipes: fills the recipe instances file with an initial recipe of each recipe class, its values read from the specs.
# Called by the plug-in with the recipe classes and the root of the instances file (RcpInstances) to fill.
from research.ch.cern.unicos.plugins.extendedconfig import ExtendedConfigGenerator
from research.ch.cern.unicos.plugins.extendedconfig.recipes.recipeinstance import RcpInstance

# The specs field holding the initial value of each DPE
VALUE_FIELDS = {
    "ProcessOutput.MPosR": "FEDeviceParameters:Default Value",
    "ProcessOutput.PMinRan": "FEDeviceParameters:Range Min",
    "ProcessOutput.PMaxRan": "FEDeviceParameters:Range Max",
}


def RecipeInstances(rcpClasses, rcpInstances):
    recipes = ExtendedConfigGenerator.getPluginManager().getServiceInstance("Recipes")
    specs = recipes.getInstances()
    rows = rcpInstances.getRcpInstance()

    for rcpClass in rcpClasses:
        header = RcpInstance()
        header.setClassName(rcpClass.getClassName())
        header.setInstanceName(rcpClass.getClassName() + "_Initial")
        header.setDescription("Initial recipe of " + rcpClass.getClassName())
        header.setInitialRecipe("true")
        rows.add(header)

        # One value row per device row of the class; its device is left out when it repeats the previous row
        previous = None
        for device in rcpClass.getDevices():
            instance = specs.findInstanceByName(device.getDeviceAlias())
            row = RcpInstance()
            if device.getDeviceAlias() != previous:
                row.setDeviceType(device.getDeviceType())
                row.setDeviceAlias(device.getDeviceAlias())
                previous = device.getDeviceAlias()
            row.setDpe(device.getDpe())
            row.setValue(instance.getAttributeData(VALUE_FIELDS.get(device.getDpe(), "")))
            row.setRange(instance.getAttributeData("FEDeviceParameters:Range Min") + " - "
                         + instance.getAttributeData("FEDeviceParameters:Range Max"))
            rows.add(row)
