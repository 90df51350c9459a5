/*
 * Plain data model for DIP publishing: an Application header, named DipConfig entries and
 * DipPublication rows. All fields are public and have no logic, and unset lists stay null.
 */
package research.ch.cern.unicos.plugins.extendedconfig.model.dip;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import java.util.List;

public class Dip {
    public Application application;
    public List<DipConfig> dipConfigs;
    public List<DipPublication> dipPublications;

    public static class Application {
        public String plcName;
        public String projectName;
        public String applicationName;
        /**
         * Because it is an int, it reads 0 when never set; nothing in this model derives it from
         * the size of dipPublications.
         */
        public int publicationCounts;
    }

    public static class DipConfig {
        /**
         * Jackson's XML module writes this as an attribute, while the sibling fields become child
         * elements.
         */
        @JacksonXmlProperty(isAttribute = true)
        public String configName;
        public String publisher;
        public String timeout;
        public String publicationPrefix;
        public String managerNumber;
        public String parameters;
    }

    public static class DipPublication {
        public String alias;
        public String description;
        // unicosDevices
        public String deviceType;
        /**
         * A plain string; no DipConfig object is linked or checked here.
         */
        public String dipConfig;
        public String publicationName;
        public String element;
        public String tag;
        public String unit;
        public String buffer;
        public String freeData;
        // dips
        public String transformationType;
        public String instanceNumber;
        public String type;
        public String pvssAttributeFamily;
        public String publicationType;
    }
}
