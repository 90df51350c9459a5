package research.ch.cern.unicos.plugins.extendedconfig.services.recipes;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import research.ch.cern.unicos.plugins.extendedconfig.recipes.recipetype.DeviceType;
import research.ch.cern.unicos.plugins.extendedconfig.recipes.recipetype.RcpType;

/**
 * A {@link RcpType} that tells the DPEs a class of the type may hold for a device type.
 */
public class RcpTypeExt extends RcpType
{
	private final Map<String, List<String>> dpesByDeviceType = new LinkedHashMap<>();

	/**
	 * Creates the type from its definition.
	 *
	 * @param definition
	 *            the recipe type read from the recipe types file
	 */
	public RcpTypeExt(RcpType definition)
	{
		setName(definition.getName());
		getDeviceType().addAll(definition.getDeviceType());
		for (DeviceType deviceType : getDeviceType())
		{
			dpesByDeviceType.put(deviceType.getName(), deviceType.getDpe());
		}
	}

	/**
	 * Gets the DPEs allowed for a device type.
	 *
	 * @param deviceType
	 *            the device type name
	 * @return the DPEs, empty if the type doesn't allow the device type
	 */
	public List<String> getDpes(String deviceType)
	{
		return dpesByDeviceType.getOrDefault(deviceType, Collections.emptyList());
	}
}
