/*
 * Plain data model for CMW publishing settings: an Application header, named CmwConfig entries,
 * CmwPublication rows and MergedCmwPublication pairs. Every field is public and has no logic, so a
 * mapper such as Jackson can fill and read it directly. Any list left unset stays null.
 */
package research.ch.cern.unicos.plugins.extendedconfig.model.cmw;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import java.util.List;

public class Cmw {
    public Application application;
    public List<CmwConfig> cmwConfigs;
    public List<CmwPublication> cmwPublications;
    public List<MergedCmwPublication> mergedCmwPublications;

    public static class Application {
        public String plcName;
        public String projectName;
        public String applicationName;
    }

    public static class CmwConfig {
        /**
         * Jackson's XML module writes configName as an attribute of the config element, and the
         * sibling fields as child elements.
         */
        @JacksonXmlProperty(isAttribute = true)
        public String configName;
        public String domain;
        public String project;
        public String system;
        public String subsystem;
        public String fec;
        public String accelerator;
        public String acceleratorZone;
        public String cmwServer;
        public String defaultCmwServer;
        public String ppm;
    }

    public static class CmwPublication {
        public String alias;
        public String deviceType;
        /**
         * Held as a plain string, not a CmwConfig object, so this class does no lookup or check on
         * it.
         */
        public String cmwConfig;
        public String dpe;
        public String property;
        public String direction;
        public String value;
        public String time;
        public String description;
        public String cmwDevice;
        public String freeData;
    }

    public static class MergedCmwPublication {
        /**
         * Pairs a device string with a whole nested CmwPublication object.
         */
        public String publicationCmwDevice;
        public CmwPublication cmwPublication;
    }
}
