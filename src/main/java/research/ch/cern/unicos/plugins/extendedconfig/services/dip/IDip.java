package research.ch.cern.unicos.plugins.extendedconfig.services.dip;

import java.util.List;

import research.ch.cern.unicos.plugins.interfaces.GenerationException;
import research.ch.cern.unicos.utilities.IDeviceInstance;

/**
 * The {@code IDip} interface defines the operations for adding DIP configurations and publications.
 *
 */
public interface IDip
{
  /**
   * Create a DIP configuration in UNICOS.
   *
   * @param configName  name of the configuration that will be generated in the DIP.xml file.
   * @param timeout     timeout of the configuration, a positive integer.
   * @param publicationPrefix prefix of the publication names of the configuration, e.g. 'dip/demo/'.
   * @param managerNumber number of the DIP manager, a positive integer.
   * @throws GenerationException if the configuration cannot be created.
   */
  void createDipConfig(String configName, long timeout, String publicationPrefix, String managerNumber)
      throws GenerationException;

  /**
   * Publishes on DIP the data described by {@code publications}. Each {@link IDeviceInstance} within this list
   * contains the alias and the value of the publication in DIP. The parameter {@code publicationName} is used in
   * the DIP configuration.
   *
   * @param dipConfig        name of the DIP configuration described by UNICOS input files.
   * @param shortElementName short name of the published element, e.g. 'PosSt'.
   * @param publications     collection with the alias and the publication name.
   * @param publicationName  name of the publication.
   */
  void addPublications(String dipConfig, String shortElementName, List<IDeviceInstance> publications, String publicationName);

  /**
   * Publishes on DIP the data described by {@code publications}. Each {@link IDeviceInstance} within this list
   * contains the alias and the value of the publication in DIP.
   *
   * @param theConfigurationName        name of the DIP configuration described by UNICOS input files.
   * @param publications     collection with the alias and the publication name.
   * @param publicationName  name of the publication.
   */
  void addPublications(String theConfigurationName,
                       List<IDeviceInstance> publications,
                       String publicationName);

  /**
   * Publishes an instance in DIP.
   *
   * @param alias           alias of the data to be published in DIP.
   * @param dipConfig       name of the DIP configuration described in the DIP.xml input file.
   * @param publicationName name of the data point.
   * @param element         element of the instance to be published.
   * @param tag             when the subscribed element is a list or array of dimension 2, this parameter describes
   *                        which are the fields that the client is looking for.
   * @param buffer          buffer of the publication, an integer.
   * @param transformationType type of the published data.
   */
  void addFreePublication(String alias, String dipConfig, String publicationName,
                          String element, String tag, String buffer, String transformationType);

}
