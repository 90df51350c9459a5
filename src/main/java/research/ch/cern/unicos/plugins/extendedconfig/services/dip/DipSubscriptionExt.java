package research.ch.cern.unicos.plugins.extendedconfig.services.dip;

import java.util.Objects;

import org.apache.commons.lang.builder.HashCodeBuilder;

import research.ch.cern.unicos.plugins.extendedconfig.dip.subscriptions.DipSubscription;

/**
 * Extended implementation of {@link DipSubscription}.
 * <p>It provides custom implementations for {@link DipSubscriptionExt#equals(Object)}
 * and {@link DipSubscriptionExt#hashCode()}</p>
 *
 */
public class DipSubscriptionExt extends DipSubscription
{
  /** Initial capacity of the buffer used by {@link #toString()}. */
  private static final int BUFFER_SIZE = 256;

  @Override
  public boolean equals(Object obj)
  {
    if (obj instanceof DipSubscriptionExt)
    {
      DipSubscriptionExt anObject = (DipSubscriptionExt) obj;
      return Objects.equals(getAlias(), anObject.getAlias()) &&
          Objects.equals(getDeviceType(), anObject.getDeviceType()) &&
          Objects.equals(getDipConfig(), anObject.getDipConfig()) &&
          Objects.equals(getPublicationName(), anObject.getPublicationName()) &&
          Objects.equals(getElement(), anObject.getElement()) &&
          Objects.equals(getTag(), anObject.getTag());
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

    return builder.toHashCode();
  }

  /**
   * Appends to {@code builder} the non null value {@code str}.
   *
   * @param builder the {@link HashCodeBuilder} where to append.
   * @param str     the value that will be appended to {@code builder} if it is not null.
   */
  private void append(final HashCodeBuilder builder, final String str)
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
    sb.append("DipSubscription: ").append(alias).append(": ").append(tag);
    return sb.toString();
  }

}
