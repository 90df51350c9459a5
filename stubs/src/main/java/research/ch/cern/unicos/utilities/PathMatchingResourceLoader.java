/* Stand-in for UAB: classpath and file resource look-ups. Written for the ExtendedConfigGenerator plug-in from its calls; not UAB's code. */
package research.ch.cern.unicos.utilities;

import java.io.IOException;

import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;

/**
 * Finds resources by Spring location patterns ({@code classpath:}, {@code classpath*:}, {@code file:}).
 */
public final class PathMatchingResourceLoader {

    private static final PathMatchingResourcePatternResolver RESOLVER =
            new PathMatchingResourcePatternResolver(PathMatchingResourceLoader.class.getClassLoader());

    private PathMatchingResourceLoader() {
    }

    /**
     * Returns the resources matching a pattern.
     *
     * @param pattern the pattern, e.g. {@code classpath*:ExtendedConfigGenerator/}
     * @return the resources (possibly none)
     * @throws IOException if the look-up fails
     */
    public static Resource[] loadResources(String pattern) throws IOException {
        return RESOLVER.getResources(pattern);
    }

    /**
     * Returns a resource.
     *
     * @param location the location, e.g. {@code classpath:ExtendedConfigGenerator/config/config.xml}
     * @return the resource, or null if it doesn't exist
     */
    public static Resource loadResource(String location) {
        Resource resource = RESOLVER.getResource(location);
        return resource.exists() ? resource : null;
    }
}
