package research.ch.cern.unicos.plugins.extendedconfig.services.cmw;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;

import org.springframework.util.StringUtils;
import org.w3c.dom.Element;

import research.ch.cern.unicos.plugins.extendedconfig.cmw.configs.CmwConfig;
import research.ch.cern.unicos.plugins.extendedconfig.utilities.XmlUtilities;
import research.ch.cern.unicos.userreport.UABLogger;
import research.ch.cern.unicos.userreport.UserReportGenerator;
import research.ch.cern.unicos.utilities.IDeviceInstance;
import research.ch.cern.unicos.utilities.IInstancesFacade;

/**
 * This class process a 'dpe' element from the CMW Publications User Input file. After set the data it verify if is incomplete o not valid.
 * It is assumed that the other files: CMW Configs user input file and device types (specs file) are valid.
 */
public class CmwPublicationDataVerifier {
    private XmlUtilities xmlUtilities;
    private String alias;
    private String deviceType;
    private String configName;
    private String dpeElement;
    private String property;
    private String direction;
    private String value;
    private String time;
    private String cmwDevice;
    private boolean freeData;

    private static final UABLogger UABLOGGER = UABLogger.getLogger();
    private static final Logger LOGGER = Logger.getLogger(CmwPublicationDataVerifier.class.getName());

    public CmwPublicationDataVerifier() {

        try {
            this.xmlUtilities = XmlUtilities.getInstance();
        } catch (ParserConfigurationException e) {
            String message = "Exception initializing the XmlUtilities instance";
            LOGGER.log(Level.SEVERE, message, e);
            UABLOGGER.log(Level.SEVERE, message);
        }
    }

    /**
     * Get the data from the 'dpe' XML node
     * 
     * @param dpe - XML node
     */
    private void setDpe(Element dpe) {
        this.alias = xmlUtilities.getElementTextValue(dpe, "alias");
        this.deviceType = xmlUtilities.getElementTextValue(dpe, "deviceType");
        this.configName = xmlUtilities.getElementTextValue(dpe, "cmwConfig");
        this.dpeElement = xmlUtilities.getElementTextValue(dpe, "dpe");
        this.property = xmlUtilities.getElementTextValue(dpe, "property");
        this.direction = xmlUtilities.getElementTextValue(dpe, "direction");
        this.value = xmlUtilities.getElementTextValue(dpe, "value");
        this.time = xmlUtilities.getElementTextValue(dpe, "time");
        this.cmwDevice = xmlUtilities.getElementTextValue(dpe, "cmwDevice");
        this.freeData = Boolean.parseBoolean(xmlUtilities.getElementTextValue(dpe, "freeData"));
    }

    /**
     * Checks that all the fields of the current publication are set. The 'deviceType' and 'alias' fields are optional if the freeData
     * field is true.
     * 
     * @return true if there is some missing field.
     */
    private boolean isMissingData() {
        boolean isMissingData = StringUtils.isEmpty(dpeElement) || StringUtils.isEmpty(property) || StringUtils.isEmpty(direction)
                                || StringUtils.isEmpty(value) || StringUtils.isEmpty(time);
        // If freedData is false, the alias and deviceType cannot be empty
        isMissingData = isMissingData || (!freeData && (StringUtils.isEmpty(deviceType) || StringUtils.isEmpty(alias)));
        if (isMissingData) {
            showMissingDataError();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Shows the error of the missing data in the user report
     */
    private void showMissingDataError() {
        if (freeData) {
            String message = "There is some missing data for the instance '" + alias
                             + "' in the input file. All the fields except 'deviceType' and 'alias' are required.";
            UABLOGGER.log(Level.SEVERE, message, UserReportGenerator.type.DATA);
        } else {
            String message = "There is some missing data for the instance '" + alias
                             + "' in the input file. All the fields are required.";
            UABLOGGER.log(Level.SEVERE, message, UserReportGenerator.type.DATA);
        }
    }

    /**
     * Returns if the current CMW Config name of the publication exists in the provided Map. Shows the error in the user report
     * 
     * @param cmwConfigs - the Map with the CMW configs
     * @return true if the name is present
     */
    private boolean isCmwConfigValid(Map<String, CmwConfig> cmwConfigs) {
        if (!cmwConfigs.containsKey(configName)) {
            String message = "The CMW Config '" + configName + "' doesn't exist.";
            UABLOGGER.log(Level.SEVERE, message, UserReportGenerator.type.DATA);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Returns if the CMW Device name is valid or not, it is considered invalid if contains any lower case character.
     * 
     * @return - true if the device name is valid
     */
    private boolean isCmwDeviceNameValid() {
        Pattern p = Pattern.compile("[a-z]");
        Matcher m = p.matcher(cmwDevice);
        if (m.find()) {
            String message = "CMW Device (" + cmwDevice + ") for " + alias + " cannot contain lowercase.";
            UABLOGGER.log(Level.WARNING, message, UserReportGenerator.type.PROGRAM);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Finds if the device instance exists with the right type in the specs file, if the freeData field is true skip this verification and
     * returns true.
     * 
     * @param specs - The IInstancesFacade that contains the facade instances from the specifications File
     * @return true if the instance was found
     */
    private boolean isDeviceInstanceValid(IInstancesFacade specs) {
        if (!freeData) {
            IDeviceInstance instance = specs.findInstanceByNameOrExpertName(alias, deviceType);
            if ((instance == null) || !instance.getDeviceTypeName().equals(deviceType)) {
                String message = "The instance '" + alias + "' of the device type '" + deviceType + "' doesn't exist in the specs file.";
                UABLOGGER.log(Level.SEVERE, message, UserReportGenerator.type.DATA);
                return false;
            }
        }

        return true;

    }

    /**
     * Checks that the values are set and the CMW config exists between the provided list.
     * 
     * @param dpe - The XML node 'dpe' that contains the current publication
     * @param cmwConfigs - The Map of the CMW configuration names
     * @param specs - The IInstancesFacade that contains the facade instances from the specifications File
     * 
     * @return true if the dpe is valid
     */
    public boolean isDpeValid(Element dpe, Map<String, CmwConfig> cmwConfigs, IInstancesFacade specs) {
        setDpe(dpe);
        return (!isMissingData() && isCmwConfigValid(cmwConfigs) && isCmwDeviceNameValid() && isDeviceInstanceValid(specs));
    }

}
