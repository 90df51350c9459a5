package research.ch.cern.unicos.plugins.extendedconfig.services;

import research.ch.cern.unicos.plugins.interfaces.GenerationException;

/**
 * The generator of a service, registered in the plug-in's Spring context under the service name.
 */
public interface IServiceGenerator {

  /**
   * Generates the service: reads or builds its input files, processes them and writes the output formats.
   * 
   * @return true if the generation has been done.
   * @throws GenerationException if the generation fails.
   */
  boolean generate() throws GenerationException;

  /**
   * Generates the starting input file of the service.
   * 
   * @return true if the instances file has been generated.
   * @throws GenerationException if the generation fails.
   */
  boolean generateInstancesFile() throws GenerationException;

  /**
   * Gets the service instance of the current generation.
   * 
   * @return the service instance.
   */
  IService getServiceInstance();
}
