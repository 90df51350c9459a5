package research.ch.cern.unicos.plugins.extendedconfig.services;

import org.apache.commons.jxpath.JXPathContext;

import research.ch.cern.unicos.plugins.interfaces.GenerationException;

/**
 * A service of the Extended Configuration plug-in (DIP, CMW, LHC logging, LASER, recipes). Its instance is handed to the
 * Jython templates, which fill it through the service API.
 */
public interface IService {

  /**
   * Sets the data that the service allows, read from its allowed data file.
   * 
   * @param allowedData the unmarshalled allowed data file.
   */
  void setAllowedData(Object allowedData);

  /**
   * Builds the trees of the data added through the service API, to be written by {@link #generateInputFiles(String...)}.
   */
  void generateTrees();

  /**
   * Writes the input files of the service from the trees built by {@link #generateTrees()}.
   * 
   * @param files the paths of the files to write.
   * @throws GenerationException if the files cannot be written.
   */
  void generateInputFiles(String... files) throws GenerationException;

  /**
   * Validates and completes the input files of the service and writes the result used by the output formats.
   * 
   * @param output the path of the processed file.
   * @param files the paths of the input files.
   * @throws GenerationException if the input files cannot be processed.
   */
  void processInputFiles(String output, String... files) throws GenerationException;

  /**
   * Writes the starting input file listing every allowed element of every instance.
   * 
   * @param params the parameters of the instances file generation, the output path first.
   * @throws GenerationException if the instances file cannot be generated.
   */
  void generateInstancesFile(String... params) throws GenerationException;

  /**
   * Gets a JXPath context over the data of the service, used by the templates.
   * 
   * @return the JXPath context.
   */
  JXPathContext getJXPathContext();
}
