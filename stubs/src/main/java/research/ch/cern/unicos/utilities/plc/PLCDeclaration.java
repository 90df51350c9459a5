/* Stand-in for UAB: a PLC declaration of the application. Written for the ExtendedConfigGenerator plug-in from its calls; not UAB's code. */
package research.ch.cern.unicos.utilities.plc;

/**
 * A PLC declared in ApplicationData/PLCDeclarations; the subclass's simple name is the PLC type.
 */
public class PLCDeclaration {

    private final String name;

    private final PLCParameter plcName;

    /**
     * Creates the declaration.
     *
     * @param name the declaration's name
     * @param plcName the PLCName leaf (may be null)
     */
    public PLCDeclaration(String name, PLCParameter plcName) {
        this.name = name;
        this.plcName = plcName;
    }

    /**
     * Returns the declaration's name.
     *
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the PLCName leaf.
     *
     * @return the PLC name parameter, or null if the declaration has none
     */
    public PLCParameter getPLCName() {
        return plcName;
    }
}
