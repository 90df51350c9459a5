package research.ch.cern.unicos.plugins.extendedconfig.services.cmw;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.transform.TransformerException;

import org.apache.commons.jxpath.JXPathContext;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import research.ch.cern.unicos.plugins.extendedconfig.cmw.cmwallowedpublications.CmwAllowedPublication;
import research.ch.cern.unicos.plugins.extendedconfig.cmw.cmwallowedpublications.CmwAllowedPublications;
import research.ch.cern.unicos.plugins.extendedconfig.cmw.configs.CmwConfig;
import research.ch.cern.unicos.plugins.extendedconfig.cmw.configs.CmwConfigs;
import research.ch.cern.unicos.plugins.extendedconfig.cmw.publications.CmwPublication;
import research.ch.cern.unicos.plugins.extendedconfig.cmw.publications.CmwPublications;
import research.ch.cern.unicos.plugins.extendedconfig.services.AService;
import research.ch.cern.unicos.plugins.interfaces.GenerationException;
import research.ch.cern.unicos.userreport.UABLogger;
import research.ch.cern.unicos.userreport.UserReportGenerator;
import research.ch.cern.unicos.utilities.IInstancesFacade;
import research.ch.cern.unicos.utilities.xml.XMLTransform;

/**
 * CMW service class.
 * It's created from AService as a service and it's related with Cmw configurator and
 * Cmw publications table
 */
public class Cmw extends AService {

    // Root of the cmw publications the tree 
    private CmwPublications publicationsRoot;

    // Root of the cmw configs tree
    private CmwConfigs cmwConfigsRoot;

    // Cmw publications java context
    private static final String PUBLICATIONS_CONTEXT = "research.ch.cern.unicos.plugins.extendedconfig.cmw.publications";

    // Cmw publications java prefix
    private static final String PUBLICATIONS_PREFIX = "http://www.publications.cmw.extendedconfig.plugins.unicos.cern.ch.research";

    // Cmw configs. java context
    private static final String CONFIGS_CONTEXT = "research.ch.cern.unicos.plugins.extendedconfig.cmw.configs";

    // Cmw configs. java prefix
    private static final String CONFIGS_PREFIX = "http://www.configs.cmw.extendedconfig.plugins.unicos.cern.ch.research";

    // Unicos project name
    private final String projectName;

    // Unicos Application name
    private final String applicationName;

    // Map of Cmw configurations
    private final Map<String, CmwConfig> cmwConfigsMap;

    // Map of Cmw publications
    private final Map<String, CmwPublications> cmwPublicationsMap;

    // Map of CMW allowed publications
    private final Map<String, CmwAllowedPublicationElements> allowedPublicationsMap;

    // Cmw publication data verifier
    private final CmwPublicationDataVerifier publicationDataVerifier = new CmwPublicationDataVerifier();

    // Cmw config data verifier
    private final CmwConfigDataVerifier configDataVerifier = new CmwConfigDataVerifier();

    // Publications java context
    private final JAXBContext jcPublications;

    // Configs java context
    private final JAXBContext jcConfigs;

    // Unicos log utilities
    private static final UABLogger UABLOGGER = UABLogger.getLogger();

    // Log utilities
    private static final Logger LOGGER = Logger.getLogger(Cmw.class.getName());

    /**
     * Constructor.
     * 
     * @param theUnicosProject Unicos project
     * @throws JAXBException Exception instantiating {@link Cmw}
     */
    protected Cmw(final IInstancesFacade theUnicosProject) throws JAXBException {
        super(theUnicosProject);

        // Initialize variables
        this.cmwConfigsMap = new LinkedHashMap<>();
        this.cmwPublicationsMap = new LinkedHashMap<>();
        this.allowedPublicationsMap = new HashMap<>();
        this.jcPublications = JAXBContext.newInstance(PUBLICATIONS_CONTEXT);
        this.jcConfigs = JAXBContext.newInstance(CONFIGS_CONTEXT);

        // Set globals
        this.projectName = this.config.getConfigInfoParameter("name");
        this.applicationName = this.config.getApplicationParameter("GeneralData:ApplicationName");
    }

    @Override
    public void setAllowedData(final Object allowedData) {
        CmwAllowedPublications allowedPublications = (CmwAllowedPublications) allowedData;
        for (CmwAllowedPublication publication : allowedPublications.getCmwAllowedPublication()) {
            String typeName = publication.getDeviceType();

            if (!this.allowedPublicationsMap.containsKey(typeName)) {
                CmwAllowedPublicationElements ape = new CmwAllowedPublicationElements();
                this.allowedPublicationsMap.put(typeName, ape);
            }
            CmwAllowedPublicationElements ape = this.allowedPublicationsMap.get(typeName);
            ape.addAllowedElement(publication);
        }
    }

    @Override
    public void generateInputFiles(final String... args) throws GenerationException {
        if ((args != null) && (args.length == 2)) {

            createParentDirectory(args[0]);
            this.executeMarshaller(this.jcConfigs, args[0], cmwConfigsRoot, PUBLICATIONS_PREFIX, CONFIGS_PREFIX);

            createParentDirectory(args[1]);
            this.executeMarshaller(this.jcPublications, args[1], this.publicationsRoot, PUBLICATIONS_PREFIX,
                                   CONFIGS_PREFIX);
        } else {
            throw new GenerationException("generateInputFiles(): Invalid number of input files.");
        }
    }

    @Override
    public JXPathContext getJXPathContext() {
        return JXPathContext.newContext(this.publicationsRoot);
    }

    @Override
    public void generateInstancesFile(final String... params) throws GenerationException {

    }

    @Override
    public void processInputFiles(final String outputPath, final String... files) throws GenerationException {
        if ((files == null) || (files.length != 2)) {
            throw new GenerationException("Some input files are missing in the call to Cmw.processInputFiles()");
        }

        int index = 0;
        try {
            Document docPublications = xmlUtilities.parse(files[1]);
            Document docConfigs = xmlUtilities.parse(files[0]);

            String cmwDevice;
            Element configsRoot = docConfigs.getDocumentElement();
            configsRoot.getAttributes().removeNamedItem("xmlns:xsi");
            xmlUtilities.removeDuplicatedElements(configsRoot, CmwConfig.class);
            //Fill the configs map, only the names
            this.fillCmwConfigsMap(configsRoot);

            Element publications = docPublications.getDocumentElement();
            publications.getAttributes().removeNamedItem("xmlns:xsi");
            xmlUtilities.removeDuplicatedElements(publications, CmwPublication.class);

            NodeList publicationsList = publications.getElementsByTagName("cmwPublication");
            // Snapshot of the live node list, so removing invalid nodes doesn't skip the following ones
            List<Element> publicationElements = new ArrayList<>();
            for (int i = 0; i < publicationsList.getLength(); i++) {
                publicationElements.add((Element) publicationsList.item(i));
            }

            //Create an auxiliary map of publications. This will have the CmwDevice as key and the dpe's as list (CmwDpe)
            Map<String, List<Element>> publicationMap = new LinkedHashMap<>();

            while (index < publicationElements.size()) {
                Element dpe = publicationElements.get(index++);

                cmwDevice = xmlUtilities.getElementTextValue(dpe, "cmwDevice");
                String elementName = xmlUtilities.getElementTextValue(dpe, "dpe");
                //Validate data. Remove the node from the document and only add it if it's valid
                if (!publicationDataVerifier.isDpeValid(dpe, this.cmwConfigsMap, this.specs)) {
                    publications.removeChild(dpe);
                    String message = "The publication of the CMW device: '" + cmwDevice + "', element: '" + elementName
                        + "' will not be generated.";
                    UABLOGGER.log(Level.WARNING,
                                  message,
                                  UserReportGenerator.type.DATA);
                    continue;
                }

                if (!publicationMap.containsKey(cmwDevice)) {
                    publicationMap.put(cmwDevice, new ArrayList<Element>());
                }
                publicationMap.get(cmwDevice).add(dpe);
            }

            this.createMergeDocument(publicationMap, configsRoot, publications, outputPath);

        } catch (IOException | NoSuchMethodException | SecurityException | IllegalAccessException
            | IllegalArgumentException | InvocationTargetException | TransformerException | SAXException e) {
            String message = "Exception processing CMW input files: " + e;
            LOGGER.log(Level.SEVERE, message, e);
            throw new GenerationException(message);
        }
    }

    /**
     * This method creates the file that will have the configs and publications really merged in the 
     * mergedCmwPublications element.
     * 
     * @param publicationMap the map of publications
     * @param configsRoot the configs xml. It's element.
     * @param publications the publications xml. It's element.
     * @param outputPath the output path of the merged document.
     * @throws NoSuchMethodException if the PLC declaration has no getName method
     * @throws IllegalAccessException if getName can't be accessed
     * @throws InvocationTargetException if getName throws an exception
     * @throws TransformerException if the merged document can't be written
     */
    private void createMergeDocument(final Map<String, List<Element>> publicationMap, final Element configsRoot,
                                     final Element publications, final String outputPath)
        throws NoSuchMethodException, IllegalAccessException, InvocationTargetException, TransformerException {
        // Create the document with the default root element
        Document docMerge = xmlUtilities.createNewDocument();
        Element root = docMerge.createElement("cmw");
        //Create the application section
        Element app = docMerge.createElement("application");
        //PLCName
        Element element = docMerge.createElement("plcName");
        Object obj = config.getPLCDeclarations().get(0);

        Method method = obj.getClass().getMethod("getName");

        String plcName = method.invoke(obj).toString();
        //Append the values
        element.appendChild(docMerge.createTextNode(plcName));
        app.appendChild(element);

        //projectName
        element = docMerge.createElement("projectName");
        element.appendChild(docMerge.createTextNode(this.projectName));
        app.appendChild(element);
        //applicationName
        element = docMerge.createElement("applicationName");
        element.appendChild(docMerge.createTextNode(this.applicationName));
        app.appendChild(element);

        root.appendChild(app);

        //Iterate the publications map and merge the configs and publications into a new structure
        Element mergedCmwPublications = docMerge.createElement("mergedCmwPublications");

        for (Map.Entry<String, List<Element>> entry : publicationMap.entrySet()) {
            String cmwDeviceKey = entry.getKey();
            List<Element> dpeList = entry.getValue();

            Element mergedCmwPublication = docMerge.createElement("mergedCmwPublication");
            Element publicationCmwDevice = docMerge.createElement("publicationCmwDevice");
            publicationCmwDevice.appendChild(docMerge.createTextNode(cmwDeviceKey));
            mergedCmwPublication.appendChild(publicationCmwDevice);

            for (Element tmpDpe : dpeList) {
                Node importedDpe = docMerge.importNode(tmpDpe, true);
                mergedCmwPublication.appendChild(importedDpe);
            }

            mergedCmwPublications.appendChild(mergedCmwPublication);
        }

        docMerge.appendChild(root);

        Node importedNode = docMerge.importNode(configsRoot, true);
        root.appendChild(importedNode);
        importedNode = docMerge.importNode(publications, true);
        root.appendChild(importedNode);
        root.appendChild(mergedCmwPublications);

        XMLTransform transform = new XMLTransform();
        transform.transform(docMerge, new File(outputPath));
    }

    @Override
    public void generateTrees() {
        this.generateCmwConfigsTree();
        this.generateCmwPublicationsTree();
    }

    /**
     * Generates the CMW configs tree.
     */
    private void generateCmwConfigsTree() {
        // Initialize root of CMW configs
        this.cmwConfigsRoot = new CmwConfigs();
        // Add every CMW config to the tree
        this.cmwConfigsRoot.getCmwConfig().addAll(this.cmwConfigsMap.values());
    }

    /**
     * Generates the CMW publications tree
     */
    private void generateCmwPublicationsTree() {
        // Initialize root of CMW publications
        this.publicationsRoot = new CmwPublications();
        // Add every CMW publication to the tree
        Iterator<String> iterator = this.cmwPublicationsMap.keySet().iterator();
        while (iterator.hasNext()) {
            String configName = iterator.next();
            CmwPublications cmwPublications = this.cmwPublicationsMap.get(configName);
            this.publicationsRoot.getCmwPublication().addAll(cmwPublications.getCmwPublication());
        }
    }

    /**
     * Fills the map of cmw configurations.
     * 
     * @param root Tree root
     */
    private void fillCmwConfigsMap(final Element root) {
        this.cmwConfigsMap.clear();
        NodeList configList = root.getElementsByTagName("cmwConfig");

        int index = 0;
        while (index < configList.getLength()) {
            Element cmwConfig = (Element) configList.item(index++);

            if (!this.checkConfigData(cmwConfig)) {
                // Left out of the merged document; the live list then shifts
                root.removeChild(cmwConfig);
                index--;
                continue;
            }

            String configName = cmwConfig.getAttribute("configName");
            this.cmwConfigsMap.put(configName, null);
        }
    }

    /**
     * Checks that the CMW data is valid
     * 
     * @param config XML element to check
     * @return True if the data is valid, false otherwise
     */
    protected boolean checkConfigData(final Element config) {
        return configDataVerifier.isCmwConfigValid(config, this.cmwConfigsMap);
    }
}
