package research.ch.cern.unicos.plugins.extendedconfig.utilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.maven.artifact.versioning.DefaultArtifactVersion;
import org.springframework.core.io.Resource;

import research.ch.cern.unicos.plugins.extendedconfig.resources.Resources;
import research.ch.cern.unicos.userreport.UABLogger;
import research.ch.cern.unicos.userreport.UserReportGenerator;
import research.ch.cern.unicos.utilities.FileUtils;
import research.ch.cern.unicos.utilities.PathMatchingResourceLoader;
import research.ch.cern.unicos.utilities.StreamCopier;
import research.ch.cern.unicos.utilities.XMLtoJavaMapper;

/**
 * This class checks if new versions of the services' resources are available in the plugin.
 * If that is the case, it copies the new versions of the services' resources (files located
 * in the "Resources" folder) into the application resources folder.
 */
public final class ResourcesUpgrade {
    private static final String JAXB_RESOURCES_CONTEXT = "research.ch.cern.unicos.plugins.extendedconfig.resources";

    /**
     * One shared instance is created lazily under the class lock. Every call to initialize
     * overwrites all its per-service fields.
     */
    private static ResourcesUpgrade myself = null;

    /** The service name */
    private String serviceName;
    /** The application in which the latest resources of the service will be copied */
    private String applicationPath;

    /** The resource containing the list of resources of the service */
    private Resource serviceModelResource;
    /** The descriptor of the service's resources */
    private Resources modelResources;

    /** The version of the service resources */
    private String serviceResourcesVersion;

    /** The target application version to which the service templates are compatible */
    private String serviceTargetVersion;

    /** Did the service upgrade generate any error? */
    private boolean upgradeErrors;

    private static final String RESOURCES_FILE_NAME = "Resources.xml";
    private static final String RESOURCES_FOLDER = "Resources";
    private static final String CONFIG_FOLDER = "config";

    private static final UABLogger UABLOGGER = UABLogger.getLogger();

    private static final Logger LOGGER = Logger.getLogger(ResourcesUpgrade.class.getName());

    /**
     * Reserved class constructor
     */
    private ResourcesUpgrade() {
    }

    /**
     * Checks if newer resources of the specified service are available in the plugin.
     *
     * @param serviceName     the name of the service to check for new resources
     * @param applicationPath the application base folder
     * @return true if there are newer resources available in the plugin, false otherwise
     */
    public static boolean areNewResourcesAvailable(final String serviceName, final String applicationPath) {
        synchronized (ResourcesUpgrade.class) {
            if (ResourcesUpgrade.myself == null) {
                ResourcesUpgrade.myself = new ResourcesUpgrade();
            }
        }

        // Besides answering, this call fills the instance fields. upgrade() repeats initialize, so
        // it does not depend on this call.
        return ResourcesUpgrade.myself.initialize(serviceName, applicationPath);
    }

    /**
     * Performs the resources upgrade of the specified service.
     *
     * @param serviceName     the name of the service for which the resources will be upgraded
     * @param applicationPath the application base folder
     * @return true if any errors occurred during upgrade, false otherwise
     */
    public static boolean upgrade(final String serviceName, final String applicationPath) {
        synchronized (ResourcesUpgrade.class) {
            if (ResourcesUpgrade.myself == null) {
                ResourcesUpgrade.myself = new ResourcesUpgrade();
            }
        }

        // False here means both "nothing newer to install" and "no errors".
        if (!ResourcesUpgrade.myself.initialize(serviceName, applicationPath)) {
            return false; // If initialization fails.. no upgrade will be performed
        }

        // Execute the service resources upgrade
        ResourcesUpgrade.myself.run();

        // True means at least one copy failed. Individual failures do not stop the remaining
        // copies.
        return ResourcesUpgrade.myself.upgradeErrors;
    }

    /**
     * Initialization of the ResourcesUpgrade instance.
     * 
     * Checks if the specified service has resources. Then it loads the service's resources descriptor
     * and checks if the version of the resources associated with the plugin is newer than the version
     * of the resources in the application folder.
     *
     * @param serviceName     the name of the service to check for new resources
     * @param applicationPath the application base folder
     * @return true if there are newer resources available in the plugin, false otherwise
     */
    private boolean initialize(final String serviceName, final String applicationPath) {
        this.serviceName = serviceName;
        this.applicationPath = applicationPath;
        // The error flag is cleared so a failure from a previous service is not reported for this
        // one.
        this.upgradeErrors = false;

        // Get the Resources.xml file of the service
        this.serviceModelResource = PathMatchingResourceLoader.loadResource(
                "classpath:ExtendedConfigGenerator" + File.separator + ResourcesUpgrade.CONFIG_FOLDER +
                        File.separator + this.serviceName + File.separator + ResourcesUpgrade.RESOURCES_FILE_NAME);

        // If the service doesn't have resources... there are no resources to be checked
        if (this.serviceModelResource == null) {
            // A service without a Resources.xml on the classpath has no resources, so there is
            // never anything to upgrade.
            return false;
        }

        // Get the Resources.xml file of the service in the application folder (if any)
        final File appServiceResourceFile = new File(applicationPath +
                File.separator + RESOURCES_FOLDER +
                File.separator + "ExtendedConfigGenerator" +
                File.separator + CONFIG_FOLDER +
                File.separator + this.serviceName +
                File.separator + RESOURCES_FILE_NAME);

        try {
            this.modelResources = (Resources) XMLtoJavaMapper.getXMLRootElementFromStream(this.serviceModelResource.getInputStream(),
                                                                                          ResourcesUpgrade.JAXB_RESOURCES_CONTEXT);

            this.serviceResourcesVersion = this.modelResources.getResourcesVersion();
            this.serviceTargetVersion = this.modelResources.getTargetVersion();

            // If the application folder doesn't have the service resources, then there are new resources for the service
            if (!appServiceResourceFile.exists()) {
                // With no descriptor in the application folder, any plugin version counts as
                // newer.
                return true;
            }

            // Get the resources version of the service in the application folder
            final Resources appResources;
            try (InputStreamReader reader = new InputStreamReader(new FileInputStream(appServiceResourceFile), "UTF-8")) {
                appResources = (Resources) XMLtoJavaMapper.getXMLRootElementFromReader(reader,
                        ResourcesUpgrade.JAXB_RESOURCES_CONTEXT);
            }

            final String appResourcesVersion = appResources.getResourcesVersion();

            // Maven version ordering compares numerically, so "1.10.0" is newer than "1.9.0", and
            // "1.0.0-SNAPSHOT" is older than "1.0.0". Only a strictly newer plugin version
            // triggers an upgrade. Equal or older versions return false.
            final DefaultArtifactVersion serviceVersion = new DefaultArtifactVersion(this.serviceResourcesVersion);
            final DefaultArtifactVersion appVersion = new DefaultArtifactVersion(appResourcesVersion);
            final int comparison = serviceVersion.compareTo(appVersion);

            // If the service version is newer than the one in the application folder...
            return comparison > 0;
        } catch (final IOException e) {
            // An IO failure reading either descriptor is reported as "no new resources".
            ResourcesUpgrade.LOGGER.log(Level.WARNING, "IO Exception in initialize(..) method: ", e);
        }

        return false;
    }

    /**
     * Executes a service resources upgrade (copies the resources of the service
     * to the application folder)
     */
    private void run() {
        String message = "Upgrading " + this.serviceName + " resources to version " +
                this.serviceResourcesVersion + ", target version " + this.serviceTargetVersion + ".";
        ResourcesUpgrade.UABLOGGER.log(Level.WARNING, message, UserReportGenerator.type.DATA);

        // Delete the service resources folder
        FileUtils.deleteFile(new File(this.applicationPath +
                File.separator + ResourcesUpgrade.RESOURCES_FOLDER +
                File.separator + "ExtendedConfigGenerator" +
                File.separator + ResourcesUpgrade.CONFIG_FOLDER +
                File.separator + this.serviceName));

        // Process all the service resources
        for (final String fileName : this.modelResources.getFile()) {
            try {
                // Get and copy the resource file
                final Resource resource = PathMatchingResourceLoader.loadResource(
                        "classpath:ExtendedConfigGenerator" + fileName);
                if (resource == null) {
                    // A missing classpath resource is turned into an IOException so it is reported
                    // and counted like any other copy failure.
                    throw new FileNotFoundException("classpath:ExtendedConfigGenerator" + fileName);
                }
                final String destPath = this.applicationPath + File.separator +
                        ResourcesUpgrade.RESOURCES_FOLDER + File.separator +
                        "ExtendedConfigGenerator" + File.separator;
                StreamCopier.copy(resource.getInputStream(), destPath + fileName);
            } catch (final IOException e) {
                message = "The " + this.serviceName + " resource '" + fileName + "' couldn't be copied.";
                ResourcesUpgrade.UABLOGGER.log(Level.SEVERE, message, UserReportGenerator.type.DATA);
                ResourcesUpgrade.LOGGER.log(Level.SEVERE, message, e);
                this.upgradeErrors = true;
            }
        }

        // Copy the service model resource
        final String destPath = this.applicationPath + File.separator + ResourcesUpgrade.RESOURCES_FOLDER + File.separator +
                "ExtendedConfigGenerator" + File.separator +
                ResourcesUpgrade.CONFIG_FOLDER + File.separator + this.serviceName + File.separator + ResourcesUpgrade.RESOURCES_FILE_NAME;
        try {
            StreamCopier.copy(this.serviceModelResource.getInputStream(), destPath);
        } catch (final IOException e) {
            message = "The " + this.serviceName + " resource '" + this.serviceModelResource.getFilename() + "' couldn't be copied.";
            ResourcesUpgrade.UABLOGGER.log(Level.SEVERE, message, UserReportGenerator.type.DATA);
            ResourcesUpgrade.LOGGER.log(Level.SEVERE, message, e);
            this.upgradeErrors = true;
        }
    }
}
