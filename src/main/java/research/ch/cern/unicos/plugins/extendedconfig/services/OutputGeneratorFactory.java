package research.ch.cern.unicos.plugins.extendedconfig.services;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.github.mustachejava.Mustache;
import com.github.mustachejava.MustacheFactory;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import research.ch.cern.unicos.plugins.extendedconfig.model.cmw.Cmw;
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
    if ("Cmw".equals(service) && "HTML".equals(format)) {
      return getCmwHTML(xmlMapper.readValue(inputFile, Cmw.class), headFilePath, tailFilePath);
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

  /**
   * Gets the HTML page of the CMW service: the application and the configs, then the publications of each CMW device.
   * 
   * @param cmw the merged CMW configs and publications.
   * @param headFilePath the file written at the beginning of the page.
   * @param tailFilePath the file written at the end of the page.
   * @return the generator of the page.
   */
  private OutputGenerator getCmwHTML(Cmw cmw, String headFilePath, String tailFilePath) {
    Mustache configs = mustacheFactory.compile("Configs.txt");
    Mustache publications = mustacheFactory.compile("Publications.txt");
    return new CompositeOutputGenerator(new AppendFileContent(headFilePath), writer -> configs.execute(writer, cmw), writer -> {
      // Jackson keeps the last publication of a merged item only: those of its device come from the publications root
      for (Cmw.MergedCmwPublication merged : cmw.mergedCmwPublications) {
        Map<String, Object> scope = new HashMap<>();
        scope.put("device", merged.publicationCmwDevice);
        scope.put("publications", cmw.cmwPublications.stream()
            .filter(p -> merged.publicationCmwDevice.equals(p.cmwDevice)).collect(Collectors.toList()));
        publications.execute(writer, scope);
      }
    }, new AppendFileContent(tailFilePath));
  }
}
