/*
 * Adds value equality, hashing and a short text form to a DIP publication, using its alias, device
 * type, config, name, element, tag, buffer and transformation type.
 */
package research.ch.cern.unicos.plugins.extendedconfig.services.dip;

import java.util.Objects;

import org.apache.commons.lang.builder.HashCodeBuilder;

import research.ch.cern.unicos.plugins.extendedconfig.dip.publications.DipPublication;

public class DipPublicationExt extends DipPublication
{
  private static final int BUFFER_SIZE = 256;

  @Override
  public boolean equals(Object obj)
  {
    // Subclass instances can also match, and two null properties count as equal.
    if (obj instanceof DipPublicationExt)
    {
      DipPublicationExt anObject = (DipPublicationExt) obj;
      return Objects.equals(getAlias(), anObject.getAlias()) && Objects.equals(getDeviceType(), anObject.getDeviceType())
          && Objects.equals(getDipConfig(), anObject.getDipConfig())
          && Objects.equals(getPublicationName(), anObject.getPublicationName())
          && Objects.equals(getElement(), anObject.getElement())
          && Objects.equals(getTag(), anObject.getTag()) && Objects.equals(getBuffer(), anObject.getBuffer())
          && Objects.equals(getTransformationType(), anObject.getTransformationType());
    }
    return false;
  }

  @Override
  public int hashCode()
  {
    // Hashes seven of the eight properties compared in equals, leaving out transformationType, so
    // equal objects still get equal hashes. Null properties are skipped rather than hashed.
    HashCodeBuilder builder = new HashCodeBuilder(17, 31);

    append(builder, alias);
    append(builder, deviceType);
    append(builder, dipConfig);
    append(builder, publicationName);
    append(builder, element);
    append(builder, tag);
    append(builder, buffer);

    return builder.toHashCode();
  }

  private void append(HashCodeBuilder builder, String str)
  {
    if (str != null)
    {
      builder.append(str);
    }
  }

  @Override
  public String toString()
  {
    // Only alias and tag are printed; 256 is just the initial capacity.
    StringBuilder sb = new StringBuilder(BUFFER_SIZE);
    sb.append("DipPublication: ").append(alias).append(": ").append(tag);
    return sb.toString();
  }
}
