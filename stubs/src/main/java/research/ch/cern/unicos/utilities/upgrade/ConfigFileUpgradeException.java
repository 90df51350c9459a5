/* Stand-in for UAB: the configuration upgrade failure. Written for the ExtendedConfigGenerator plug-in from its calls; not UAB's code. */
package research.ch.cern.unicos.utilities.upgrade;

/**
 * Signals that a plug-in configuration block couldn't be upgraded.
 */
public class ConfigFileUpgradeException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Creates the exception.
     *
     * @param message what went wrong
     * @param cause the cause (may be null)
     */
    public ConfigFileUpgradeException(String message, Throwable cause) {
        super(message, cause);
    }
}
