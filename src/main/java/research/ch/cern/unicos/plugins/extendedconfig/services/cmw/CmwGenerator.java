/*
 * Produces CMW publication output by merging an allowed-publications XML file with publications
 * derived from device type definitions. Both generate and generateInstancesFile run the same setup
 * chain: resolve file paths, run the service upgrade, load the primitive-type mapping, read and
 * check the allowed-publications file, then append publications for communicated attributes. The
 * merged list lives in the shared allowedData field and is handed to a Cmw instance. generate then
 * turns the configs and publications files into a temporary file for the output formats processor,
 * while generateInstancesFile hands allowedData to the superclass.
 */
package research.ch.cern.unicos.plugins.extendedconfig.services.cmw;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.inject.Named;
import javax.xml.bind.JAXBException;

import research.ch.cern.unicos.plugins.extendedconfig.cmw.cmwallowedpublications.CmwAllowedPublication;
import research.ch.cern.unicos.plugins.extendedconfig.cmw.cmwallowedpublications.CmwAllowedPublications;
import research.ch.cern.unicos.plugins.extendedconfig.cmw.cmwmappingtypes.CmwMappingTypes;
import research.ch.cern.unicos.plugins.extendedconfig.services.AServiceGenerator;
import research.ch.cern.unicos.plugins.extendedconfig.services.ServiceGeneratorException;
import research.ch.cern.unicos.plugins.interfaces.GenerationException;
import research.ch.cern.unicos.plugins.pvssicg.unicosmetamodel.AttributeFamilyType;
import research.ch.cern.unicos.plugins.pvssicg.unicosmetamodel.AttributeType;
import research.ch.cern.unicos.userreport.UABLogger;
import research.ch.cern.unicos.userreport.UserReportGenerator;
import research.ch.cern.unicos.utilities.AbsolutePathBuilder;
import research.ch.cern.unicos.utilities.BaseDeviceTypeFactory;
import research.ch.cern.unicos.utilities.IUNICOSMetaModel;
import research.ch.cern.unicos.utilities.XMLtoJavaMapper;

/**
 * <h1>CMW publications generator.</h1>
 *
 */
@Named("Cmw")
public class CmwGenerator extends AServiceGenerator {
    /**
     * Path of the CMW configs file. In template mode it is built under outputFolder; otherwise it
     * is the user input file, whose existence getParameters has checked.
     */
    private String cmwConfigsFile;
    /**
     * Path of the CMW publications file, resolved the same way as cmwConfigsFile by getParameters.
     */
    private String cmwPublicationsFile;
    /**
     * Output path for the instances file, set by getCmwParameters from the same
     * CmwPublicationsFile output parameter that template mode uses for cmwPublicationsFile.
     */
    private String generatedInstancesFile;

    /**
     * Primitive-type to CMW-type mapping loaded by getCmwParameters. It must be loaded before
     * getAllowedDataFromDTD, which looks up every communicated attribute's type in it.
     */
    private CmwMappingTypesExt cmwMappingTypesExt;
    /**
     * Allowed publications read from the file, later extended in place with entries derived from
     * device type definitions. The Cmw instance receives this same list.
     */
    private CmwAllowedPublications allowedData;

    /**
     * JAXB package used to unmarshal the allowed-publications file into CmwAllowedPublications.
     */
    private static final String ALLOWED_DATA_CONTEXT = "research.ch.cern.unicos.plugins.extendedconfig.cmw.cmwallowedpublications";

    private static final Logger LOGGER = Logger.getLogger(CmwGenerator.class.getName());
    private static final UABLogger UABLOGGER = UABLogger.getLogger();

    /**
     * Default constructor: it retrieves the common data for all the generators.
     *
     * @throws ServiceGeneratorException
     *             if any of the parameters are not valid or set
     */
    public CmwGenerator() throws ServiceGeneratorException {
        // Passes the same name as the @Named qualifier to the base generator.
        super("Cmw");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean generate() throws GenerationException {
        // The setup order matters: paths come first, and getCmwParameters must run before
        // getAllowedDataFromDTD because the latter reads cmwMappingTypesExt.
        getParameters();
        serviceUpgrade();
        getCmwParameters();
        // Short-circuit evaluation means the device-type pass runs only after the file was read
        // and validated, since it copies and appends to allowedData.
        if (getAllowedData() && getAllowedDataFromDTD()) {
            try {
                serviceInstance = new Cmw(instances);
                // Hands over the merged list, including the entries added from device type
                // definitions.
                serviceInstance.setAllowedData(allowedData);
                // In template mode the two output paths from getParameters are passed to the
                // templates before they are read below; otherwise the user input files are read
                // directly.
                if (generateFromTemplates) {

                    processGenerationTemplates(cmwConfigsFile, cmwPublicationsFile);

                } else {
                    UABLOGGER.log(Level.INFO, "Generating CMW publications from user inputs.", UserReportGenerator.type.PROGRAM);
                }

                // With a null suffix, Java names the file with a ".tmp" suffix. deleteOnExit keeps
                // the file until the JVM stops, so it still exists when the output processor reads
                // it.
                File tmpFile = File.createTempFile("Cmw", null);
                tmpFile.deleteOnExit();
                // Both input paths are always passed, configs first and publications second,
                // whichever mode produced them.
                serviceInstance.processInputFiles(tmpFile.getAbsolutePath(), new String[] { cmwConfigsFile, cmwPublicationsFile });
                outputFormatsProcessor.process(pluginId, "Services", serviceName, tmpFile);

                return true;
            } catch (JAXBException | IOException e) {
                // Only the message goes into the GenerationException; the full stack trace is kept
                // in the java.util.logging entry.
                String message = "Exception in generate() method of CmwGenerator: " + e.getMessage();
                LOGGER.log(Level.SEVERE, message, e);
                throw new GenerationException(message);
            }
        } else {
            return false;
        }
    }

    /**
     * This method gets the cmw parameters and invokes the superclass generateInstancesFile method.
     *
     * @return true if the generation was successful
     * @throws GenerationException
     *             if any of the parameters are not valid or set
     */
    @Override
    public boolean generateInstancesFile() throws GenerationException {
        // Same setup chain as generate, so allowedData and the mapping are rebuilt on each call
        // rather than reused.
        getParameters();
        serviceUpgrade();
        getCmwParameters();
        if (getAllowedData() && getAllowedDataFromDTD()) {
            try {
                // The Cmw instance is created but receives no allowedData here; allowedData goes
                // to the superclass call below.
                serviceInstance = new Cmw(instances);
            } catch (JAXBException e) {
                String message = "Exception creating the CMW instance: " + e.getMessage();
                LOGGER.log(Level.SEVERE, message, e);
                throw new GenerationException(message);
            }

            // Writes the instances file to the path from getCmwParameters, which is also the
            // CmwPublicationsFile output path.
            super.generateInstancesFile(allowedData, new File(generatedInstancesFile), generatedInstancesFile);
            return true;
        } else {
            return false;
        }
    }

    /**
     * This method reads the allowed data file and checks the publications.
     *
     * @return true if the allowed data was read and is valid
     */
    protected boolean getAllowedData() {
        try {
            // Replaces any list left from a previous call, so DTD-derived entries from an earlier
            // run are not carried over.
            allowedData = (CmwAllowedPublications) getAllowedDataInstance(ALLOWED_DATA_CONTEXT);
            // Validation runs here, before getAllowedDataFromDTD, so it covers only entries from
            // the file.
            checkAllowedDataElements();
        } catch (GenerationException e) {
            String message = "Exception while reading the CMW allowed publications: " + e.getMessage();
            UABLOGGER.log(Level.SEVERE, message, UserReportGenerator.type.DATA);
            UABLOGGER.log(Level.SEVERE, "Please fix the errors and regenerate", UserReportGenerator.type.DATA);
            LOGGER.log(Level.SEVERE, message, e);
            // Errors go both to the user report as DATA and to the Java logger. The caller sees
            // only false and stops generation.
            return false;
        }
        return true;
    }

    /**
     * This method reads the allowed data from DeviceType Definition
     *
     * @return true in case of success
     */
    protected boolean getAllowedDataFromDTD() {

        try {
            // Snapshot of the file's publications, used only for duplicate checks. New entries go
            // into allowedData, so the check ignores entries added earlier in this same pass.
            CmwAllowedPublicationsExt tmpCmwAllowedData = new CmwAllowedPublicationsExt();
            tmpCmwAllowedData.getCmwAllowedPublication().addAll(allowedData.getCmwAllowedPublication());

            // Walks every known device type and each of its attribute families. It stops with
            // false at the first attribute whose type has no mapping, and entries appended before
            // that stay in allowedData.
            List<String> deviceTypeNamesList = deviceTypeFactory.getAllDeviceTypeNames();
            for (String deviceTypeName : deviceTypeNamesList) {
                IUNICOSMetaModel deviceType = deviceTypeFactory.getDeviceType(deviceTypeName);
                List<AttributeFamilyType> attributeFamilyTypeList = deviceType.getAttributeFamily();
                for (AttributeFamilyType attributeFamilyType : attributeFamilyTypeList) {
                    // Get allowed data for one attributeFamilyType
                    if (!getAllowedDataFromAttribute(tmpCmwAllowedData, deviceTypeName, attributeFamilyType))
                        return false;
                }
            }
            return true;
        } catch (BaseDeviceTypeFactory.DeviceTypeDefinitionMissingException e) {
            // A missing definition is reported as a data error and turned into false rather than
            // thrown.
            String message = "Exception while parsing Device Type Definition." + e.getMessage();
            UABLOGGER.log(Level.SEVERE, message, UserReportGenerator.type.DATA);
            LOGGER.log(Level.SEVERE, message, e);
            return false;
        }
    }

    /**
     * This method reads the allowed data from one attribute
     *
     * @return true in case of success
     */
    private boolean getAllowedDataFromAttribute(CmwAllowedPublicationsExt tmpCmwAllowedData,
                                                String deviceTypeName,
                                                AttributeFamilyType attributeFamilyType) {
        List<AttributeType> attributeTypeList = attributeFamilyType.getAttribute();
        for (AttributeType attributeType : attributeTypeList) {
            // The null check comes first so that an unset flag counts as not communicated instead
            // of failing when the Boolean is unboxed.
            if ((attributeType.getIsCommunicated() != null) && attributeType.getIsCommunicated()) {
                CmwAllowedPublication tmpCmwAllowedPublication = new CmwAllowedPublication();
                // Derived entries are always non-default outputs with "longlongnano" time; only
                // the element name, device type and value vary.
                tmpCmwAllowedPublication.setDefault(false);
                tmpCmwAllowedPublication.setDeviceType(deviceTypeName);
                tmpCmwAllowedPublication.setDirection("out");
                tmpCmwAllowedPublication.setTime("longlongnano");
                // Element names take the form "." + family + "." + attribute, so family "Status"
                // and attribute "Pos" give ".Status.Pos", which is compared against the file's
                // element names.
                tmpCmwAllowedPublication
                                        .setElementName("." + attributeFamilyType.getAttributeFamilyName() + "."
                                                        + attributeType.getAttributeName());
                String primitiveType = attributeType.getPrimitiveType();
                // A null result means the primitive type is missing from the mapping file.
                String convertedType = cmwMappingTypesExt.getTransformedType(primitiveType);
                if (convertedType == null) {
                    UABLogger
                                                                               .getLogger("UABLogger")
                                                                               .log(Level.SEVERE,
                                                                                    "For device type " + deviceTypeName
                                                                                                                           + " element "
                                                                                                                           + tmpCmwAllowedPublication
                                                                                                                                                     .getElementName()
                                                                                                                           + " with type "
                                                                                                                           + attributeType.getPrimitiveType()
                                                                                                                           + " does not exist in type mapping.",
                                                                                    UserReportGenerator.type.DATA);
                    // One unmapped type aborts the whole DTD pass, and generation stops with
                    // false.
                    return false;
                } else {
                    tmpCmwAllowedPublication.setValue(convertedType);

                    // A file entry with the same element name and device type wins, so users can
                    // override the derived defaults; otherwise the derived entry is appended.
                    if (!tmpCmwAllowedData.containsElement(tmpCmwAllowedPublication.getElementName(), tmpCmwAllowedPublication.getDeviceType())) {
                        allowedData.getCmwAllowedPublication().add(tmpCmwAllowedPublication);
                    }
                }

            }
        }
        return true;
    }

    /**
     * Checks if the element names in the CMW allowed publications file are valid.
     *
     * @throws GenerationException
     *             if any of the elements in the allowed data are not valid
     */
    protected void checkAllowedDataElements() throws GenerationException {
        // Fails on the first entry whose device type or attribute is unknown; later entries are
        // not checked.
        for (CmwAllowedPublication item : allowedData.getCmwAllowedPublication()) {
            String deviceTypeName = item.getDeviceType();
            IUNICOSMetaModel typeDefinition;

            // A missing device type definition is turned into a GenerationException, which
            // getAllowedData turns into false.
            try {
                typeDefinition = deviceTypeFactory.getDeviceType(deviceTypeName);
            } catch (BaseDeviceTypeFactory.DeviceTypeDefinitionMissingException e) {
                String message = "The device type definition was not found: " + deviceTypeName;
                LOGGER.log(Level.SEVERE, message, e);
                throw new GenerationException(message);
            }

            String deviceAttribute = item.getElementName();
            // The file's element name is passed as is, so its format must match what
            // doesAttributeExist expects.
            boolean attributeExist = typeDefinition.doesAttributeExist(deviceAttribute);

            if (!attributeExist) {
                throw new GenerationException("The attribute '" + deviceAttribute + "' doesn't exist for the device type " + deviceTypeName);
            }
        }
    }

    /**
     * Gets the common parameters for all the generators and the CMW parameters (specific of the CMW generator) and set the full path of
     * the output files.
     *
     * @throws GenerationException
     *             if any of the parameters are not valid or set
     */
    public void getParameters() throws GenerationException {
        // Retrieve the common parameters
        getCommonParameters();

        // The branches below build paths from the inherited outputFolder, pathSeparator, pluginId,
        // serviceName and config, so the common parameters must be loaded first.
        if (generateFromTemplates) {
            // User inputs are generated
            // read the CMW parameters
            cmwConfigsFile = outputFolder + pathSeparator + config.getTechnicalParameter(pluginId + ":Services:"
                                                                                         + serviceName
                                                                                         + ":OutputParameters:CmwConfigsFile");
            cmwPublicationsFile = outputFolder + pathSeparator + config.getTechnicalParameter(pluginId + ":Services:"
                                                                                              + serviceName
                                                                                              + ":OutputParameters:CmwPublicationsFile");
        } else {
            // read the CMW user inputs
            cmwConfigsFile = AbsolutePathBuilder.getTechnicalPathParameter(pluginId + ":Services:" + serviceName
                                                                           + ":GeneralData:CmwConfigsUserFile");
            cmwPublicationsFile = AbsolutePathBuilder.getTechnicalPathParameter(pluginId + ":Services:" + serviceName
                                                                                + ":GeneralData:CmwPublicationsUserFile");
            // check the user input files exist
            if (!(new File(cmwConfigsFile)).exists()) {
                throw new GenerationException("The CMW Configs file doesn't exist: " + cmwConfigsFile);
            }
            if (!(new File(cmwPublicationsFile)).exists()) {
                throw new GenerationException("The CMW Publications file doesn't exist: " + cmwPublicationsFile);
            }
        }

    }

    /**
     * Reads the CMW mapping types file and sets the full path of the generated instances file.
     *
     * @throws GenerationException
     *             if any of the parameters are not valid or set
     */
    public void getCmwParameters() throws GenerationException {
        // The mapping file is required in both modes; a missing file throws before parsing.
        String cmwMappingTypesFile = AbsolutePathBuilder.getTechnicalPathParameter(pluginId + ":Services:" + serviceName
                                                                                   + ":GeneralData:MappingTypesFile");

        if (!(new File(cmwMappingTypesFile)).exists()) {
            throw new GenerationException("The CMW Mapping Types file doesn't exist: " + cmwMappingTypesFile);
        }

        // try-with-resources closes the stream even when unmarshalling fails.
        try (InputStream is = new FileInputStream(cmwMappingTypesFile)) {
            // A new mapping object is built on each call, so types from an earlier run do not
            // remain.
            cmwMappingTypesExt = new CmwMappingTypesExt();
            cmwMappingTypesExt.getCmwMappingType().addAll(
                                                          ((CmwMappingTypes) XMLtoJavaMapper.getXMLRootElementFromStream(is,
                                                                                                                         "research.ch.cern.unicos.plugins.extendedconfig.cmw.cmwmappingtypes"))
                                                                                                                                               .getCmwMappingType());
        } catch (IOException e) {
            String message = "IO Exception reading the CMW mapping types file.";
            LOGGER.log(Level.SEVERE, message, e);
            throw new GenerationException(message);
        }

        // Depends on the same common parameters as getParameters, so this method is always called
        // after it.
        generatedInstancesFile = outputFolder + pathSeparator + config.getTechnicalParameter(pluginId + ":Services:" + serviceName
                                                                                             + ":OutputParameters:CmwPublicationsFile");
    }

    @Override
    protected void upgradeUserInputFiles() {
        // Intentionally empty method
    }
}
