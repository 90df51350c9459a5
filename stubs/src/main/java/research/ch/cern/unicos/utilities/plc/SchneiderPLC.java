/* Stand-in for UAB: a Schneider PLC declaration. Written for the ExtendedConfigGenerator plug-in from its calls; not UAB's code. */
package research.ch.cern.unicos.utilities.plc;

/**
 * A Schneider PLC declared in the application.
 */
public class SchneiderPLC extends PLCDeclaration {

    /**
     * Creates the declaration.
     *
     * @param name the declaration's name
     * @param plcName the PLCName leaf (may be null)
     */
    public SchneiderPLC(String name, PLCParameter plcName) {
        super(name, plcName);
    }
}
