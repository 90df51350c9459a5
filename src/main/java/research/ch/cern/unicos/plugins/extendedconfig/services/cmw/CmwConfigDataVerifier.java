package research.ch.cern.unicos.plugins.extendedconfig.services.cmw;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;

import org.springframework.util.StringUtils;
import org.w3c.dom.Element;

import research.ch.cern.unicos.plugins.extendedconfig.cmw.configs.CmwConfig;
import research.ch.cern.unicos.plugins.extendedconfig.utilities.XmlUtilities;
import research.ch.cern.unicos.userreport.UABLogger;
import research.ch.cern.unicos.userreport.UserReportGenerator;

/**
 * Cmw config. data validation class
 */
public class CmwConfigDataVerifier {

    // XML utils class
    private XmlUtilities xmlUtilities;

    // XML element attributes
    private String configName;
    private String domain;
    private String project;
    private String system;
    private String fec;
    private String accelerator;

    // Unicos Log
    private final static UABLogger UABLOGGER = UABLogger.getLogger();

    // CMW config data verifier logger
    private final static Logger LOGGER = Logger.getLogger(CmwConfigDataVerifier.class.getName());

    /**
     * Constructor.
     */
    public CmwConfigDataVerifier() {
        try {
            xmlUtilities = XmlUtilities.getInstance();
        } catch (ParserConfigurationException e) {
            String message = "Exception initializing the XmlUtilities instance";
            LOGGER.log(Level.SEVERE, message, e);
            UABLOGGER.log(Level.SEVERE,
                          message);
        }
    }

    /**
     * Reads the config attributes from the XML element
     * 
     * @param config CMW config element from the XML file
     */
    private void setConfig(final Element config) {
        // DOM returns an empty string, not null, when the attribute is absent, so the empty check
        // below covers a missing name.
        this.configName = config.getAttribute("configName");

        //Get the children.
        this.domain = xmlUtilities.getElementTextValue(config, "domain");
        this.project = xmlUtilities.getElementTextValue(config, "project");
        this.system = xmlUtilities.getElementTextValue(config, "system");
        this.fec = xmlUtilities.getElementTextValue(config, "fec");
        this.accelerator = xmlUtilities.getElementTextValue(config, "accelerator");
    }

    /**
     * Checks if all variables have proper values
     * 
     * @param cmwConfigs Map of CMW Configs
     * @return True if all data is valid, false otherwise
     */
    private boolean isConfigDataValid(final Map<String, CmwConfig> cmwConfigs) {
        // Checked before the duplicate lookup, so an empty name is never looked up in the map.
        if (StringUtils.isEmpty(this.configName)) {
            String message = "There is some missing data in the CMW configs. file. The CMW Config name " +
                "can't be null or empty.";
            UABLOGGER.log(Level.SEVERE, message, UserReportGenerator.type.DATA);
            message = "Please, fill in CMW Config. name.";
            UABLOGGER.log(Level.CONFIG, message, UserReportGenerator.type.DATA);

            return false;
        }

        // A name already in the map is rejected as a duplicate. The map is only read here, so the
        // caller must add accepted configs for later duplicates to be caught.
        if (cmwConfigs.containsKey(this.configName)) {
            String message = "The CmwConfig with name '" + this.configName + "' already exists.";
            UABLOGGER.log(Level.WARNING,
                          message,
                          UserReportGenerator.type.DATA);

            return false;
        }

        // The checks short-circuit, so only the first missing child is reported, in the order
        // domain, project, system, fec, accelerator.
        return !checkIfEmpty(this.configName, this.domain, "domain")
            && !checkIfEmpty(this.configName, this.project, "project")
            && !checkIfEmpty(this.configName, this.system, "system") && !checkIfEmpty(this.configName, this.fec, "fec")
            && !checkIfEmpty(this.configName, this.accelerator, "accelerator");
    }

    /**
     * Helper method to check if a variable is empty or null.
     * 
     * @param configName Name of the configuration
     * @param variable Variable to check
     * @param variableName Variable name
     * @return True if the variable is empty or null, false otherwise
     */
    private boolean checkIfEmpty(final String configName, final String variable, final String variableName) {
        // True for null or an empty string only. A value of spaces counts as filled in.
        if (StringUtils.isEmpty(variable)) {
            String message = "There is some missing data in the CMW configs. file. The " + variableName
                + " can't be null or empty.";
            UABLOGGER.log(Level.SEVERE, message, UserReportGenerator.type.DATA);

            message = "Please, fill in the " + variableName + " of the CMW config '" + configName + "'.";
            UABLOGGER.log(Level.CONFIG, message, UserReportGenerator.type.DATA);

            // True means missing, so callers negate the result.
            return true;
        }

        return false;
    }

    /**
     * CMW config data public verifier.
     * 
     * @param config XML element with the config data
     * @param cmwConfigs Map of CMW configs
     * @return True if the data is valid, otherwise false
     */
    public boolean isCmwConfigValid(final Element config, final Map<String, CmwConfig> cmwConfigs) {
        // Each call overwrites the fields read from the previous element, so one instance checks
        // one element at a time and the result reflects only this element.
        this.setConfig(config);
        return this.isConfigDataValid(cmwConfigs);
    }
}
