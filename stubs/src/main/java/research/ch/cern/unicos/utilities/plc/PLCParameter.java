/* Stand-in for UAB: a PLC declaration parameter. Written for the ExtendedConfigGenerator plug-in from its calls; not UAB's code. */
package research.ch.cern.unicos.utilities.plc;

/**
 * A leaf parameter of a PLC declaration.
 */
public class PLCParameter {

    private final String value;

    /**
     * Creates the parameter.
     *
     * @param value the parameter's value
     */
    public PLCParameter(String value) {
        this.value = value;
    }

    /**
     * Returns the value.
     *
     * @return the value (null when the leaf has none)
     */
    public String getValue() {
        return value;
    }

    /**
     * Returns the value.
     *
     * @return the value as text
     */
    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
