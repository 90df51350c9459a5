# Recipes: writes the recipe import file through the Recipes service, one line per recipe class with its devices,
# one line per recipe instance with its values.
# Called by the plug-in with the recipe classes and the recipe instances read from the input files.
from research.ch.cern.unicos.plugins.extendedconfig import ExtendedConfigGenerator


def PvssRecipes(rcpClasses, rcpInstances):
    recipes = ExtendedConfigGenerator.getPluginManager().getServiceInstance("Recipes")

    recipes.write("# RecipeClass;className;recipeType;description;deviceLink;devices (alias.dpe)")
    for rcpClass in rcpClasses:
        devices = [device.getDeviceAlias() + "." + device.getDpe() for device in rcpClass.getDevices()]
        recipes.write(";".join(["RecipeClass", rcpClass.getClassName(), rcpClass.getTypeName(),
                                rcpClass.getClassDesc() or "", rcpClass.getDeviceLink() or "", ",".join(devices)]))

    recipes.write("# RecipeInstance;className;instanceName;description;initialRecipe;values (alias.dpe=value)")
    for rcpInstance in rcpInstances:
        values = [value.getDeviceAlias() + "." + value.getDpe() + "=" + (value.getValue() or "")
                  for value in rcpInstance.getValues()]
        recipes.write(";".join(["RecipeInstance", rcpInstance.getClassName(), rcpInstance.getInstanceName(),
                                rcpInstance.getDescription() or "", rcpInstance.getInitialRecipe() or "",
                                ",".join(values)]))
