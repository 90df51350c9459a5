/* Stand-in for UAB: the core holding the loaded application and the core beans. Written for the ExtendedConfigGenerator plug-in from its calls; not UAB's code. */
package research.ch.cern.unicos.core;

import java.io.File;

import org.springframework.context.ApplicationContext;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.io.FileSystemResource;

import research.ch.cern.unicos.templateshandling.GenerationProcessor;
import research.ch.cern.unicos.templateshandling.TemplatesProcessor;
import research.ch.cern.unicos.utilities.XMLConfigMapper;

/**
 * Holds the loaded application and the Spring context of the core beans (the parent of the plug-ins' contexts).
 */
public final class CoreManager {

    private static final TechnicalParameters TECHNICAL_PARAMETERS = new TechnicalParameters();

    private static GenericApplicationContext coreBeans;

    private CoreManager() {
    }

    /**
     * Returns the Spring context holding the core beans ("generationProcessor", "templatesProcessor"),
     * created on the first call.
     *
     * @return the core context
     */
    public static synchronized ApplicationContext getCoreBeansFactory() {
        if (coreBeans == null) {
            GenericApplicationContext context = new GenericApplicationContext();
            context.setClassLoader(CoreManager.class.getClassLoader());
            context.registerBean("generationProcessor", GenerationProcessor.class, GenerationProcessor::getInstance);
            context.registerBean("templatesProcessor", TemplatesProcessor.class, TemplatesProcessor::getInstance);
            context.refresh();
            coreBeans = context;
        }
        return coreBeans;
    }

    /**
     * Returns the access to the current application configuration.
     *
     * @return the technical parameters
     */
    public static TechnicalParameters getITechnicalParameters() {
        return TECHNICAL_PARAMETERS;
    }

    /**
     * Loads an application: a new mapper over its configuration file becomes the current one.
     *
     * @param unicosApplicationXml the UnicosApplication.xml file
     * @throws IllegalArgumentException if the file is missing or unreadable
     */
    public static void loadApplication(File unicosApplicationXml) {
        if (!unicosApplicationXml.isFile()) {
            throw new IllegalArgumentException("The application file doesn't exist: " + unicosApplicationXml.getAbsolutePath());
        }
        XMLConfigMapper.getFreshXMLConfig(new FileSystemResource(unicosApplicationXml.getAbsoluteFile()));
    }
}
