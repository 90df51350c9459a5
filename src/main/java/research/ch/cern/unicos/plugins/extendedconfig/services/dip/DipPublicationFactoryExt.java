/*
 * Overrides the publications object factory so that each DipPublication it creates is a
 * DipPublicationExt instance.
 */
package research.ch.cern.unicos.plugins.extendedconfig.services.dip;

import research.ch.cern.unicos.plugins.extendedconfig.dip.publications.DipPublication;
import research.ch.cern.unicos.plugins.extendedconfig.dip.publications.ObjectFactory;

public class DipPublicationFactoryExt extends ObjectFactory {
	@Override
	public DipPublication createDipPublication()
	{
		// Callers still receive the DipPublication type, but get the subclass object.
		return new DipPublicationExt();
	}

}
