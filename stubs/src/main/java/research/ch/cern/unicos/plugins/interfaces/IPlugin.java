/* Stand-in for UAB: the plug-in interface. Written for the ExtendedConfigGenerator plug-in from its calls; not UAB's code. */
package research.ch.cern.unicos.plugins.interfaces;

/**
 * A UAB plug-in.
 */
public interface IPlugin {

    /**
     * Returns the plug-in id.
     *
     * @return the id, also the name of its classpath resources folder
     */
    String getId();
}
