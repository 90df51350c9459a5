/* Stand-in for UAB: the access to the current application configuration. Written for the ExtendedConfigGenerator plug-in from its calls; not UAB's code. */
package research.ch.cern.unicos.core;

import org.springframework.core.io.Resource;

import research.ch.cern.unicos.utilities.XMLConfigMapper;

/**
 * Holds the mapper of the current application configuration.
 */
public class TechnicalParameters {

    private volatile XMLConfigMapper mapper;

    TechnicalParameters() {
    }

    /**
     * Returns the current application's mapper.
     *
     * @return the mapper, or null if no application was loaded
     */
    public XMLConfigMapper getXMLConfigMapper() {
        return mapper;
    }

    /**
     * Makes a mapper the current one (host side: called when a configuration is read).
     *
     * @param mapper the mapper
     */
    public void setXMLConfigMapper(XMLConfigMapper mapper) {
        this.mapper = mapper;
    }

    /**
     * Applies a configuration file loaded in the editor: a mapper over it becomes the current one.
     *
     * @param config the configuration file
     */
    public void applyConfig(Resource config) {
        XMLConfigMapper.getFreshXMLConfig(config);
    }
}
