/*
 * Gives DIP configs value equality over their config name, publisher, timeout, publication prefix
 * and manager number, so equal configs collapse in hash-based collections.
 */
package research.ch.cern.unicos.plugins.extendedconfig.services.dip;

import java.util.Objects;

import research.ch.cern.unicos.plugins.extendedconfig.dip.configs.DipConfig;

/**
 * A {@link DipConfig} that is equal to another with the same fields, so that duplicated configs can be removed.
 */
public class DipConfigExt extends DipConfig
{
  @Override
  public boolean equals(Object obj)
  {
    // A plain DipConfig with the same fields is never equal to this.
    if (obj instanceof DipConfigExt)
    {
      DipConfigExt anObject = (DipConfigExt) obj;
      // Objects.equals makes two null fields count as equal.
      return Objects.equals(getConfigName(), anObject.getConfigName())
          && Objects.equals(getPublisher(), anObject.getPublisher())
          && Objects.equals(getTimeout(), anObject.getTimeout())
          && Objects.equals(getPublicationPrefix(), anObject.getPublicationPrefix())
          && Objects.equals(getManagerNumber(), anObject.getManagerNumber());
    }
    return false;
  }

  @Override
  public int hashCode()
  {
    // Hashes the same five fields that equals compares, as hash collections require; change both
    // together.
    return Objects.hash(configName, publisher, timeout, publicationPrefix, managerNumber);
  }

  @Override
  public String toString()
  {
    return "DipConfig: " + configName;
  }
}
