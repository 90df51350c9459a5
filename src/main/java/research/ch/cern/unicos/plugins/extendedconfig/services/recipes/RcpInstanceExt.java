package research.ch.cern.unicos.plugins.extendedconfig.services.recipes;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import research.ch.cern.unicos.plugins.extendedconfig.recipes.recipeinstance.RcpInstance;

/**
 * A recipe instance: its header row (a {@link RcpInstance} with a class name) and its value rows. A header row is equal
 * to another of the same class and instance name, so that duplicated instances can be removed; a value row is equal
 * only to itself.
 */
@XmlAccessorType(XmlAccessType.NONE)
public class RcpInstanceExt extends RcpInstance
{
	private final List<RcpInstance> values = new ArrayList<>();

	/**
	 * @return the value rows of the instance, each with its device type and alias
	 */
	public List<RcpInstance> getValues()
	{
		return values;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		return obj instanceof RcpInstanceExt && className != null && className.equals(((RcpInstanceExt) obj).className)
				&& Objects.equals(instanceName, ((RcpInstanceExt) obj).instanceName);
	}

	@Override
	public int hashCode()
	{
		return className == null ? System.identityHashCode(this) : Objects.hash(className, instanceName);
	}

	@Override
	public String toString()
	{
		return className == null ? "rcpInstance row of " + deviceAlias : "rcpInstance " + className + "/" + instanceName;
	}
}
