/* Stand-in for UAB: the generation interruption exception. Written for the ExtendedConfigGenerator plug-in from its calls; not UAB's code. */
package research.ch.cern.unicos.plugins.interfaces;

/**
 * Signals that a generation was interrupted.
 */
public class GenerationInterruptedException extends GenerationException {

    private static final long serialVersionUID = 1L;

    /**
     * Creates the exception.
     *
     * @param message why the generation stopped
     */
    public GenerationInterruptedException(String message) {
        super(message);
    }

    /**
     * Creates the exception with a hint.
     *
     * @param message why the generation stopped
     * @param hint how to fix it (may be null)
     */
    public GenerationInterruptedException(String message, String hint) {
        super(message, hint);
    }
}
