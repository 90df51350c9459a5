/*
 * Looks up service generators by name in an injected map and runs them, and passes a FlexExtractor
 * input file to the output formats processor. The constructor stores the newest instance in a
 * static field, so getGeneratorStatic reaches the same map only after an instance has been built.
 */
package research.ch.cern.unicos.plugins.extendedconfig.services;

import java.io.File;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

import research.ch.cern.unicos.plugins.extendedconfig.OutputFormatsProcessor;
import research.ch.cern.unicos.plugins.interfaces.GenerationException;
import research.ch.cern.unicos.plugins.interfaces.GenerationInterruptedException;

@Named
public class GenerationExecutorService {

  @Inject
  private Map<String, IServiceGenerator> generators;

  @Inject
  private OutputFormatsProcessor outputFormatsProcessor;

  /**
   * Stays null until the constructor runs, so getGeneratorStatic throws NullPointerException
   * before then.
   */
  private static GenerationExecutorService self = null;

  public GenerationExecutorService() {
    self = this;
  }

  public void generate(String name) throws GenerationException {

    // A name with no map entry returns null, so generate() then throws NullPointerException.
    IServiceGenerator generator = getGenerator(name);
    generator.generate();
  }

  public IServiceGenerator getGenerator(String name) {
    return generators.get(name);
  }

  public static IServiceGenerator getGeneratorStatic(String name) {
    return self.getGenerator(name);
  }

  public void processTransformation(String unicosApplicationPluginId, String serviceType, String serviceName, String flexExtractorInputFilePath)
      throws GenerationInterruptedException {

    outputFormatsProcessor.process(unicosApplicationPluginId, serviceType, serviceName, new File(flexExtractorInputFilePath));
  }

}
