package research.ch.cern.unicos.plugins.extendedconfig.services.dip;

import org.apache.commons.lang.builder.HashCodeBuilder;

import research.ch.cern.unicos.plugins.extendedconfig.dip.publications.DipPublication;

public class DipPublicationExt extends DipPublication
{
  private static final int BUFFER_SIZE = 256;

  @Override
  public boolean equals(Object obj)
  {
    if (obj instanceof DipPublicationExt)
    {
      DipPublicationExt anObject = (DipPublicationExt) obj;
      return getAlias().equals(anObject.getAlias()) && getDeviceType().equals(anObject.getDeviceType())
          && getDipConfig().equals(anObject.getDipConfig())
          && getPublicationName().equals(anObject.getPublicationName()) && getElement().equals(anObject.getElement())
          && getTag().equals(anObject.getTag()) && getBuffer().equals(anObject.getBuffer())
          && getTransformationType().equals(anObject.getTransformationType());
    }
    return false;
  }

  @Override
  public int hashCode()
  {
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
    StringBuilder sb = new StringBuilder(BUFFER_SIZE);
    sb.append("DipPublication: ").append(alias).append(": ").append(tag);
    return sb.toString();
  }
}
