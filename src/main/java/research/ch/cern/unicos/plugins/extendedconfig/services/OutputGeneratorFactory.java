package research.ch.cern.unicos.plugins.extendedconfig.services;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.github.mustachejava.MustacheFactory;

import java.io.File;
import java.io.IOException;

import research.ch.cern.unicos.plugins.extendedconfig.model.dip.Dip;
import research.ch.cern.unicos.plugins.extendedconfig.model.generators.AppendFileContent;
import research.ch.cern.unicos.plugins.extendedconfig.model.generators.CompositeOutputGenerator;
import research.ch.cern.unicos.plugins.extendedconfig.model.generators.OutputGenerator;
import research.ch.cern.unicos.plugins.extendedconfig.model.recipes.Recipes;
import research.ch.cern.unicos.plugins.extendedconfig.services.dip.generators.DipDIPPublications;
import research.ch.cern.unicos.plugins.extendedconfig.services.dip.generators.DipHTMLPublications;
import research.ch.cern.unicos.plugins.extendedconfig.services.recipes.generators.RecipesHTMLPublications;

/**
 * Creates the generator of an output format of a service from the processed input file of the service.
 */
public class OutputGeneratorFactory {

  private final MustacheFactory mustacheFactory;

  private final XmlMapper xmlMapper = new XmlMapper();

  /**
   * @param mustacheFactory the factory of the mustache templates, rooted in the config folder of the output format.
   */
  public OutputGeneratorFactory(MustacheFactory mustacheFactory) {
    this.mustacheFactory = mustacheFactory;
    xmlMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
  }

  /**
   * Gets the generator of an output format.
   * 
   * @param service the service name.
   * @param format the output format name.
   * @param inputFile the processed input file of the service.
   * @param headFilePath the file written at the beginning of the output.
   * @param tailFilePath the file written at the end of the output.
   * @return the generator, null if the service has no such output format.
   * @throws IOException if the input file can't be read.
   */
  public OutputGenerator get(String service, String format, File inputFile, String headFilePath, String tailFilePath)
      throws IOException {
    if ("Dip".equals(service) && "DIP".equals(format)) {
      return new DipDIPPublications(mustacheFactory.compile("Publications.txt"), xmlMapper.readValue(inputFile, Dip.class));
    }
    if ("Dip".equals(service) && "HTML".equals(format)) {
      return new DipHTMLPublications(mustacheFactory.compile("Configs.txt"), mustacheFactory.compile("Publications.txt"),
                                     headFilePath, tailFilePath, xmlMapper.readValue(inputFile, Dip.class));
    }
    if (("Laser".equals(service) || "LHCLogging".equals(service)) && "XML".equals(format)) {
      return new CompositeOutputGenerator(new AppendFileContent(headFilePath), new AppendFileContent(inputFile.getPath()),
                                          new AppendFileContent(tailFilePath));
    }
    if ("Recipes".equals(service) && "HTML".equals(format)) {
      return new RecipesHTMLPublications(mustacheFactory.compile("Classes.txt"), mustacheFactory.compile("Instances.txt"),
                                         headFilePath, tailFilePath, xmlMapper.readValue(inputFile, Recipes.class));
    }
    return null;
  }
}
