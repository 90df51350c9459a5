package research.ch.cern.unicos.plugins.extendedconfig.services.recipes;

import java.util.LinkedHashMap;
import java.util.Map;

import research.ch.cern.unicos.plugins.extendedconfig.recipes.recipetype.RcpType;
import research.ch.cern.unicos.plugins.extendedconfig.recipes.recipetype.RcpTypes;

/**
 * Reads the recipe type definitions.
 */
public class RcpTypeParser
{
	private Map<String, RcpTypeExt> recipeTypesMap = new LinkedHashMap<>();

	/**
	 * Reads the recipe types.
	 *
	 * @param typeDefinitions
	 *            the recipe types file, null when it couldn't be read (already reported)
	 */
	public void parseRecipeTypes(RcpTypes typeDefinitions)
	{
		recipeTypesMap = new LinkedHashMap<>();
		if (typeDefinitions != null)
		{
			for (RcpType type : typeDefinitions.getRcpType())
			{
				recipeTypesMap.put(type.getName(), new RcpTypeExt(type));
			}
		}
	}

	/**
	 * @return the recipe types by name
	 */
	public Map<String, RcpTypeExt> getRecipeTypesMap()
	{
		return recipeTypesMap;
	}
}
