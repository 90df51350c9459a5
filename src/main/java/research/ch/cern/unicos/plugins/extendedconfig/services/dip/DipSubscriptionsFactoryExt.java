package research.ch.cern.unicos.plugins.extendedconfig.services.dip;

import research.ch.cern.unicos.plugins.extendedconfig.dip.subscriptions.DipSubscription;
import research.ch.cern.unicos.plugins.extendedconfig.dip.subscriptions.ObjectFactory;

/**
 * This class implements the JAXB factory for creating instances of {@link DipSubscriptionExt}, it is used to override
 * the {@link DipSubscription} bean instantiation for {@link DipSubscriptionExt}.
 *
 */
public class DipSubscriptionsFactoryExt extends ObjectFactory
{
  /**
   * Create a new instance of {@link DipSubscriptionExt}.
   *
   * @return the {@link DipSubscriptionExt} instance.
   */
  public DipSubscription createDipSubscription()
  {
    return new DipSubscriptionExt();
  }

}
