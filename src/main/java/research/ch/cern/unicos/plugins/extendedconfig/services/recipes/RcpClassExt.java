package research.ch.cern.unicos.plugins.extendedconfig.services.recipes;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import research.ch.cern.unicos.plugins.extendedconfig.recipes.recipeclass.RcpClass;
import research.ch.cern.unicos.userreport.UABLogger;
import research.ch.cern.unicos.userreport.UserReportGenerator;

/**
 * A recipe class: its header row (a {@link RcpClass} with a class name) and its device rows. A header row is equal to
 * another with the same class name, so that duplicated classes can be removed; a device row is equal only to itself.
 */
@XmlAccessorType(XmlAccessType.NONE)
public class RcpClassExt extends RcpClass
{
	private static final UABLogger UABLOGGER = UABLogger.getLogger();

	private RcpTypeExt recipeType;

	private final List<RcpClass> devices = new ArrayList<>();

	/**
	 * Sets the recipe type of the class and its type name.
	 *
	 * @param type
	 *            the recipe type, null if unknown
	 */
	public void setRecipeType(RcpTypeExt type)
	{
		recipeType = type;
		setTypeName(type == null ? null : type.getName());
	}

	/**
	 * @return the recipe type of the class, null if unknown
	 */
	public RcpTypeExt getRecipeType()
	{
		return recipeType;
	}

	/**
	 * @return the device rows of the class
	 */
	public List<RcpClass> getDevices()
	{
		return devices;
	}

	/**
	 * Adds a device with each DPE that the recipe type allows for its device type.
	 *
	 * @param deviceAlias
	 *            the device name
	 * @param description
	 *            the device description (the class rows hold none)
	 * @param deviceType
	 *            the device type name
	 */
	public void addDevice(String deviceAlias, String description, String deviceType)
	{
		List<String> dpes = recipeType == null ? new ArrayList<>() : recipeType.getDpes(deviceType);
		if (dpes.isEmpty())
		{
			String message = "The recipe type '" + getTypeName() + "' of the recipe class '" + getClassName()
					+ "' allows no DPE of the device type " + deviceType + ": " + deviceAlias + " isn't added.";
			UABLOGGER.log(Level.WARNING, message, UserReportGenerator.type.DATA);
		}
		for (String dpe : dpes)
		{
			addDevice(deviceAlias, description, deviceType, dpe);
		}
	}

	/**
	 * Adds a device row.
	 *
	 * @param deviceAlias
	 *            the device name
	 * @param description
	 *            the device description (the class rows hold none)
	 * @param deviceType
	 *            the device type name
	 * @param dpe
	 *            the DPE of the device
	 */
	public void addDevice(String deviceAlias, String description, String deviceType, String dpe)
	{
		RcpClass device = new RcpClass();
		device.setDeviceType(deviceType);
		device.setDeviceAlias(deviceAlias);
		device.setDpe(dpe);
		devices.add(device);
	}

	/**
	 * @param deviceAlias
	 *            the device name
	 * @param dpe
	 *            the DPE
	 * @return true if the class holds that DPE of that device
	 */
	public boolean containsDevice(String deviceAlias, String dpe)
	{
		return devices.stream().anyMatch(device -> Objects.equals(device.getDeviceAlias(), deviceAlias) && Objects.equals(device.getDpe(), dpe));
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		return obj instanceof RcpClassExt && className != null && className.equals(((RcpClassExt) obj).className);
	}

	@Override
	public int hashCode()
	{
		return className == null ? System.identityHashCode(this) : className.hashCode();
	}

	@Override
	public String toString()
	{
		return className == null ? "rcpClass row of " + deviceAlias : "rcpClass " + className;
	}
}
